package in.bririria.mobikwiksdk;

public interface MKClientInterface {
    /**
     * Callback when TransactionResponse is successful
     */
    void onMobikwikSuccess(String message);
    /**
     * Callback when TransactionResponse is failure
     */
    void onMobikwikFailure(String message);

    /**
     * Callback for back press pressed
     */
    void onNavigateBack();
}
