// Stand-in for the HR base platform's history model: the answer of a history save ("200" is success).
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private String code;
    private String errorMessage;

    public static <T> HisResponse<T> success() {
        HisResponse<T> response = new HisResponse<>();
        response.code = "200";
        return response;
    }

    public static <T> HisResponse<T> fail(String errorMessage) {
        HisResponse<T> response = new HisResponse<>();
        response.code = "500";
        response.errorMessage = errorMessage;
        return response;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
