// Stand-in for the hosting platform: a form's view; keeps its controls and records the tips, visibility and forms shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.BasedataEdit;

public class IFormView {
    public final List<String> tips = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Object> controls = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> new BasedataEdit());
    }

    public void showTipNotification(String message) {
        tips.add(message);
    }

    public void updateView(String key) {
        // no screen to refresh
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }
}
