// Stand-in for the hosting platform (SDK): extension point that may replace the platform position number check.
package kd.sdk.hr.hrmp.hbpm.extpoint;

import java.util.List;

import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;

public interface IBosPositionValidateServiceExt {

    List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs);
}
