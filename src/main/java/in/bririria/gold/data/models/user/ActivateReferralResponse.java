/*
 * Declares no members of its own, so it carries only what BaseResponse defines.
 */
package in.bririria.gold.data.models.user;

import in.bririria.gold.data.models.misc.BaseResponse;

public class ActivateReferralResponse extends BaseResponse {
}
