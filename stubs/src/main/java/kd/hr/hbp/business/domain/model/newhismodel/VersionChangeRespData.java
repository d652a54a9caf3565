// Stand-in for the HR base platform's history model: the payload type of a history save's answer.
package kd.hr.hbp.business.domain.model.newhismodel;

public class VersionChangeRespData {
}
