package in.bririria.gold.data.models.wallet;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

/**
 * Coupon list payload. The list starts empty, so getCoupons is never null unless the server sends
 * an explicit null.
 */
public class ListCouponResponse extends BaseResponse {

    private ArrayList<Coupon> coupons = new ArrayList<>();

    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }
}
