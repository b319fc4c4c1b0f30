package in.bririria.gold.activities.user;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.misc.BaseResponse;
import in.bririria.gold.data.models.user.ActivateReferralRequest;
import in.bririria.gold.data.models.user.ActivateReferralResponse;
import in.bririria.gold.data.models.user.ContactEntry;
import in.bririria.gold.data.models.user.SaveContactsRequest;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.InvitationDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.Constants;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.SharedPreferenceKeys;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BriririaToolbar;

import java.util.LinkedHashMap;

/**
 * Invite screen. Shows the user's referral code and shares the invite text (remote config
 * referralText / referralTextWhatsapp with %link and %code filled in) through ACTION_SEND. A user
 * not yet referred can apply someone else's code. When remote config offers tickets for contacts
 * and the offer has not been used, the user can share the phone book for those tickets.
 */
public class UserReferralActivity extends AppCompatActivity {

    BriririaApplication application;
    BriririaToolbar briririaToolbar;

    TextView referralCodeTextView;
    Button shareButton;
    Button whatsappShareButton;

    LinearLayout applyReferralLayout;
    EditText referralCodeEditText;
    Button applyReferralButton;

    Button contactsOfferButton;

    CustomDialog mProgressDialog;
    InvitationDialog contactsProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_referral);

        application = (BriririaApplication) getApplicationContext();
        // The referral code and the referredBy state come from the user details.
        if (application.userDetails == null) {
            Functions.restartApp(this);
            return;
        }

        briririaToolbar = findViewById(R.id.ztoolbar);
        briririaToolbar
                .setZInnerToolbar(getResources().getString(R.string.menu_7))
                .setBackButton(new BriririaToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });

        referralCodeTextView = findViewById(R.id.referralCodeTextView);
        shareButton = findViewById(R.id.shareButton);
        whatsappShareButton = findViewById(R.id.whatsappShareButton);
        applyReferralLayout = findViewById(R.id.applyReferralLayout);
        referralCodeEditText = findViewById(R.id.referralCodeEditText);
        applyReferralButton = findViewById(R.id.applyReferralButton);
        contactsOfferButton = findViewById(R.id.contactsOfferButton);

        referralCodeTextView.setText(getReferralCode());

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInvite(application.remoteConfig.referralText, null);
            }
        });

        whatsappShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInvite(application.remoteConfig.referralTextWhatsapp, "com.whatsapp");
            }
        });

        // A code can be applied only once, so the form is hidden for a user who already has a
        // referrer.
        String referredBy = application.userDetails.getReferredBy();
        applyReferralLayout.setVisibility(referredBy == null || referredBy.isEmpty() ? View.VISIBLE : View.GONE);
        applyReferralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activateReferral(referralCodeEditText.getText().toString().trim());
            }
        });

        updateContactsOffer();
        contactsOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContactsOffer();
            }
        });
    }

    private String getReferralCode() {
        String referralCode = application.userDetails.getReferralCode();
        return referralCode != null ? referralCode : "";
    }

    /**
     * Fills %link with the referral link and %code with the user's code, then shares the text. A
     * package (WhatsApp) is tried first; without it the system chooser opens.
     */
    private void shareInvite(String template, String targetPackage) {
        String text = (template != null ? template : "")
                .replace("%link", application.remoteConfig.briririaReferralLink)
                .replace("%code", getReferralCode());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, application.remoteConfig.referralTextHeader);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (targetPackage != null) {
            try {
                startActivity(new Intent(shareIntent).setPackage(targetPackage));
                return;
            } catch (ActivityNotFoundException e) {
                // Not installed: fall back to the chooser below.
            }
        }
        try {
            startActivity(Intent.createChooser(shareIntent, "Choose an app"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * POSTs the code to the referredBy endpoint. On success the user details remember the code and
     * the form is hidden.
     */
    private void activateReferral(final String referralCode) {
        if (referralCode.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.user_referral_enter_code), Toast.LENGTH_SHORT).show();
            return;
        }

        showDialog(getResources().getString(R.string.processing));
        applyReferralButton.setClickable(false);
        application.briririaAuth
                .makeRequest(UserReferralActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getReferralUrl(), new ActivateReferralRequest(referralCode))
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        applyReferralButton.setClickable(true);
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserReferralActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                ActivateReferralResponse result = new Gson().fromJson(response.response, ActivateReferralResponse.class);
                                if (result.isSuccess()) {
                                    application.userDetails.setReferredBy(referralCode);
                                    applyReferralLayout.setVisibility(View.GONE);
                                    new CustomDialog(UserReferralActivity.this, CustomDialog.SUCCESS_TYPE)
                                            .setTitleText(getResources().getString(R.string.success))
                                            .setContentText(getResources().getString(R.string.user_referral_code_applied))
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    new CustomDialog(UserReferralActivity.this, CustomDialog.ERROR_TYPE)
                                            .setTitleText(getResources().getString(R.string.error))
                                            .setContentText(result.getError())
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(UserReferralActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(UserReferralActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /**
     * The offer shows only when remote config gives tickets for contacts and this device has not
     * used it yet.
     */
    private void updateContactsOffer() {
        int tickets = application.remoteConfig.ticketsForContacts;
        boolean availed = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(SharedPreferenceKeys.isContactsOfferAvailed, false);
        if (tickets > 0 && !availed) {
            contactsOfferButton.setText(String.format(getResources().getString(R.string.user_referral_contacts_offer), tickets));
            contactsOfferButton.setVisibility(View.VISIBLE);
        } else {
            contactsOfferButton.setVisibility(View.GONE);
        }
    }

    private void showContactsOffer() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(SharedPreferenceKeys.contactsOfferLastAsked, BriririaClock.getCurrentTimestamp())
                .apply();

        new InvitationDialog(this, InvitationDialog.TYPE_INVITE)
                .setTickets(application.remoteConfig.ticketsForContacts)
                .setCallback(new InvitationDialog.Callback() {
                    @Override
                    public void onInviteClick(InvitationDialog dialog) {
                        dialog.dismiss();
                        if (ActivityCompat.checkSelfPermission(UserReferralActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(UserReferralActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, Constants.MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                        } else {
                            uploadContacts();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.MY_PERMISSIONS_REQUEST_READ_CONTACTS) {
            // If the request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadContacts();
            } else {
                Toast.makeText(this, getResources().getString(R.string.user_referral_contacts_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the progress dialog; once it is built, the phone book is read on a worker thread with
     * the progress shown in percent, and the result is POSTed to the contacts endpoint.
     */
    private void uploadContacts() {
        contactsProgressDialog = new InvitationDialog(this, InvitationDialog.TYPE_PROGRESS)
                .setProgressCallback(new InvitationDialog.ProgressCompleteCallback() {
                    @Override
                    public void onProgressComplete(final InvitationDialog dialog) {
                        dialog.setProgress(0);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                final SaveContactsRequest request = readContacts(dialog);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) return;
                                        if (request.data.size() == 0) {
                                            cancelContactsDialog();
                                            Toast.makeText(UserReferralActivity.this, getResources().getString(R.string.user_referral_no_contacts), Toast.LENGTH_LONG).show();
                                        } else {
                                            saveContacts(request);
                                        }
                                    }
                                });
                            }
                        };
                        Thread thread = new Thread(runnable);
                        thread.start();
                    }
                });
        contactsProgressDialog.setCancelable(false);
        contactsProgressDialog.show();
    }

    /**
     * Runs off the main thread. Groups every phone number and e-mail address by contact; a value
     * repeated within one contact is kept once.
     */
    private SaveContactsRequest readContacts(final InvitationDialog dialog) {
        SaveContactsRequest request = new SaveContactsRequest();
        LinkedHashMap<Long, ContactEntry> contacts = new LinkedHashMap<>();

        String[] projection = new String[]{
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1
        };
        String selection = ContactsContract.Data.MIMETYPE + " IN (?, ?)";
        String[] selectionArgs = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.Data.CONTACT_ID);
            if (cursor != null) {
                int count = cursor.getCount();
                int lastPercentage = 0;
                while (cursor.moveToNext()) {
                    long contactId = cursor.getLong(0);
                    String name = cursor.getString(1);
                    String mimeType = cursor.getString(2);
                    String value = cursor.getString(3);
                    if (value != null && !value.trim().isEmpty()) {
                        ContactEntry entry = contacts.get(contactId);
                        if (entry == null) {
                            entry = new ContactEntry(name);
                            contacts.put(contactId, entry);
                        }
                        value = value.trim();
                        if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                            if (!entry.phoneNumbers.contains(value)) entry.phoneNumbers.add(value);
                        } else {
                            if (!entry.emailAddresses.contains(value)) entry.emailAddresses.add(value);
                        }
                    }

                    final int percentage = (int) ((cursor.getPosition() + 1) * 100L / count);
                    if (percentage != lastPercentage) {
                        lastPercentage = percentage;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(percentage);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Unreadable contacts leave whatever was read so far.
        } finally {
            if (cursor != null) cursor.close();
        }

        request.data.addAll(contacts.values());
        return request;
    }

    private void saveContacts(SaveContactsRequest request) {
        application.briririaAuth
                .makeRequest(UserReferralActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getContactsUrl(), request)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelContactsDialog();
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserReferralActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                BaseResponse result = new Gson().fromJson(response.response, BaseResponse.class);
                                if (result.isSuccess()) {
                                    // The offer is taken once per device.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UserReferralActivity.this).edit();
                                    editor.putBoolean(SharedPreferenceKeys.isContactsOfferAvailed, true);
                                    editor.apply();
                                    updateContactsOffer();
                                    new CustomDialog(UserReferralActivity.this, CustomDialog.SUCCESS_TYPE)
                                            .setTitleText(getResources().getString(R.string.success))
                                            .setContentText(getResources().getString(R.string.user_referral_contacts_shared))
                                            .setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    Toast.makeText(UserReferralActivity.this, result.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(UserReferralActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(UserReferralActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    void cancelContactsDialog() {
        if (contactsProgressDialog != null) {
            if (contactsProgressDialog.isShowing()) {
                contactsProgressDialog.dismiss();
            }
            contactsProgressDialog = null;
        }
    }

    void showDialog(String title) {
        if (mProgressDialog == null) {
            mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
            mProgressDialog.setTitle(title);
            // Not cancelable, so the request cannot be sent twice while one is pending.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    void cancelDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        cancelDialog();
        cancelContactsDialog();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so this screen's resources follow the chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
