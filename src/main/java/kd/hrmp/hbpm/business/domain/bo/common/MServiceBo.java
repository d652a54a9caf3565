/*
 * Holds the success flag and error message for one validated microservice request item; subclasses
 * add that request's own fields.
 */
package kd.hrmp.hbpm.business.domain.bo.common;

/**
 * 微服务请求数据的校验结果
 */
public class MServiceBo {

	private boolean success;

	private String errorMsg;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
