/*
 * Batch of ContactEntry objects serialized by Gson under a short JSON key; the list starts empty
 * so callers append directly.
 */
package in.bririria.gold.data.models.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SaveContactsRequest {

    @SerializedName("b")
    public ArrayList<ContactEntry> data;

    public SaveContactsRequest() {
        data = new ArrayList<>();
    }
}
