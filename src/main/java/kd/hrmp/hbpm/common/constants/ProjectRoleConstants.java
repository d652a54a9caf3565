package kd.hrmp.hbpm.common.constants;

import kd.bos.orm.query.QFilter;

/**
 * Filters shared by the project-role classes. Callers pass them or and them onto their own filters.
 */
public interface ProjectRoleConstants {
    QFilter FILTER_IS_CURRENT_VERSION = new QFilter("iscurrentversion", "=", "1");
    QFilter Q_FILTER_ENABLE = new QFilter("enable", "=", "1");
}
