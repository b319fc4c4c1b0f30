/*
 * Runs the user's screens through Robolectric with native graphics: profile, phone OTP, KYC, bank
 * account, referral and language. Each screen is reached the way the app reaches it, from Home's
 * drawer or wallet. A test first edits the user JSON that run.server answers for GET
 * /v1.0/user/me, then starts to Home, then moves from screen to screen with next, which builds the
 * activity that the previous one started last. The requests the screens send are read back from
 * run.server and mostly compared as parsed JSON. Picking a picture plays the real cropper against
 * a generated PNG, and contacts come from the PhoneBook provider.
 */
package in.bririria.gold;

import static in.bririria.gold.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import gameserver.GameServerStandIn;
import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.user.AddBankAccountActivity;
import in.bririria.gold.activities.user.KYCActivity;
import in.bririria.gold.activities.user.OTPActivity;
import in.bririria.gold.activities.user.SelectLanguageActivity;
import in.bririria.gold.activities.user.UserProfileActivity;
import in.bririria.gold.activities.user.UserReferralActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.dialogs.InvitationDialog;
import in.bririria.gold.dialogs.WithdrawalAmountDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The user's screens (J4.1 to J4.5), opened as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void profileSavesNameUsernameAndCroppedPicture() throws Exception {
        // A kycStatus of ALLOWED with the default coins makes the KYC row offer submission.
        HomeActivity home = homeAs(user -> user.add("kycStatus", json("{\"status\":\"ALLOWED\",\"message\":\"\"}")));
        UserProfileActivity profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class).get();

        assertEquals("Asha Rao", text(profile, R.id.nameEditText));
        assertEquals("asha", text(profile, R.id.usernameEditText));
        assertEquals("asha@example.com", text(profile, R.id.emailTextView));
        assertEquals("9876543210", text(profile, R.id.phoneTextView));
        assertEquals(profile.getString(R.string.profile_kyc_submit), text(profile, R.id.kycTextView));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.bank_icon).getVisibility());
        assertEquals("English", text(profile, R.id.language_text_view));

        profile.findViewById(R.id.pictureImageView).performClick();
        // The 640x480 picture goes through the cropper; the avatar sent later is 400x400, so the
        // profile's crop is square and scaled.
        crop(profile, picture(640, 480));
        assertEquals(profile.getString(R.string.profile_dialog_message), ShadowToast.getTextOfLatestToast());

        ((EditText) profile.findViewById(R.id.nameEditText)).setText("Asha R");
        ((EditText) profile.findViewById(R.id.usernameEditText)).setText("asha_r");
        // Editing the username shows the warning that a change is allowed only once.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.usernameChangeAlertText).getVisibility());
        profile.findViewById(R.id.saveButton).performClick();
        // The save is asynchronous, so the test waits for exactly one POST before reading its
        // body.
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me").size() == 1);
        JsonObject sent = json(run.server.requests("POST", "/v1.0/user/me").get(0).body);
        assertEquals("asha_r", sent.get("username").getAsString());
        assertEquals("Asha R", sent.get("name").getAsString());
        assertEquals("en", sent.get("languagePreference").getAsString());
        // Base64 with line breaks (DEFAULT) of a JPEG of the square 400x400 crop.
        String avatar = sent.get("avatar").getAsString();
        // Base64.DEFAULT wraps its output every 76 characters, and a 400x400 JPEG encodes to far
        // more than that, so a line break must appear.
        assertTrue(avatar.contains("\n"));
        byte[] jpeg = Base64.decode(avatar, Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, which shows the avatar was compressed as
        // JPEG and not as PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap sentPicture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(400, sentPicture.getWidth());
        assertEquals(400, sentPicture.getHeight());

        // Application state is updated only once the success dialog is confirmed, so the checks
        // below come after it.
        AppRun.confirmDialog();
        BriririaApplication app = (BriririaApplication) profile.getApplication();
        assertEquals("asha_r", app.userDetails.getUsername());
        assertEquals("Asha R", app.userDetails.getName());
        assertNotNull(app.userDetails.getAvatar());
        // The one allowed change is used: the field locks.
        assertFalse(app.userDetails.getIsUsernameChangeAllowed());
        // The server answered isUsernameChangeAllowed true at first, and the save turned it false.
        assertFalse(profile.findViewById(R.id.usernameEditText).isEnabled());
    }

    @Test
    public void profileRowsFollowTheUser() throws Exception {
        HomeActivity home = homeAs(user -> {
            user.addProperty("isUsernameChangeAllowed", false);
            user.add("phone", null);
            // KYC may be submitted from min(kycEligibilityMinActualCoins 10, 0.7 x minWithdrawal 10) = 7 coins.
            user.add("kycStatus", json("{\"status\":\"ALLOWED\",\"message\":\"\"}"));
            // Six coins is one short of the 7-coin threshold.
            user.addProperty("actualCoins", 6);
            user.add("bankDetails", json("{\"accountNumber\":\"XXXXXXXX4321\",\"bankName\":\"A Bank With A Name Longer Than Thirty\"}"));
        });
        UserProfileActivity profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class).get();

        // No change allowed: the username is locked from the start.
        assertFalse(profile.findViewById(R.id.usernameEditText).isEnabled());
        // No phone: the add button instead of the number.
        assertEquals(View.GONE, profile.findViewById(R.id.phoneLayout).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.addPhoneButton).getVisibility());
        // Too few coins for KYC: no KYC row.
        assertEquals(View.GONE, profile.findViewById(R.id.kycLayout).getVisibility());
        // A registered account replaces the add icon; its bank name is cut to 36 characters.
        assertEquals("XXXXXXXX4321", text(profile, R.id.bank_text_view));
        // The "A/C - " prefix of 6 characters plus the first 30 of the 37-character bank name make
        // 36 characters, followed by three dots.
        assertEquals("A/C - A Bank With A Name Longer Than...",
                ((TextInputLayout) profile.findViewById(R.id.bankTextInputLayout)).getHint().toString());
        assertEquals(View.GONE, profile.findViewById(R.id.bank_icon).getVisibility());
    }

    @Test
    public void phoneIsVerifiedWithAnOtp() throws Exception {
        HomeActivity home = homeAs(user -> user.add("phone", null));
        ActivityController<UserProfileActivity> profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class);
        profile.get().findViewById(R.id.addPhoneButton).performClick();
        // Pausing the profile before the OTP screen lets resume later rerun its onResume, which
        // must reread the phone number.
        profile.pause();
        OTPActivity otp = next(profile.get(), OTPActivity.class).get();

        // Ten digits must start with 6 to 9.
        ((EditText) otp.findViewById(R.id.phoneEditText)).setText("5123456789");
        otp.findViewById(R.id.phoneSubmitButton).performClick();
        // A number starting with 5 is refused in a dialog before any request, as the zero count on
        // the next lines shows.
        assertEquals(otp.getString(R.string.otp_enter_valid_number), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, run.server.requests("POST", "/v1.0/misc/requestOtp").size());

        ((EditText) otp.findViewById(R.id.phoneEditText)).setText("9123456789");
        otp.findViewById(R.id.phoneSubmitButton).performClick();
        AppRun.waitUntil(() -> otp.findViewById(R.id.verifyRelativeLayout).getVisibility() == View.VISIBLE);
        // Ten valid digits are sent with the +91 prefix, and the verify section appears only after
        // the OTP request returns.
        assertEquals("{\"number\":\"+919123456789\"}", run.server.requests("POST", "/v1.0/misc/requestOtp").get(0).body);

        ((EditText) otp.findViewById(R.id.otpEditText)).setText("482913");
        otp.findViewById(R.id.otpSubmitButton).performClick();
        AppRun.confirmDialog();
        // The verify request repeats the prefixed number alongside the typed code.
        assertEquals("{\"number\":\"+919123456789\",\"otp\":\"482913\"}", run.server.requests("POST", "/v1.0/misc/verifyOtp").get(0).body);
        assertTrue(otp.isFinishing());

        profile.resume();
        // After resume the profile shows the verified number, so the OTP screen must have stored
        // it where the profile reads it.
        assertEquals("+919123456789", text(profile.get(), R.id.phoneTextView));
        assertEquals(View.GONE, profile.get().findViewById(R.id.addPhoneButton).getVisibility());
    }

    /**
     * MediaImagesAsOnDevice makes getBitmap decode the real picture, without which the upload
     * would not keep the 800x600 size checked below.
     */
    @Test
    @Config(shadows = ProfileTest.MediaImagesAsOnDevice.class)
    public void kycIsUploadedAndPosted() throws Exception {
        HomeActivity home = homeAs(user -> user.add("kycStatus", json("{\"status\":\"ALLOWED\",\"message\":\"\"}")));
        ActivityController<UserProfileActivity> profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class);
        profile.get().findViewById(R.id.kycLayout).performClick();
        profile.pause();
        KYCActivity kyc = next(profile.get(), KYCActivity.class).get();

        RadioGroup documents = kyc.findViewById(R.id.kyc_document_group);
        // The second radio button is the driving licence, which is sent as documentType 2.
        documents.getChildAt(1).performClick();
        assertEquals(kyc.getString(R.string.driving_license), text(kyc, R.id.selectedDocumentTextView));
        ((EditText) kyc.findViewById(R.id.idNumberTextView)).setText("KA0120201234567");
        ((EditText) kyc.findViewById(R.id.firstNameTextView)).setText("Asha");
        ((EditText) kyc.findViewById(R.id.lastNameTextView)).setText("Rao");
        // Typed as digits: the field clears its DD/MM/YYYY text on focus and adds the slashes.
        EditText dob = kyc.findViewById(R.id.dobTextView);
        // Focus is requested first because the field clears its template text on focus; appending
        // digits one by one lets its formatter insert the slashes.
        dob.requestFocus();
        for (char digit : "15081990".toCharArray()) dob.append(String.valueOf(digit));
        assertEquals("15/08/1990", dob.getText().toString());
        selectState(kyc, "Karnataka");
        kyc.findViewById(R.id.kyc_upload_document).performClick();
        // The KYC crop has a free ratio, so the 800x600 picture comes back at the same size.
        crop(kyc, picture(800, 600));

        kyc.findViewById(R.id.proceedButton).performClick();
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/kyc").size() == 1);
        // The upload takes one URL request, then a PUT to a signed path whose query must be kept
        // exactly as returned.
        assertEquals(1, run.server.requests("GET", "/v1.0/user/me/kyc/url").size());
        GameServerStandIn.Recorded put = run.server.requests("PUT", "/uploads/kyc/1001-document.jpg").get(0);
        assertEquals("/uploads/kyc/1001-document.jpg?expires=3600&signature=stand-in", put.path);
        // The photo as cropped (free ratio, within 2000x2000), sent as JPEG.
        byte[] jpeg = run.server.uploaded("/uploads/kyc/1001-document.jpg");
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(800, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        // documentImage is the uploaded path without the "/uploads/" prefix and without the query.
        assertEquals(json("{\"documentType\":2,\"documentNumber\":\"KA0120201234567\",\"firstName\":\"Asha\","
                        + "\"lastName\":\"Rao\",\"dob\":\"15/08/1990\",\"documentImage\":\"kyc/1001-document.jpg\","
                        + "\"address\":{\"state\":\"Karnataka\"}}"),
                json(run.server.requests("POST", "/v1.0/user/me/kyc").get(0).body));

        AppRun.confirmDialog();
        assertEquals(kyc.getString(R.string.kyc_request_received), dialogMessage());
        assertTrue(kyc.isFinishing());
        profile.resume();
        // Resuming the profile shows the pending state and makes the KYC row no longer clickable,
        // so a second submission cannot start.
        assertEquals("PENDING", text(profile.get(), R.id.kycTextView));
        assertEquals("DOCUMENTS UNDER REVIEW", text(profile.get(), R.id.kycMessageTextView));
        assertFalse(profile.get().findViewById(R.id.kycLayout).isClickable());
    }

    // Slip (KYCActivity): focusing the birth date again erased the date typed, not only DD/MM/YYYY.
    @Test
    public void kycKeepsATypedBirthDateWhenItsFieldIsFocusedAgain() throws Exception {
        HomeActivity home = homeAs(user -> user.add("kycStatus", json("{\"status\":\"ALLOWED\",\"message\":\"\"}")));
        UserProfileActivity profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class).get();
        profile.findViewById(R.id.kycLayout).performClick();
        KYCActivity kyc = next(profile, KYCActivity.class).get();
        EditText dob = kyc.findViewById(R.id.dobTextView);
        dob.requestFocus();
        for (char digit : "15081990".toCharArray()) dob.append(String.valueOf(digit));
        // Moving focus away and back must leave the eight typed digits in place, because only the
        // template text is cleared on focus.
        kyc.findViewById(R.id.firstNameTextView).requestFocus();
        dob.requestFocus();
        assertEquals("15/08/1990", dob.getText().toString());
    }

    @Test
    public void kycRefusesABirthDateOutOfFormatOrInTheFuture() throws Exception {
        // A REJECTED status still opens the KYC form, so the date checks can be reached from it.
        HomeActivity home = homeAs(user -> user.add("kycStatus", json("{\"status\":\"REJECTED\",\"message\":\"Unreadable photo\"}")));
        UserProfileActivity profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class).get();
        profile.findViewById(R.id.kycLayout).performClick();
        KYCActivity kyc = next(profile, KYCActivity.class).get();
        ((EditText) kyc.findViewById(R.id.idNumberTextView)).setText("ABCDE1234F");
        ((EditText) kyc.findViewById(R.id.firstNameTextView)).setText("Asha");
        EditText dob = kyc.findViewById(R.id.dobTextView);

        // Refused in turn: the template itself, a day that does not exist in February,
        // single-digit day and month, dashes instead of slashes, and a date in the future.
        for (String refused : new String[]{"DD/MM/YYYY", "31/02/1990", "1/2/1990", "15-08-1990", "01/01/2999"}) {
            dob.setText(refused);
            kyc.findViewById(R.id.proceedButton).performClick();
            // The refused value is the assertion's message, so a failure names the date that
            // slipped through.
            assertEquals(refused, kyc.getString(R.string.kyc_form_error_dob), ShadowToast.getTextOfLatestToast());
        }
        // A valid date moves on to the next check (the photo).
        dob.setText("29/02/2000");
        kyc.findViewById(R.id.proceedButton).performClick();
        assertEquals(kyc.getString(R.string.kyc_form_error_document), ShadowToast.getTextOfLatestToast());
        // No upload URL is requested while the form is invalid.
        assertEquals(0, run.server.requests("GET", "/v1.0/user/me/kyc/url").size());
    }

    @Test
    public void bankAccountIsPostedAndShownOnProfileAndInWithdrawal() throws Exception {
        HomeActivity home = homeAs(user -> { });
        ActivityController<UserProfileActivity> profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class);
        profile.get().findViewById(R.id.bank_icon).performClick();
        profile.pause();
        AddBankAccountActivity bank = next(profile.get(), AddBankAccountActivity.class).get();
        ((EditText) bank.findViewById(R.id.accountHolderNameTextView)).setText("Asha Rao");
        ((EditText) bank.findViewById(R.id.ifscCodeTextView)).setText("sbin0001234");
        ((EditText) bank.findViewById(R.id.accountNumberTextView)).setText("123456784321");
        ((EditText) bank.findViewById(R.id.confirmNumberTextView)).setText("123456784321");
        bank.findViewById(R.id.proceedButton).performClick();
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/bankDetails").size() == 1);
        // The holder name and the IFSC code are sent upper-cased, while the account number goes
        // unchanged.
        assertEquals(json("{\"accountHolderName\":\"ASHA RAO\",\"ifscCode\":\"SBIN0001234\",\"accountNumber\":\"123456784321\"}"),
                json(run.server.requests("POST", "/v1.0/user/me/bankDetails").get(0).body));
        AppRun.confirmDialog();
        assertTrue(bank.isFinishing());

        profile.resume();
        assertEquals("XXXXXXXX4321", text(profile.get(), R.id.bank_text_view));
        assertEquals(View.GONE, profile.get().findViewById(R.id.bank_icon).getVisibility());

        // The wallet reloads the user from the server, which now holds the account.
        answerUser(user -> user.add("bankDetails", json(read("v1.0/user/me/bankDetails.POST.json")).get("bankDetails")));
        // The count is taken before the wallet opens, so the wait below only passes on a fresh
        // load.
        int loads = run.server.requests("GET", "/v1.0/user/me").size();
        home.findViewById(R.id.walletImageView).performClick();
        UserCoinsActivity wallet = next(home, UserCoinsActivity.class).get();
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/user/me").size() > loads);
        wallet.findViewById(R.id.withdrawCoinsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // option_2 of the withdrawal sheet opens the amount dialog, which must show the masked
        // account and hide the add icon.
        sheet.findViewById(R.id.option_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog withdrawal = ShadowDialog.getLatestDialog();
        assertTrue(withdrawal instanceof WithdrawalAmountDialog);
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.bankDetailsLayout).getVisibility());
        assertEquals("XXXXXXXX4321", ((TextView) withdrawal.findViewById(R.id.bank_text_view)).getText().toString());
        assertEquals(View.GONE, withdrawal.findViewById(R.id.bank_icon).getVisibility());
    }

    @Test
    public void referralSharesTheInviteAndAppliesACode() throws Exception {
        HomeActivity home = homeAs(user -> { });
        UserReferralActivity referral = fromDrawer(home, R.string.menu_7, UserReferralActivity.class).get();
        assertEquals("ASHA10", text(referral, R.id.referralCodeTextView));

        referral.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        BriririaApplication app = (BriririaApplication) referral.getApplication();
        // The share text is the remote referralText with %link replaced by the server's invite
        // address and %code by the user's code.
        assertEquals(app.remoteConfig.referralText.replace("%link", run.server.base() + "/invite").replace("%code", "ASHA10"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        referral.findViewById(R.id.applyReferralButton).performClick();
        // Applying with an empty field only shows a toast and sends nothing.
        assertEquals(referral.getString(R.string.user_referral_enter_code), ShadowToast.getTextOfLatestToast());
        ((EditText) referral.findViewById(R.id.referralCodeEditText)).setText(" FRIEND5 ");
        referral.findViewById(R.id.applyReferralButton).performClick();
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/referredBy").size() == 1);
        // The code typed with spaces around it is sent trimmed.
        assertEquals("{\"referralCode\":\"FRIEND5\"}", run.server.requests("POST", "/v1.0/user/me/referredBy").get(0).body);
        AppRun.confirmDialog();
        assertEquals("FRIEND5", app.userDetails.getReferredBy());
        // Once a referrer is recorded, the apply section is hidden.
        assertEquals(View.GONE, referral.findViewById(R.id.applyReferralLayout).getVisibility());
    }

    @Test
    public void referralContactsOfferAsksForContactsAndSendsThem() throws Exception {
        // PhoneBook is registered under the contacts authority, so the screen's contacts query
        // reads its four rows.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        HomeActivity home = homeAs(user -> { });
        UserReferralActivity referral = fromDrawer(home, R.string.menu_7, UserReferralActivity.class).get();
        Button offer = referral.findViewById(R.id.contactsOfferButton);
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertEquals("Share your contacts and get 2 tickets", offer.getText().toString());

        // Refused: nothing is read or sent.
        offer.performClick();
        // The first attempt is denied: the toast appears and the offer stays visible, since
        // nothing was sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.inviteButton).performClick();
        ShadowActivity.PermissionsRequest refused = shadowOf(referral).getLastRequestedPermission();
        referral.onRequestPermissionsResult(refused.requestCode, refused.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(referral.getString(R.string.user_referral_contacts_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, offer.getVisibility());

        offer.performClick();
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite instanceof InvitationDialog);
        assertEquals("Get 2 free tickets!", ((TextView) invite.findViewById(R.id.headerTextView)).getText().toString());
        assertEquals(View.GONE, invite.findViewById(R.id.progressLayout).getVisibility());
        invite.findViewById(R.id.inviteButton).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(referral).getLastRequestedPermission();
        // The request code 72 is passed back unchanged with the granted result below.
        assertEquals(72, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        // The grant is also recorded on the application's shadow, so a permission check made by
        // the screen agrees with the result delivered next.
        shadowOf(referral.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        referral.onRequestPermissionsResult(72, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof InvitationDialog);
        // While the contacts are read and sent, the invitation dialog switches to its progress
        // layout.
        assertEquals(View.VISIBLE, progress.findViewById(R.id.progressLayout).getVisibility());

        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/contacts").size() == 1);
        // Rows are grouped by contact id: the duplicate phone row is dropped, the second contact's
        // number is trimmed, and a contact without e-mail gets an empty list. The keys b, u, v and
        // w are compared as they stand.
        assertEquals(json("{\"b\":[{\"u\":\"Ravi\",\"v\":[\"+91 98450 12345\"],\"w\":[\"ravi@example.com\"]},"
                        + "{\"u\":\"Meena\",\"v\":[\"+91 99000 54321\"],\"w\":[]}]}"),
                json(run.server.requests("POST", "/v1.0/user/me/contacts").get(0).body));
        AppRun.confirmDialog();
        assertFalse(progress.isShowing());
        // The availed flag in default preferences keeps the offer hidden afterwards.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(referral).getBoolean("isContactsOfferAvailed", false));
        assertEquals(View.GONE, offer.getVisibility());
    }

    @Test
    public void languageChangeReopensHomeInHindi() throws Exception {
        HomeActivity home = homeAs(user -> { });
        // Each Hindi lobby, list and banner path is answered with the English data file, so the
        // restarted Home can load in Hindi.
        for (String path : new String[]{"/v1.0/mini-tournament/%s/lobby", "/v1.0/on-tournament/%s/lobby",
                "/v1.0/user/me/mini-tournaments/%s", "/v1.0/user/me/on-tournaments/%s", "/v1.0/banner/%s"}) {
            // substring(1) drops the leading slash, turning the path into a file name relative to
            // the default data folder.
            run.server.answer("GET", String.format(path, "hi"), read(String.format(path, "en").substring(1) + ".json"));
        }
        UserProfileActivity profile = fromDrawer(home, R.string.menu_2, UserProfileActivity.class).get();
        profile.findViewById(R.id.change).performClick();
        ShadowActivity.IntentForResult choose = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(SelectLanguageActivity.class.getName(), choose.intent.getComponent().getClassName());
        SelectLanguageActivity language = Robolectric.buildActivity(SelectLanguageActivity.class, choose.intent).setup().get();

        language.findViewById(R.id.language_option_2).performClick();
        language.findViewById(R.id.saveButton).performClick();
        AppRun.confirmDialog();
        // The language screen posts empty username and name alongside the chosen language.
        assertEquals(json("{\"username\":\"\",\"name\":\"\",\"languagePreference\":\"hi\"}"),
                json(run.server.requests("POST", "/v1.0/user/me").get(0).body));
        assertTrue(language.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());

        // Clearing earlier starts leaves the Home restart as the next started activity.
        shadowOf(profile).clearNextStartedActivities();
        shadowOf(profile).receiveResult(choose.intent, shadowOf(language).getResultCode(), shadowOf(language).getResultIntent());
        Intent again = shadowOf(profile).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK makes the Home restart replace the whole back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, again.getFlags());
        HomeActivity hindiHome = Robolectric.buildActivity(HomeActivity.class, again).setup().get();
        // The restarted Home's configuration must carry the Hindi locale, and its lobby requests
        // must use the hi paths.
        assertEquals("hi", hindiHome.getResources().getConfiguration().getLocales().get(0).getLanguage());
        AppRun.waitUntil(() -> run.server.requests("GET", "/v1.0/mini-tournament/hi/lobby").size() > 0
                && run.server.requests("GET", "/v1.0/on-tournament/hi/lobby").size() > 0);
    }

    // ---- helpers ----------------------------------------------------------------------------

    interface UserEdit {
        /**
         * The edit may throw IOException, so it can read other data files, as the bank test does.
         */
        void edit(JsonObject user) throws IOException;
    }

    /** Starts to Home as the stand-in's user changed by edit. */
    private HomeActivity homeAs(UserEdit edit) throws IOException {
        // The answer is set before Home starts, so the first load of the user already carries the
        // edit.
        answerUser(edit);
        return run.startToHome();
    }

    /** The stand-in answers GET user/me with its user changed by edit. */
    private void answerUser(UserEdit edit) throws IOException {
        // The user file is reread on every call, so each edit starts from the file's user and not
        // from an earlier edit.
        JsonObject user = json(read("v1.0/user/me.json"));
        edit.edit(user);
        run.server.answer("GET", "/v1.0/user/me", user.toString());
    }

    private static String read(String path) throws IOException {
        // Paths are resolved against the server's default data folder and read as one string.
        return Files.readString(GameServerStandIn.DEFAULT_DATA.resolve(path));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static String dialogMessage() {
        // Idling the main looper first lets a dialog posted by the screen be shown before its
        // message view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dailog_message)).getText().toString();
    }

    /** Opens the drawer from Home's menu icon and taps the row with this title. */
    private static <T extends Activity> ActivityController<T> fromDrawer(HomeActivity home, int title, Class<T> screen) {
        home.findViewById(R.id.menuImageView).performClick();
        // Screens.tapDrawerRow is given Home and the row's title resource.
        Screens.tapDrawerRow(home, title);
        return next(home, screen);
    }

    /** Launches the screen that from started last, checking it is the expected one. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // Idling first lets a start that the screen posted reach the shadow before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** A picture of the given size in the app's files, as a gallery would hand it over. */
    private static Uri picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        // The file name carries the size, so pictures of different sizes do not overwrite each
        // other.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at full quality, so the picture reaches the cropper without lossy changes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * The cropper the screen opened: the picture is picked, "Crop" is tapped, and the cropper's
     * result goes back to the screen.
     */
    private static void crop(Activity screen, Uri picked) {
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        // Clearing the cropper's intent keeps a later next call on this screen from finding it
        // again.
        shadowOf(screen).clearNextStartedActivities();
        // 7201 is the request code the screen must use for the cropper; a different one fails
        // here.
        assertEquals(7201, open.requestCode);
        assertEquals(CropImageActivity.class.getName(), open.intent.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, open.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        // The cropper itself asks for content, and the test answers with the picked file's Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The Crop button is found by its label in the cropper's view tree.
        clickButton((ViewGroup) cropper.getWindow().getDecorView(), "Crop");
        assertTrue(cropper.isFinishing());
        // The cropper's own result code and data are handed back to the screen, just as a finished
        // activity returns them.
        shadowOf(screen).receiveResult(open.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the tree depth-first and clicks only the first button whose text equals label,
     * returning whether one was found.
     */
    private static boolean clickButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                child.performClick();
                return true;
            }
            if (child instanceof ViewGroup && clickButton((ViewGroup) child, label)) return true;
        }
        return false;
    }

    private static void selectState(KYCActivity kyc, String state) {
        Spinner spinner = kyc.findViewById(R.id.state_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by their toString text, since the spinner's item type is not
            // assumed.
            if (state.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                // Idling lets the spinner's selection listener run before the form is submitted.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing state fails the test at once instead of submitting the form without one.
        throw new AssertionError("no state " + state);
    }

    /**
     * MediaStore.Images.Media.getBitmap as Android has it (decodes the stream); Robolectric's own
     * shadow hands back a 100x100 placeholder whatever the picture.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaImagesAsOnDevice {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream is closed by try-with-resources even when decoding fails.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The device's phone book: two people, one with a phone and an e-mail address. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each row gives four values in order, so the caller's projection must name four
            // columns: contact id, display name, MIME type and data.
            MatrixCursor cursor = new MatrixCursor(projection);
            String phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            cursor.addRow(new Object[]{1L, "Ravi", phone, "+91 98450 12345"});
            cursor.addRow(new Object[]{1L, "Ravi", email, "ravi@example.com"});
            // The repeated phone row makes the app drop a duplicate number.
            cursor.addRow(new Object[]{1L, "Ravi", phone, "+91 98450 12345"});
            // The spaces around this number are expected to be trimmed in what is sent.
            cursor.addRow(new Object[]{2L, "Meena", phone, " +91 99000 54321 "});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
