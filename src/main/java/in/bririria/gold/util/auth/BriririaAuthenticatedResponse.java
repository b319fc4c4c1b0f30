package in.bririria.gold.util.auth;

/**
 * Result of one authenticated call, handed to BriririaAuthenticatedRequest.OnCompleteListener on
 * the main thread. errorCode is SUCCESS only when the server answered 200; response then holds the
 * body, otherwise it is "".
 */
public class BriririaAuthenticatedResponse {

    public static final int SUCCESS = 0;
    /**
     * The data call threw (network error, timeout) before any login was tried.
     */
    public static final int ERROR_UNKNOWN = 1;
    /**
     * Login worked but the data call still failed.
     */
    public static final int ERROR_ENDPOINT = 2;
    public static final int ERROR_BRIRIRIA_LOGIN_FAILED = 3;
    /**
     * Silent Google sign-in failed; callers restart the app so the user can sign in again.
     */
    public static final int ERROR_GOOGLE_SIGN_IN_REQUIRED = 4;

    public boolean success;
    public String response;
    public int errorCode;

    public BriririaAuthenticatedResponse(boolean success, String response, int errorCode) {
        this.success = success;
        this.response = response;
        this.errorCode = errorCode;
    }
}
