/*
 * Collects identity-verification details (document type, ID number, names, date of birth, state
 * and a cropped photo of the document) and submits them in three chained steps. The proceed button
 * runs validateInputsAndMakeKYCRequest, which stops at the first invalid field. If every field
 * passes, getSignedKycUrlAndUpload fetches a signed upload URL and the JPEG is PUT there on a
 * background thread by uploadImage. The result is posted back to the main thread, and
 * onUploadComplete then POSTs the request through makeKycRequest. One progress dialog, held in
 * mProgressDialog, spans the whole chain and is dismissed on any failure or when the final POST
 * completes.
 */
package in.bririria.gold.activities.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.user.Address;
import in.bririria.gold.data.models.user.KYCRequest;
import in.bririria.gold.data.models.user.KYCResponse;
import in.bririria.gold.data.models.user.KYCSignedUrlResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fields hold view references bound in onCreate plus the form state that the submit chain reads
 * later: the chosen document type, the state address and the cropped photo URI.
 */
public class KYCActivity extends AppCompatActivity {

    BriririaToolbar briririaToolbar;
    TextInputLayout kycIdNumberTextInputLayout, dobTextInputLayout;
    TextInputEditText kycIdNumberEditText, kycDobEditText, kycFirstNameEditText, kycLastNameEditText;

    Spinner spinner;
    BriririaApplication application;
    TextView selectDocumentTextView, selectedDocumentTextView;
    /**
     * Replaced by a fresh Address holding only the state each time the spinner reports a
     * selection; it stays null if no selection callback has run, and it is sent as is without
     * being checked.
     */
    Address kycAddress;
    BorderedLayout kycUploadDocumentButton;
    BorderedLayout proceedButton;

    /**
     * Set only by a successful crop result; a cancelled crop keeps the previous photo, and
     * validation checks this last.
     */
    Uri documentImageUri;
    /**
     * Non-null means a progress dialog is currently owned; showDialog will not replace it, which
     * lets the dialog opened before the upload stay up through the final POST.
     */
    CustomDialog mProgressDialog;

    ExpandableLinearLayout expandableLinearLayout;
    RadioGroup documentRadioGroup;
    ImageView toggleButton;
    RelativeLayout kycDocumentLayout;
    /**
     * Numeric codes sent as the request's documentType; PAN is the default, matching the label set
     * in onCreate before any radio button is chosen.
     */
    private int DOCUMENT_TYPE_PAN = 1;
    private int DOCUMENT_TYPE_DL = 2;
    private int DOCUMENT_TYPE_VID = 3;
    int selectedDocumentType = DOCUMENT_TYPE_PAN;

