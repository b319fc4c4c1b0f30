/*
 * One contact: a name plus lists of phone numbers and email addresses, each serialized by Gson
 * under the short JSON key given in its annotation rather than its Java name.
 */
package in.bririria.gold.data.models.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContactEntry {

    @SerializedName("u")
    public String name;

    @SerializedName("v")
    public ArrayList<String> phoneNumbers;

    @SerializedName("w")
    public ArrayList<String> emailAddresses;

    // constructors
    public ContactEntry(String name) {
        this.name = name;
        // Both lists start empty rather than null, so callers can append at once, and a contact
        // with none serializes as an empty array.
        phoneNumbers = new ArrayList<>();
        emailAddresses = new ArrayList<>();
    }
}
