/*
 * Common base for API replies. Gson fills status, errorCode and reason from the reply body, or the
 * two-argument constructor sets them, and hasError decides failure from status alone. Subclasses
 * add their own fields beside these three.
 */
package hk.com.cynerex.android.projects.andesfit.api.response;

public class BaseResponse {

    /**
     * String values compared against status; only OK counts as success in hasError.
     */
    public static class Status {
        public static final String OK = "ok";
        public static final String FAILED = "failed";
    }

    /**
     * Numeric codes stored in errorCode; nothing here checks that a received code is one of these.
     */
    public static class ErrorCode {
        public static final int UNKNOWN_ERROR = 9000;
        public static final int NO_NETWORK_CONNECTION = 9001;
        public static final int BAD_NETWORK_CONNECTION = 9002;
        public static final int AUTHENTICATION_ERROR = 401;
        public static final int TOKEN_EXPIRED = 402;
        public static final int ACCOUNT_ALREADY_EXIST = 403;
        public static final int INVALID_FACEBOOK_TOKEN = 404;
        public static final int TOO_MANY_PASSWORD_RECOVERY = 405;
        public static final int USER_NOT_EXIST = 406;
        public static final int BAD_INPUT_PARAMETER = 501;
        public static final int INVALID_RECORD_ID = 502;
    }

    private String status;
    private int errorCode;
    private String reason;

    /**
     * Left empty so Gson can create instances; status stays null until set, and hasError treats
     * null as an error.
     */
    public BaseResponse() {

    }

    /**
     * Builds a failure reply without a server body, so hasError returns true for it.
     */
    public BaseResponse(int errorCode, String reason) {
        this.status = Status.FAILED;
        this.errorCode = errorCode;
        this.reason = reason;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Any status other than exactly "ok" counts as an error, including null and "failed"; e.g.
     * status "OK" returns true because equals is case-sensitive.
     */
    public boolean hasError() {
        return !Status.OK.equals(status);
    }
}
