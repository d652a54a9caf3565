// Stand-in for the hosting platform (HR base layer): result of checking one position against the platform's positions.
package kd.hr.hbp.common.ext;

public class BosPositionValidateResult {
    private boolean result;
    private String message;
    private long bosPositionId;

    public boolean isResult() { return result; }

    public void setResult(boolean result) { this.result = result; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public long getBosPositionId() { return bosPositionId; }

    public void setBosPositionId(long bosPositionId) { this.bosPositionId = bosPositionId; }
}
