/*
 * Base for the response models: a success flag and an error string, both read-only through
 * getters.
 */
package in.bririria.gold.data.models.misc;

public class BaseResponse {
    private String error;
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
