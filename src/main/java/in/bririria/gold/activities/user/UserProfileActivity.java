/*
 * Shows the signed-in user's profile from the shared application object's userDetails and lets the
 * user edit name, username and picture. onCreate fills the fields and wires the listeners.
 * onResume refreshes the phone, KYC and bank sections every time the screen comes back, because
 * other screens change those values. Saving validates the fields, posts an
 * UpdateUserDetailsRequest through briririaAuth, and copies the new values into userDetails only
 * after the success dialog is confirmed. Results from the image cropper and the language picker
 * return through onActivityResult, and the imageChanged flag links a finished crop to the next
 * save.
 */
package in.bririria.gold.activities.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.data.models.user.KYCStatus;
import in.bririria.gold.data.models.user.RegisteredBankAccount;
import in.bririria.gold.data.models.user.UpdateUserDetailsRequest;
import in.bririria.gold.data.models.user.UpdateUserDetailsResponse;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.io.ByteArrayOutputStream;

public class UserProfileActivity extends AppCompatActivity {

    EditText nameEditText;
    TextInputEditText usernameEditText;
    EditText bankAccountTextView;
    EditText phoneTextView;
    EditText emailTextView;
    EditText languageTextView;
    TextInputLayout bankTextInputLayout;

    TextView kycTextView;
    BorderedLayout kycLayout;
    TextView kycMessageTextView;

    RelativeLayout saveButton;
    TextView saveButtonTextView;

