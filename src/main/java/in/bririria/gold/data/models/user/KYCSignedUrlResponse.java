/*
 * Response whose public data object holds a filename and a singedUrl string, both public fields
 * with no accessors.
 */
package in.bririria.gold.data.models.user;

import in.bririria.gold.data.models.misc.BaseResponse;

public class KYCSignedUrlResponse extends BaseResponse {

    public Data data;

    public class Data {

        public String filename;
        public String singedUrl;
    }
}
