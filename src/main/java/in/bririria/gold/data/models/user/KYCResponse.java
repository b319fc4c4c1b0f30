/*
 * Response carrying one KYCStatus through a getter; with no setter or default, the field stays
 * null unless filled in.
 */
package in.bririria.gold.data.models.user;

import in.bririria.gold.data.models.misc.BaseResponse;

public class KYCResponse extends BaseResponse {

    KYCStatus kycStatus;

    public KYCStatus getKycStatus() {
        return kycStatus;
    }
}