    CircleImageView pictureImageView;
    ImageView kycImageView;
    ImageView bankImageView;
    RelativeLayout addPhoneButton;
    RelativeLayout phoneLayout;
    TextView addPhoneButtonTextView;
    TextView changeButton;
    TextView phoneHeaderTextView;
    TextView usernameChangeAlertText;
    BriririaApplication application;
    CustomDialog mProgressDialog;
    BriririaToolbar briririaToolbar;
    /**
     * Set to true only in onActivityResult after a successful crop, and nothing here resets it, so
     * every save after a crop sends the picture again.
     */
    private boolean imageChanged = false;
    /**
     * Request code for SelectLanguageActivity, matched in onActivityResult; it must differ from
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, or a language result would be treated as a crop
     * result.
     */
    int LANGUAGE_CHANGE_REQUEST = 90;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        application = (BriririaApplication) getApplicationContext();
        // Almost every line below reads userDetails, so when no user is cached the app is
        // restarted instead of showing an empty profile.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }
        // implement custom toolbar
        briririaToolbar = findViewById(R.id.ztoolbar);
        // The back button only finishes the activity, so any typed edits or cropped picture that
        // have not been saved are dropped.
        briririaToolbar.setZInnerToolbar(getResources().getString(R.string.profile_title))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });
        nameEditText = findViewById(R.id.nameEditText);
        usernameEditText = findViewById(R.id.usernameEditText);
        emailTextView = findViewById(R.id.emailTextView);
        saveButton = findViewById(R.id.saveButton);
        saveButtonTextView = findViewById(R.id.saveButtonTextView);
        pictureImageView = findViewById(R.id.pictureImageView);
        languageTextView = findViewById(R.id.language_text_view);
        changeButton = findViewById(R.id.change);
        phoneHeaderTextView = findViewById(R.id.phoneHeaderTextView);
        phoneTextView = findViewById(R.id.phoneTextView);
        addPhoneButton = findViewById(R.id.addPhoneButton);
        phoneLayout = findViewById(R.id.phoneLayout);
        addPhoneButtonTextView = findViewById(R.id.addPhoneButtonTextView);
        kycTextView = findViewById(R.id.kycTextView);
        kycLayout = findViewById(R.id.kycLayout);
        kycImageView = findViewById(R.id.kyc_icon);
        kycMessageTextView = findViewById(R.id.kycMessageTextView);
        bankTextInputLayout = findViewById(R.id.bankTextInputLayout);
        bankAccountTextView = findViewById(R.id.bank_text_view);
        bankImageView = findViewById(R.id.bank_icon);

        // Set Name and email
        nameEditText.setText(application.userDetails.getName());

        emailTextView.setText(application.userDetails.getEmail());
        usernameEditText.setText(application.userDetails.getUsername());
        usernameChangeAlertText = findViewById(R.id.usernameChangeAlertText);
        // Must run after the username field holds the stored username and usernameChangeAlertText
        // has been found, because it records the current text as its baseline and toggles that
        // alert.
        usernameChangeCheck();
        saveButton.setOnClickListener(saveButtonClickListener);
        /** Picture **/
        if (application.userDetails.getAvatar() != null) {
            // A bitmap already cached in userDetails, for example one set after an earlier save
            // here, is shown directly without a network load.
            pictureImageView.setImageBitmap(application.userDetails.getAvatar());
            pictureImageView.setOnClickListener(pickImageListener);
        } else {
            // Glide loads the avatar URL and shows profile_icon both while loading and when the
            // load fails.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.profile_icon)
                    .error(R.drawable.profile_icon);
            Glide.with(application)
                    .setDefaultRequestOptions(options)
                    .load(application.userDetails.getAvatarUrl())
                    .into(pictureImageView);
            // The cropper opens on tap in this branch too, where no avatar bitmap is cached
            // locally.
            pictureImageView.setOnClickListener(pickImageListener);
        }

        // Clickability of this layout is set per KYC status in updateKYCLayout, so taps open
        // KYCActivity only in the states that allow it.
        kycLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserProfileActivity.this, KYCActivity.class));
            }
        });

        // Only the stored value "hi" selects the second language label; every other value shows
        // the first option.
        if (application.userDetails.getLanguagePreference().equals("hi")) {
            languageTextView.setText(getResources().getString(R.string.select_language_option_2));
        } else {
            languageTextView.setText(getResources().getString(R.string.select_language_option_1));
        }

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectLanguageIntent = new Intent(UserProfileActivity.this, SelectLanguageActivity.class);
                // A RESULT_OK from the picker restarts the app at HomeActivity in onActivityResult
                // so the new locale applies everywhere.
                startActivityForResult(selectLanguageIntent, LANGUAGE_CHANGE_REQUEST);
            }
        });

        bankImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After an account is added, the next onResume calls updateBankLayout, which fills
                // the account field and hides this icon.
                startActivity(new Intent(UserProfileActivity.this, AddBankAccountActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Phone layout
        if (application.userDetails.getPhone() == null) {
            phoneTextView.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            addPhoneButton.setVisibility(View.VISIBLE);
            // Set again on every resume while no phone exists; each call replaces the previous
            // listener.
            addPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(UserProfileActivity.this, OTPActivity.class));
                }
            });
        } else {
            phoneTextView.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneTextView.setText(application.userDetails.getPhone());
            addPhoneButton.setVisibility(View.GONE);
        }
        updateKYCLayout();
        updateBankLayout();
    }

    /**
     * Shows progress dialog
     *
     * @param message - Message to be displayed on dialog
     */
    void showDialog(String message) {
        // Each call builds a new dialog and overwrites the field, so cancelDialog can dismiss only
        // the most recent one.
        mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        mProgressDialog.setTitle(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Hides progress dialog
     */
    void cancelDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Clearing the reference makes later calls, such as the one in onDestroy after a
            // request has finished, do nothing.
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that may still be showing if the activity is destroyed while
        // a save request is in flight.
        cancelDialog();
    }


    /**
     * Click Listener for saveButton
     */
    View.OnClickListener saveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both values are trimmed before the checks. The username is checked first, so when
            // both fields are empty only profile_error_1 appears.
            final String name = nameEditText.getText().toString().trim();
            final String username = usernameEditText.getText().toString().trim();
            // The language is not edited on this screen; the stored preference is sent unchanged
            // so the request always carries all three fields.
            final String language = application.userDetails.getLanguagePreference();
            if(username.isEmpty()) {
                CustomDialog errorDialog = new CustomDialog(UserProfileActivity.this, CustomDialog.ERROR_TYPE);
                errorDialog.setTitleText(getResources().getString(R.string.profile_error_1)).setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        customDialog.dismiss();
                    }
                });
                errorDialog.setCancelable(false);
                errorDialog.show();
                return;
            }
            if (name.isEmpty()) {
                CustomDialog errorDialog = new CustomDialog(UserProfileActivity.this, CustomDialog.ERROR_TYPE);
                errorDialog.setTitleText(getResources().getString(R.string.profile_error_2)).setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog customDialog) {
                        customDialog.dismiss();
                    }
                });
                errorDialog.setCancelable(false);
                errorDialog.show();
                return;
            }
            final UpdateUserDetailsRequest updateUserDetailsRequest;
            /** if Image Changed, send picture too **/
            if (imageChanged) {
                // Reads back the bitmap currently displayed, which is the cropped image set in
                // onActivityResult. It is compressed to JPEG at quality 40 and Base64-encoded with
                // DEFAULT flags, which wrap lines, before going into the four-argument request.
                Bitmap bitmap = ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
                byte[] byteArrayImage = byteArrayOutputStream.toByteArray();
                updateUserDetailsRequest = new UpdateUserDetailsRequest(username, name, language, Base64.encodeToString(byteArrayImage,
                        Base64.DEFAULT));
            } else {
                updateUserDetailsRequest = new UpdateUserDetailsRequest(username, name, language);
            }
            // Shown before the request starts and dismissed first thing in onComplete, whatever
            // the outcome.
            showDialog(getResources().getString(R.string.saving));
            (application.briririaAuth.makeRequest(
                    UserProfileActivity.this,
                    BriririaAuthenticatedRequest.HTTP_POST,
                    ApiEndpoints.getUserUpdateUrl(),
                    updateUserDetailsRequest
            )
            ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {

                    // cancel progress dialog
                    cancelDialog();

                    /** If sign-in is required again, restart app **/
                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                        Functions.restartApp(UserProfileActivity.this);
                    }


                    /** if Successful Response **/
                    else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                        try {
                            // Any failure while parsing or reading the body lands in the catch
                            // below, including a null parse result that makes isSuccess throw, and
                            // shows the generic error toast.
                            UpdateUserDetailsResponse updateUserDetailsResponse = new Gson().fromJson(response.response, UpdateUserDetailsResponse.class);
                            if (updateUserDetailsResponse.isSuccess()) {
                                /** Update is Successful, show dialog **/
                                CustomDialog successDialog = new CustomDialog(UserProfileActivity.this, CustomDialog.SUCCESS_TYPE);
                                successDialog.setTitleText(getResources().getString(R.string.success))
                                        .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                            @Override
                                            public void onClick(CustomDialog customDialog) {
                                                /** Update Local Data **/
                                                application.userDetails.setName(name);
                                                // The stored username is compared with the new one
                                                // before it is overwritten; a changed username turns
                                                // off further changes, and usernameChangeCheck below
                                                // then locks the field.
                                                if(!application.userDetails.getUsername().equals(username)) {
                                                    application.userDetails.setIsUsernameChangeAllowed(false);
                                                }
                                                application.userDetails.setUsername(username);
                                                application.userDetails.setLanguagePreference(language);
                                                if (imageChanged) {
                                                    Bitmap bitmap = ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap();
                                                    application.userDetails.setAvatar(bitmap);
                                                }
                                                // Re-applies the username lock or alert state using
                                                // the values just saved.
                                                usernameChangeCheck();
                                                customDialog.dismiss();
                                            }
                                        });
                                successDialog.setCancelable(false);
                                successDialog.show();
                            } else {
                                /** Some Server Error Occurred **/
                                CustomDialog errorDialog = new CustomDialog(UserProfileActivity.this, CustomDialog.ERROR_TYPE);
                                // Shows the server's error text. Retry calls the save listener
                                // again, which rereads and revalidates the fields and rebuilds the
                                // request, so edits made in between are included.
                                errorDialog.setTitle(getResources().getString(R.string.error)).setContentText(updateUserDetailsResponse.getError())
                                        .setConfirmButton(getResources().getString(R.string.retry), new CustomDialog.Callback() {
                                            @Override
                                            public void onClick(CustomDialog customDialog) {
                                                customDialog.dismiss();
                                                saveButton.callOnClick();
                                            }
                                        })
                                        .setCancelButton(getResources().getString(R.string.back), new CustomDialog.Callback() {
                                            @Override
                                            public void onClick(CustomDialog customDialog) {
                                                customDialog.dismiss();
                                            }
                                        })
                                        .show();

                            }
                        }
                        /** JSON Parsing Failed **/
                        catch (Exception e) {
                            Toast.makeText(UserProfileActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }

                    /** Some Error Occurred **/
                    else {
                        Toast.makeText(UserProfileActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    }
                }
            }).start();

        }
    };

    /**
     * Click Listener for picture Image View
     */
    View.OnClickListener pickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the cropper with a fixed 1:1 frame, and the output is resized exactly to 400
            // by 400 pixels. The result arrives in onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setRequestedSize(400, 400, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                    .start(UserProfileActivity.this);
        }
    };

    /**
     * Handles the cropped picture of the user and the language change result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // The crop is only displayed here and is not uploaded until the user presses save,
                // which the toast tells them.
                pictureImageView.setImageURI(resultUri);
                imageChanged = true;
                Toast.makeText(
                        this,
                        getResources().getString(R.string.profile_dialog_message),
                        Toast.LENGTH_LONG
                ).show();


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Only the cropper's error code is reported; any other result code, such as a
                // cancelled crop, changes nothing and leaves imageChanged as it was.
                Exception error = result.getError();
                Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == LANGUAGE_CHANGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                Intent restartAppIntent = new Intent(UserProfileActivity.this, HomeActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every existing activity, so each
                // screen is recreated through attachBaseContext with the newly chosen locale.
                restartAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(restartAppIntent);
            }
        }
    }

    /**
     * Picks the KYC section's icon, colours and clickability from the uppercased status string.
     * Any exception, such as a null status or message, hides the whole section instead.
     */
    public void updateKYCLayout() {
        try {
            int minCoins;
            KYCStatus kycStatus = application.userDetails.getKycStatus();
            kycTextView.setText(kycStatus.getStatus().toUpperCase());
            kycMessageTextView.setText(kycStatus.getMessage().toUpperCase());
            // The message line is hidden when the message is empty, so only a non-empty message
            // takes space.
            kycMessageTextView.setVisibility(kycStatus.getMessage().length()>0?View.VISIBLE:View.GONE);
            // min coins needed to enable KYC button
            minCoins = (int)Math.floor(Math.min(
                    application.remoteConfig.kycEligibilityMinActualCoins,
                    application.userDetails.getMinWithdrawal()
                            *0.7
            ));
            switch (kycStatus.getStatus().toUpperCase()) {
                // While a review is pending, the icon is hidden and taps are ignored, so
                // KYCActivity cannot be reopened.
                case "PENDING":
                    kycImageView.setVisibility(View.GONE);
                    kycTextView.setTextColor(getResources().getColor(R.color.active_tournament_card_shadow));
                    kycLayout.setClickable(false);
                    break;
                // An approved status shows the check icon tinted with the border colour, and the
                // layout is not clickable.
                case "APPROVED":
                    kycImageView.setImageDrawable(getResources().getDrawable(R.drawable.right));
                    kycImageView.setColorFilter(ContextCompat.getColor(this, R.color.relive_tournament_card_border), PorterDuff.Mode.SRC_ATOP);
                    kycTextView.setTextColor(getResources().getColor(R.color.grey_text));
                    kycLayout.setClickable(false);
                    break;
                // A rejected status is the one reviewed case that stays clickable, so the user can
                // submit again through KYCActivity.
                case "REJECTED":
                    kycImageView.setImageDrawable(getResources().getDrawable(R.drawable.refer_go));
                    kycTextView.setTextColor(getResources().getColor(R.color.red_500));
                    kycLayout.setClickable(true);

                    break;
                // The section appears only once the user's actual coins reach minCoins. With a
                // threshold of 140, a user with 139 coins sees nothing and one with 140 sees the
                // submit label.
                case "ALLOWED":
                    if(application.userDetails.getActualCoins()>=minCoins) {
                        kycLayout.setVisibility(View.VISIBLE);
                        kycLayout.setClickable(true);
                        kycTextView.setText(getResources().getString(R.string.profile_kyc_submit));
                    } else {
                        kycLayout.setVisibility(View.GONE);
                    }
                    break;
                // Any unrecognised status is shown in red with no icon and no click.
                default:
                    kycImageView.setVisibility(View.GONE);
                    kycTextView.setTextColor(getResources().getColor(R.color.red_500));
                    kycLayout.setClickable(false);
                    break;
            }
        } catch (Exception e) {
            kycLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without a registered account nothing is changed, so the field, hint and add icon keep their
     * layout defaults.
     */
    public void updateBankLayout() {
        RegisteredBankAccount bankAccount = application.userDetails.getBankDetails();
        if(bankAccount != null) {
            bankAccountTextView.setText(bankAccount.getAccountNumber());
            bankAccountTextView.setTextColor(getResources().getColor(R.color.grey_text));
            // The hint is "A/C - " plus the bank name, cut to 36 characters with "..." appended.
            // For example, a 40-character bank name gives a 46-character hint, which becomes 36 +
            // 3 = 39 characters.
            String hintString = "A/C - "+bankAccount.getBankName();
            if(hintString.length()>36) {
                hintString = hintString.substring(0, 36) + "...";
            }
            bankTextInputLayout.setHint(hintString);
            bankImageView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper before onCreate runs, so every getString call
        // in this screen returns the stored language's text.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * When changes are not allowed, the username field is disabled, unfocusable and greyed, and
     * the alert stays hidden. Otherwise a watcher shows the alert whenever the text differs from
     * the value at call time.
     */
    public void usernameChangeCheck() {
        if (application.userDetails.getIsUsernameChangeAllowed() == false) {
            usernameEditText.setEnabled(false);
            usernameEditText.setFocusable(false);
            usernameEditText.setTextColor(Color.parseColor("#6e6f74"));
            usernameChangeAlertText.setVisibility(View.GONE);
        } else {
            // The baseline is taken when this method runs, so the alert disappears again if the
            // user types the original username back exactly.
            final String usernameBeforeChange =  usernameEditText.getText().toString();
            usernameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if(usernameEditText.getText().toString().equals(usernameBeforeChange)) {
                       usernameChangeAlertText.setVisibility(View.GONE);
                    } else {
                        usernameChangeAlertText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }
}
