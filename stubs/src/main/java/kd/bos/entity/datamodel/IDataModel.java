// Stand-in for the hosting platform: a form's data model over one data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class IDataModel {
    private final DynamicObject dataEntity;
    private boolean initializing;
    private boolean dataChanged;

    public IDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    /**
     * Only stores the value and marks the model changed outside beginInit/endInit; the platform's
     * model also raises property-changed events to form plug-ins, which this stub never does.
     */
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
        dataChanged |= !initializing;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }
}
