package in.bririria.gold.data.models.user;

/**
 * KYC form body. Fields are filled one by one as the form is validated; documentImage is the
 * file name returned with the signed upload URL.
 */
public class KYCRequest {

    /**
     * 1 PAN, 2 driving licence, 3 voter ID.
     */
    private int documentType;
    private String documentNumber;
    private String firstName;
    private String lastName;
    /**
     * dd/MM/yyyy, e.g. "31/01/1990".
     */
    private String dob;
    private String documentImage;
    private Address address;

    public KYCRequest() {
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setDocumentImage(String documentImage) {
        this.documentImage = documentImage;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