    /**
     * Bound to the main looper just before the upload thread starts, so that uploadImage can hand
     * its result back to the UI thread.
     */
    Handler uploadResponseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyc);

        application = (BriririaApplication)getApplicationContext();
        // Submission later writes the KYC status into userDetails, so without loaded user details
        // the app is restarted instead.
        if(application.userDetails == null){
            Functions.restartApp(this);
        }

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.profile_title)).setBackButton(new BriririaToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        kycIdNumberTextInputLayout = findViewById(R.id.idNumberTextInputLayout);

        kycIdNumberEditText = findViewById(R.id.idNumberTextView);
        kycFirstNameEditText = findViewById(R.id.firstNameTextView);
        kycLastNameEditText = findViewById(R.id.lastNameTextView);
        kycDobEditText = findViewById(R.id.dobTextView);
        dobTextInputLayout = findViewById(R.id.dobTextInputLayout);

        toggleButton = findViewById(R.id.toggleButton);
        kycDocumentLayout = findViewById(R.id.kyc_document_layout);
        expandableLinearLayout = findViewById(R.id.kyc_document_options);
        selectedDocumentTextView = findViewById(R.id.selectedDocumentTextView);
        kycUploadDocumentButton = findViewById(R.id.kyc_upload_document);
        proceedButton = findViewById(R.id.proceedButton);
        selectDocumentTextView = findViewById(R.id.selectDocumentTextView);

        toggleButton.setOnClickListener(toggleClickListener);
        kycDocumentLayout.setOnClickListener(toggleClickListener);
        documentRadioGroup = findViewById(R.id.kyc_document_group);

        kycDobEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // "DD/MM/YYYY" is shown as text, not a hint, while the field is empty and
                // unfocused. It is cleared on focus (a typed date is kept), and validation treats it
                // as empty.
                if (hasFocus) {
                    if (kycDobEditText.getText().toString().equals("DD/MM/YYYY")) kycDobEditText.setText("");
                    // While focused, the label shows the expected format instead of the plain
                    // date-of-birth hint; the blur branch restores that hint.
                    dobTextInputLayout.setHint(String.format(getResources().getString(R.string.kyc_form_hint_dob_format),"(DD/MM/YYYY)"));
                } else {
                    if (kycDobEditText.getText().toString().isEmpty()) {
                        dobTextInputLayout.setHint(getResources().getString(R.string.kyc_form_hint_dob));
                        kycDobEditText.setText("DD/MM/YYYY");
                    }
                }
            }
        });

        // Inserts the slashes of DD/MM/YYYY while typing, unless the user is deleting
        kycDobEditText.addTextChangedListener(new TextWatcher() {
            boolean onDelKeyPressed = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A single-character deletion reports count 1 and after 0; remembering it stops
                // afterTextChanged from re-adding a slash the user just erased, e.g. backspacing
                // "12/" to "12" would otherwise append "/" again at once.
                onDelKeyPressed = (count == 1 && after == 0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String currentText = kycDobEditText.getText().toString();
                // Example: typing 1 and 2 gives "12", which becomes "12/"; "12/05" becomes
                // "12/05/"; the 10th character, as in "12/05/1990", hides the keyboard. Appending
                // re-enters this watcher at length 3 or 6, where no branch applies, so it does not
                // loop.
                if (currentText.length() == 2 && !onDelKeyPressed) {
                    s.append("/");
                } else if (currentText.length() == 5 && !onDelKeyPressed) {
                    s.append("/");
                } else if (currentText.length() == 10) {
                    hideKeyboard(KYCActivity.this);
                }
            }
        });

        kycUploadDocumentButton.setOnClickListener(pickImageListener);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInputsAndMakeKYCRequest();
            }
        });

        spinner = findViewById(R.id.state_spinner);
        // Spinner entries come from the india_states string array; the text of the selected entry
        // becomes the address state.
        final ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.india_states, R.layout.item_text_option);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Address address = new Address();
                address.setState(adapter.getItem(i).toString());
                kycAddress = address;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Shows the default PAN choice until the user picks a radio button.
        selectedDocumentTextView.setText(getResources().getString(R.string.pan_card));
        documentRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The type is chosen by comparing the button's label with string resources, so
                // labels must equal those resources exactly; a label matching none updates only
                // the shown text and keeps the previous type and hint.
                RadioButton rb = documentRadioGroup.findViewById(i);
                if (rb.isChecked()) {
                    selectedDocumentTextView.setText(rb.getText());
                    if (rb.getText().equals(getResources().getString(R.string.pan_card))) {
                        selectedDocumentType = DOCUMENT_TYPE_PAN;
                        kycIdNumberTextInputLayout.setHint(getResources().getString(R.string.kyc_form_hint_pan));
                        selectDocumentTextView.setText(getResources().getString(R.string.kyc_form_photo_attach));
                    } else if (rb.getText().equals(getResources().getString(R.string.driving_license))) {
                        selectedDocumentType = DOCUMENT_TYPE_DL;
                        kycIdNumberTextInputLayout.setHint(getResources().getString(R.string.driving_license_hint));
                        selectDocumentTextView.setText(getResources().getString(R.string.kyc_form_photo_dl));
                    } else if (rb.getText().equals(getResources().getString(R.string.voter_s_id_card))) {
                        selectedDocumentType = DOCUMENT_TYPE_VID;
                        kycIdNumberTextInputLayout.setHint(getResources().getString(R.string.voter_s_id_hint));
                        selectDocumentTextView.setText(getResources().getString(R.string.kyc_form_photo_vid));
                    }
                    // Toggles the options panel, collapsing it once a document has been chosen
                    // from it.
                    expandableLinearLayout.toggle();

                }
            }
        });

    }

    /**
     * Shared by the arrow icon and the whole document row, so tapping either opens or closes the
     * options.
     */
    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expandableLinearLayout.toggle();
        }
    };

    View.OnClickListener pickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the cropper with a free aspect ratio and scales the result to fit inside
            // 2000x2000; the cropped file comes back through onActivityResult.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setFixAspectRatio(false)
                    .setRequestedSize(2000, 2000, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                    .start(KYCActivity.this);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored; a cancelled crop matches neither inner
        // branch and leaves documentImageUri unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                documentImageUri = result.getUri();

                // Only the file name of the cropped image is shown in the upload row and the
                // confirmation toast.
                String lastPathSegment = documentImageUri.getLastPathSegment();

                selectDocumentTextView.setText(lastPathSegment);
                Toast.makeText(this, String.format(getResources().getString(R.string.kyc_form_success_photo),lastPathSegment), Toast.LENGTH_LONG).show();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks run in order: ID number, first name, date of birth, photo. The first failure shows
     * its toast and returns, so no network call is made; last name and address are copied without
     * checks.
     */
    public void validateInputsAndMakeKYCRequest() {

        KYCRequest kycObject = new KYCRequest();
        kycObject.setAddress(kycAddress);

        if (kycIdNumberEditText.getText().toString().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.kyc_form_error_pan), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The ID number is trimmed before storing, and the document type is taken from the
            // radio choice at the moment of submission.
            kycObject.setDocumentNumber(kycIdNumberEditText.getText().toString().trim());
            kycObject.setDocumentType(selectedDocumentType);
        }

        if (kycFirstNameEditText.getText().toString().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.kyc_form_error_name), Toast.LENGTH_SHORT).show();
            return;
        } else {
            kycObject.setFirstName(kycFirstNameEditText.getText().toString());
            kycObject.setLastName(kycLastNameEditText.getText().toString());
        }

        // The "DD/MM/YYYY" placeholder left by the focus listener counts as empty here.
        if (kycDobEditText.getText().toString().isEmpty() || kycDobEditText.getText().toString().equals("DD/MM/YYYY")) {
            Toast.makeText(this, getResources().getString(R.string.kyc_form_error_dob), Toast.LENGTH_SHORT).show();
            return;
        } else {
            try {
                String dateToValidate = kycDobEditText.getText().toString();
                DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                // Strict parsing rejects impossible dates such as 31/02/1990 instead of rolling
                // them over into March.
                df.setLenient(false);
                Date date = df.parse(dateToValidate);
                Date now = new Date(BriririaClock.getCurrentTimestamp());
                // SimpleDateFormat also accepts "1/5/1990" or "12/05/1990x" because parsing stops
                // early, so the pattern demands exactly two, two and four digits. The date must
                // also not be later than the app clock's current time; a birth date of today still
                // passes.
                if (dateToValidate.matches("^[0-9]{2}/[0-9]{2}/[0-9]{4}$") && !date.after(now)) {
                    kycObject.setDob(kycDobEditText.getText().toString());
                } else {
                    Toast.makeText(this, getResources().getString(R.string.kyc_form_error_dob), Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (ParseException pe) {
                Toast.makeText(this, getResources().getString(R.string.kyc_form_error_dob), Toast.LENGTH_SHORT).show();
                return;
            }

        }


        if (documentImageUri == null) {
            Toast.makeText(this, getResources().getString(R.string.kyc_form_error_document), Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Only a complete, valid form reaches the network; the request object is handed along
            // the chain and filled in further there.
            getSignedKycUrlAndUpload(kycObject);
        }

    }

    /**
     * Shows the progress dialog and asks the server for a signed upload URL. On success it records
     * the server's file name, encodes the photo and starts the upload thread, leaving the dialog
     * up; every other outcome dismisses it and shows an error, except a sign-in demand, which
     * restarts the app.
     */
    private void getSignedKycUrlAndUpload(KYCRequest kycRequestObject){

        showDialog(getResources().getString(R.string.processing));
        application.briririaAuth.makeRequest(
                KYCActivity.this,
                BriririaAuthenticatedRequest.HTTP_GET,
                ApiEndpoints.getGetKycUrl(),
                null
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(KYCActivity.this);
                } else if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        Gson gson = new Gson();
                        KYCSignedUrlResponse response = gson.fromJson(briririaAuthenticatedResponse.response, KYCSignedUrlResponse.class);
                        if(response.isSuccess()){
                            // The request carries only the server-issued file name; the image
                            // bytes travel separately through the signed URL.
                            kycRequestObject.setDocumentImage(response.data.filename);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), documentImageUri);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();

                            // JPEG at quality 90 matches the image/jpeg content type that
                            // uploadImage sends.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            byte[] imageInByte = stream.toByteArray();

                            final String signedUrl = response.data.singedUrl;
                            Runnable uploadRunnable =  new Runnable() {
                                @Override
                                public void run() {
                                    uploadImage(signedUrl,imageInByte, kycRequestObject);
                                }
                            };
                            // Created before the thread starts so it is never null when
                            // uploadImage posts its result.
                            uploadResponseHandler = new Handler(getMainLooper());
                            Thread uploadThread = new Thread(uploadRunnable);
                            // Network I/O runs off the main thread; the thread's only link back is
                            // uploadResponseHandler.
                            uploadThread.start();

                        } else {
                            cancelDialog();
                            Toast.makeText(KYCActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        cancelDialog();
                        Toast.makeText(KYCActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    }
                } else {
                    cancelDialog();
                    Toast.makeText(KYCActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                }
            }
        }).start();
    }


    /**
     * Sends the completed request. Its showDialog call does nothing while the dialog from the
     * upload step is still held, and the dialog is dismissed before the result is handled.
     */
    public void makeKycRequest(KYCRequest kycRequestObject) {
        showDialog(getResources().getString(R.string.processing));
        application.briririaAuth.makeRequest(
                KYCActivity.this,
                BriririaAuthenticatedRequest.HTTP_POST,
                ApiEndpoints.getUserKycUrl(),
                kycRequestObject
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                cancelDialog();
                if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(KYCActivity.this);
                } else if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        Gson gson = new Gson();
                        KYCResponse kycResponseObject = gson.fromJson(briririaAuthenticatedResponse.response, KYCResponse.class);
                        if(kycResponseObject.isSuccess()){
                            // Updates the cached user's KYC status, and the success dialog's OK
                            // closes the activity; a refusal from the server shows its error text
                            // and leaves the form open for another try.
                            application.userDetails.setKycStatus(kycResponseObject.getKycStatus());
                            new CustomDialog(KYCActivity.this, CustomDialog.SUCCESS_TYPE)
                                    .setTitle(getResources().getString(R.string.success))
                                    .setContentText(getResources().getString(R.string.kyc_request_received))
                                    .setConfirmButton(getResources().getString(R.string.ok),new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog s) {
                                            s.dismiss();
                                            finish();
                                        }
                                    })
                                    .show();
                        } else {
                            new CustomDialog(KYCActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitle(getResources().getString(R.string.error))
                                    .setContentText(kycResponseObject.getError())
                                    .setConfirmButton(getResources().getString(R.string.ok),new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog s) {
                                            s.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(KYCActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(KYCActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                }
            }
        }).start();
    }

    /**
     * Creates a dialog only when none is held and the activity is still alive, since showing a
     * window for a finishing or destroyed activity fails.
     */
    void showDialog(String message) {
        if(mProgressDialog == null && !isFinishing() && !isDestroyed()){
            mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
            mProgressDialog.setTitle(message);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field so a later showDialog can create a new one; it
     * does nothing once the activity is finishing or destroyed.
     */
    void cancelDialog() {
        if (mProgressDialog != null && !isFinishing() && !isDestroyed()) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    /**
     * hideSoftInputFromWindow needs a window token; when nothing has focus, a new unattached View
     * stands in so that the call still has a view to query.
     */
    public static void hideKeyboard(AppCompatActivity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped through LocaleHelper before the activity uses it, so the
        // resources looked up here come from the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    // Uploads the JPEG to the signed URL, then reports the result on the main thread
    private void uploadImage(String signedUrl, byte[] imageInByte, KYCRequest kycRequestObject){
        try {
            URL url = new URL(signedUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Only connecting is limited to 5 seconds; no read timeout is set.
            con.setConnectTimeout(5000);
            // The request body is the raw JPEG bytes alone, with no form encoding.
            con.setRequestMethod("PUT");
            con.setRequestProperty("Content-Type", "image/jpeg");
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.write(imageInByte);
            wr.flush();
            wr.close();

            // Only status 200 counts as success, and any other code, including 201 or 204, is
            // reported as a failure. The response body is read and discarded, because only the
            // status matters.
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream in = con.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String inputLine;
                while ((inputLine = rd.readLine()) != null) {
                    response.append(inputLine);
                    response.append('\r');
                }
                rd.close();
                uploadResponseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploadComplete(true, kycRequestObject);
                    }
                });
            } else {
                uploadResponseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploadComplete(false, kycRequestObject);
                    }
                });
            }
            con.disconnect();
        } catch (IOException e){
            // Also catches a malformed signed URL, since MalformedURLException is an IOException,
            // and reports it like any other upload failure.
            e.printStackTrace();
            uploadResponseHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUploadComplete(false, kycRequestObject);
                }
            });
        }
    }

    /**
     * Runs on the main thread via uploadResponseHandler. A successful upload goes on to the final
     * POST; a failed one ends the chain by dismissing the dialog and showing an error.
     */
    private void onUploadComplete(boolean isSuccess, KYCRequest kycRequestObject){
        if(isSuccess){
            makeKycRequest(kycRequestObject);
        } else {
            cancelDialog();
            Toast.makeText(KYCActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
        }
    }
}
