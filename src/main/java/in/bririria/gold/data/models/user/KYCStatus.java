/*
 * Status and message pair that default to empty strings, so an instance never filled in returns ""
 * rather than null.
 */
package in.bririria.gold.data.models.user;

public class KYCStatus {
    String status = "";
    String message = "";

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
