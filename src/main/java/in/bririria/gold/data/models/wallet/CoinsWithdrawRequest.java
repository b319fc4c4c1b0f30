/*
 * Public number, coin count and mode for a withdrawal request, all set once by the constructor.
 */
package in.bririria.gold.data.models.wallet;

public class CoinsWithdrawRequest {

    public String number;
    public Integer coins;
    public String mode;

    public CoinsWithdrawRequest(String number, Integer coins, String mode) {
        this.number = number;
        this.coins = coins;
        this.mode = mode;
    }
}
