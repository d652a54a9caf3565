// Stand-in for the HR base platform's history model: the version rows a history save wrote.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {
    private final DynamicObject[] versions;

    public VersionChangeRespData(DynamicObject[] versions) {
        this.versions = versions;
    }

    /** The new version rows (iscurrentversion "0"), one per saved object, in input order. */
    public DynamicObject[] getVersions() {
        return versions;
    }
}
