// Stand-in for the Branch SDK's BranchError (io.branch.referral.BranchError). Local stub; the
// stub Branch never reports an error, so this is only the type the init listener receives.
package io.branch.referral;

public class BranchError {
    private final String message;
    private final int errorCode;

    public BranchError(String message, int errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return message;
    }
}
