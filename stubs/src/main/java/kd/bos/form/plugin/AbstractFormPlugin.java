// Stand-in for the hosting platform: a form plug-in; keeps the keys it listens to for clicks.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbstractFormPlugin implements IFormPlugin {
    public final List<String> clickKeys = new ArrayList<>();

    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }
}
