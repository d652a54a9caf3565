// Stand-in for the hosting platform (HR base layer): calls the plugins installed at an extension point (none here).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    /** One result per installed plugin: none are installed. */
    public <R> List<R> callReplace(Function<T, R> call) {
        return new ArrayList<>();
    }
}
