// Stand-in for the hosting platform: the user's answers to interactions, as JSON
// {"<sponsor>":"Yes", ...}; an empty string has no answers.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InteractionConfirmResult {
    private static final Pattern PAIR = Pattern.compile("\"([^\"]*)\"\\s*:\\s*\"([^\"]*)\"");
    private final Map<String, String> results = new HashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        Matcher matcher = PAIR.matcher(json == null ? "" : json);
        while (matcher.find()) {
            result.results.put(matcher.group(1), matcher.group(2));
        }
        return result;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
