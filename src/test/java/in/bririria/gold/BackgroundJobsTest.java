/*
 * Starts the app's screenless entry points the way Android would, then checks what they produce:
 * the notification posted, the intent it carries, or the requests run.server recorded. These entry
 * points are the FCM messaging and token services, the alarm and install-referrer broadcasts, the
 * time-changed broadcast that makes the clock resample the server, the server-status check on
 * Home's resume, and the tournament asset download. setUp creates a new AppRun for each test, and
 * tearDown stops it and clears the Branch install referrer. All notifications are read back under
 * id 617. Helpers build push intents from key/value pairs, move the default time zone to a chosen
 * local hour, and follow a tapped notification through Splash and Home to the screen it opens.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.ServerDownActivity;
import in.bririria.gold.activities.SplashActivity;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.ScorecardActivity;
import in.bririria.gold.receivers.AlarmReceiver;
import in.bririria.gold.services.BriririaFirebaseInstanceIdService;
import in.bririria.gold.services.BriririaFirebaseMessagingService;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.LocaleHelper;

import io.branch.referral.InstallListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The parts that run without a screen of their own (INVENTORY §1.7), each started as Android or the
 * app starts it, against the game-server stand-in and the Firebase, Branch and measurement stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private AppRun run;
    private Application app;
    /**
     * The system NotificationManager; its Robolectric shadow lets tests read back posted
     * notifications by id.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        run.stop();
        // The install referrer is held statically, so without clearing it the value from
        // installReferrerReachesBranchAndMeasurement would still be there in later tests.
        InstallListener.clearInstallReferrer();
    }

    // ---- push ----

    @Test
    public void pushShowsANotificationThatOpensTheScreenItsTypeNames() {
        // Type 1 with mtid 11 leads, once tapped, to the mini tournament details screen for
        // tournament 11.
        deliver(push("type", "1", "mtid", "11", "title", "Cricket Classic starts soon", "body", "Tap to join"));
        Notification shown = shadowOf(notifications).getNotification(617);
        assertEquals("Cricket Classic starts soon", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to join", shown.extras.getString(Notification.EXTRA_TEXT));
        // INVENTORY §5.3 item 11: the channel posted to is one the app created, so the notification shows.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));

        Intent details = tapThroughToHome(shown);
        // The string "11" from the push arrives at the details screen as the long extra 11L.
        assertEquals(11L, details.getLongExtra("tournamentId", 0));
    }

    @Test
    public void pushCarriesTheExtraOfItsType() throws Exception {
        // The message carries both otid and mtid, but type 8 passes on only otid, so which extra
        // reaches the tap intent depends on the type.
        deliver(push("type", "8", "otid", "21", "mtid", "11", "title", "t", "body", "b"));
        Intent tap = tapIntent();
        assertEquals(8, tap.getIntExtra("type", 0));
        assertEquals("21", tap.getStringExtra("otid"));
        assertNull(tap.getStringExtra("mtid"));

        deliver(push("type", "5", "url", "https://example.org/news", "title", "t", "body", "b"));
        assertEquals("https://example.org/news", tapIntent().getStringExtra("url"));

        // A message with only a notification part is shown as it is, opening nothing.
        notifications.cancelAll();
        // The cancelAll just before means any notification now under 617 comes from this message.
        deliver(new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra(FirebaseMessagingService.EXTRA_NOTIFICATION_TITLE, "Hello")
                .putExtra(FirebaseMessagingService.EXTRA_NOTIFICATION_BODY, "World"));
        Notification plain = shadowOf(notifications).getNotification(617);
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        // No content intent, so tapping it opens nothing.
        assertNull(plain.contentIntent);
    }

    @Test
    public void pushWithoutATypeIsSkipped() {
        deliver(push("title", "t", "body", "b"));
        // Without a type nothing is posted at all.
        assertNull(shadowOf(notifications).getNotification(617));
    }

    @Test
    public void pushIsHeldBackByTheUsersTopicsAndTheNightHours() {
        // Topic 7 allowed, topics 2 and 5 disallowed, and night notifications off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notificationSettings",
                "{\"version\": 1, \"allowed\": [7], \"disallowed\": [2, 5], \"nightNotificationsAllowed\": false}").commit();
        // atLocalHour changes the JVM's default zone; the finally block restores it so later tests
        // run in the usual zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            atLocalHour(12);
            assertFalse("all its topics are disallowed", shows("[2, 5]"));
            // A message is held back only when every one of its topics is disallowed; one allowed
            // topic (7) is enough for it to show.
            assertTrue("one topic is allowed", shows("[2, 7]"));
            atLocalHour(23);
            assertFalse("night hours", shows("[7]"));
            atLocalHour(8);
            // Both 23 and 8 count as night hours, so with night notifications off even an allowed
            // topic is held back.
            assertFalse("8 o'clock is still night", shows("[7]"));
            // A null argument leaves out the topics extra, and such a message shows even at night.
            assertTrue("a message without topics is not filtered", shows(null));
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("notificationSettings").commit();
            // Without the stored settings, the default permits night notifications, so topic 7
            // shows at 8.
            assertTrue("by default night notifications are allowed", shows("[7]"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void newTokenIsPostedAsTheAndroidToken() {
        run.signedIn();
        // A new-token message is handed to the messaging service; the service posts the token to
        // the user's androidToken endpoint.
        Robolectric.buildService(BriririaFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "fcm-token-2"))
                .create().startCommand(0, 1);
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/androidToken").size() == 1);
        JsonObject posted = JsonParser.parseString(run.server.requests("POST", "/v1.0/user/me/androidToken").get(0).body).getAsJsonObject();
        assertEquals("fcm-token-2", posted.get("token").getAsString());
        // tokenId is the instance id reported by FirebaseInstanceId.
        assertEquals(FirebaseInstanceId.getInstance().getId(), posted.get("tokenId").getAsString());

        // A token refresh on the instance-id service posts again, this time with the instance's
        // current token, as the second recorded POST.
        Robolectric.buildService(BriririaFirebaseInstanceIdService.class,
                new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
        AppRun.waitUntil(() -> run.server.requests("POST", "/v1.0/user/me/androidToken").size() == 2);
        posted = JsonParser.parseString(run.server.requests("POST", "/v1.0/user/me/androidToken").get(1).body).getAsJsonObject();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), posted.get("token").getAsString());
        assertEquals(FirebaseInstanceId.getInstance().getId(), posted.get("tokenId").getAsString());
    }

    // ---- start reminder, install referrer ----

    @Test
    public void startReminderOpensTheAppOnThatTournament() {
        // As MiniTournamentDetailsActivity.scheduleNotification sets the alarm up.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("mtid", "12"));
        // Runs the queued broadcast on the main looper before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(617);
        assertEquals("Tournament you registered for is about to start", shown.extras.getString(Notification.EXTRA_TITLE));

        Intent details = tapThroughToHome(shown);
        // The mtid "12" from the alarm reaches the details screen as 12L.
        assertEquals(12L, details.getLongExtra("tournamentId", 0));
    }

    @Test
    public void installReferrerReachesBranchAndMeasurement() {
        String referrer = "utm_source=partner&utm_medium=banner&utm_campaign=diwali";
        // One referrer broadcast reaches both Branch's listener and the measurement receiver with
        // the same string.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(referrer, InstallListener.getInstallReferrer());
        assertEquals(referrer, AppMeasurementInstallReferrerReceiver.getLastReferrer());
    }

    // ---- clock ----

    @Test
    public void clockTakesTheServersSkewAndTheLobbyFollowsIt() throws Exception {
        // The saved remote config points the clock at /timestamp; rewriting it to /clock lets the
        // test choose the server's time.
        String config = new String(Files.readAllBytes(Paths.get("stubs/server/data/v1.0/misc/getRemoteConfig.json")));
        run.server.answer("GET", "/v1.0/misc/getRemoteConfig", config.replace("{{base}}/timestamp", "{{base}}/clock"));
        // The server fills these placeholders; {{now}} answers with its current time, so the skew
        // starts near zero.
        run.server.answer("GET", "/clock", "{{now}}");
        HomeActivity home = run.startToHome();
        // The lobby is the fragment in Home's homeFrameFragment container.
        Fragment lobby = home.getSupportFragmentManager().findFragmentById(R.id.homeFrameFragment);
        RecyclerView list = lobby.getView().findViewById(R.id.tournamentsRecyclerView);
        // banners, the pinned row (Cricket Classic, ends in 65 min), then the two others
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 4);
        // Lets startup work finish before the clock is moved, so the sample count taken below
        // starts from a still point.
        run.settle();
        try {
            // The server now answers 7200000 ms (two hours) ahead of real time.
            run.server.answer("GET", "/clock", "{{now+7200000}}");
            int asked = run.server.requests("GET", "/clock").size();
            // A time-changed broadcast makes the clock sample the server again.
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            AppRun.waitUntil(() -> Math.abs(skew() - 7200000) < 5000);
            // One resample asks /clock exactly five times.
            assertEquals("five samples", asked + 5, run.server.requests("GET", "/clock").size());
            // two hours on, Cricket Classic has ended and leaves the pinned row for the list
            AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 5);
        } finally {
            // Moves the server clock back and waits for the skew to fall under 5 s, so the shifted
            // clock does not carry into later tests.
            run.server.answer("GET", "/clock", "{{now}}");
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            AppRun.waitUntil(() -> Math.abs(skew()) < 5000);
        }
    }

    // ---- server status on resume ----

    @Test
    public void unavailableServerOnResumeSendsToServerDown() {
        ActivityController<HomeActivity> home = homeController();
        home.pause();
        // The server reports itself unavailable for the check made on the next resume.
        run.server.answer("GET", "/serverstatus",
                "{\"serverAvailable\": false, \"minSupportedAndroidVersion\": 90, \"serverNotAvailableMessage\": \"Back at six\"}");
        // Read before the resume; the assertion below expects exactly one more exit.
        int exits = AppRun.exits;
        home.resume();
        // Finds the intent Home started whose purpose extra is server_check.
        Intent relaunch = Screens.started(home.get(), i -> "server_check".equals(i.getStringExtra("purpose")));
        // The default true means a missing status extra would fail the assertion.
        assertFalse(relaunch.getBooleanExtra("status", true));
        assertEquals(exits + 1, AppRun.exits);

        // Launching Splash with that intent makes Splash start ServerDownActivity, which shows the
        // server's message.
        SplashActivity splash = AppRun.launch(SplashActivity.class, relaunch);
        ServerDownActivity down = AppRun.launch(ServerDownActivity.class,
                Screens.started(splash, Screens.component(ServerDownActivity.class)));
        assertEquals("Back at six", ((TextView) down.findViewById(R.id.footerTextView)).getText().toString());
    }

    @Test
    public void unsupportedVersionOnResumeAsksForAnUpdate() {
        ActivityController<HomeActivity> home = homeController();
        int exits = AppRun.exits;
        // available and this version supported: nothing happens
        int asked = run.server.requests("GET", "/serverstatus").size();
        home.pause().resume();
        AppRun.waitUntil(() -> run.server.requests("GET", "/serverstatus").size() > asked);
        // Settling before the check lets any late reaction to the status show up as an exit.
        run.settle();
        assertEquals(exits, AppRun.exits);

        // A minimum of 99 is above this build's version code of 98, so the check must reject it.
        run.server.answer("GET", "/serverstatus", "{\"serverAvailable\": true, \"minSupportedAndroidVersion\": 99,"
                + " \"androidVersionUnsupportedMessage\": \"Version {currentVersionCode} is too old\"}");
        home.pause().resume();
        Intent relaunch = Screens.started(home.get(), i -> "server_check".equals(i.getStringExtra("purpose")));
        assertFalse(relaunch.getBooleanExtra("status", true));
        // {currentVersionCode} in the server's message is replaced with the running version, 98.
        assertEquals("Version 98 is too old", relaunch.getStringExtra("message"));
        assertEquals(exits + 1, AppRun.exits);
    }

    // ---- asset download ----

    @Test
    public void assetsAreTriedThreeTimesThenKeptOnceDownloaded() throws Exception {
        run.startToHome();
        String zip = "/assets/13.zip";
        // A successful download is kept under the app's files directory in tournament-assets.
        File kept = new File(app.getFilesDir(), "tournament-assets/13.zip");

        // The zip path is not answered yet, so each download try fails until the error toast
        // appears.
        ScorecardActivity failing = AppRun.launch(ScorecardActivity.class, scorecardIntent());
        AppRun.waitUntil(() -> failing.getString(R.string.error_occurred_downloading).equals(ShadowToast.getTextOfLatestToast()));
        // each try asks twice: once for the length, once for the body
        assertEquals(6, run.server.requests("GET", zip).size());
        // A failed download leaves no file behind.
        assertFalse(kept.exists());

        // From now on the zip path answers with this body.
        run.server.answer("GET", zip, "zip-bytes-of-13");
        // the scorecard that follows the download (answered at once, so asked once)
        run.server.answer("GET", "/v1.0/mini-tournament/en/13/users/me/scorecard", "{\"success\": false, \"error\": \"later\"}");
        AppRun.launch(ScorecardActivity.class, scorecardIntent());
        // The scorecard is asked for only after the download, so one scorecard request means the
        // zip was fetched and stored.
        AppRun.waitUntil(() -> scorecardAsks() == 1);
        assertEquals("zip-bytes-of-13", new String(Files.readAllBytes(kept.toPath())));
        // Zip requests so far; the next launch must not add to them.
        int fetched = run.server.requests("GET", zip).size();

        AppRun.launch(ScorecardActivity.class, scorecardIntent());
        AppRun.waitUntil(() -> scorecardAsks() == 2);
        assertEquals("kept file is used", fetched, run.server.requests("GET", zip).size());
    }

    // ---- helpers ----

    private Intent push(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        // Arguments are taken as key/value pairs: even index is the key, odd index the value. An
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        return intent;
    }

    /** Hands the message to the app's messaging service as FCM does. */
    private void deliver(Intent message) {
        // create then startCommand hands the intent to the service much as the platform delivers
        // an FCM message.
        Robolectric.buildService(BriririaFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private boolean shows(String topics) {
        // Clears earlier notifications so the result reflects only this type-2 message.
        notifications.cancelAll();
        Intent message = push("type", "2", "title", "Wallet", "body", "Coins added");
        // A null argument leaves the extra out entirely, which is the no-topics case.
        if (topics != null) message.putExtra("topics", topics);
        deliver(message);
        return shadowOf(notifications).getNotification(617) != null;
    }

    private static void atLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The shift is folded into -11..12 hours. For example, for hour 8 with UTC at 20:
        // (8-20)%24 = -12, +24 = 12, %24 = 12, which stays +12. For hour 23 with UTC at 3: the
        // result is 20, which is above 12 and becomes -4, and 3-4 gives 23 of the previous day.
        int shift = ((hour - utcHour) % 24 + 24) % 24;
        if (shift > 12) shift -= 24;
        TimeZone.setDefault(new SimpleTimeZone(shift * 3600000, "Test" + shift));
    }

    private Intent tapIntent() {
        Notification shown = shadowOf(notifications).getNotification(617);
        // The intent saved in the notification's PendingIntent, read without sending it.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    /** Taps the notification: the app opens on its launcher screen and goes on to Home, which opens the named screen. */
    private Intent tapThroughToHome(Notification shown) {
        // With a signed-in account and English stored, Splash goes straight on to Home instead of
        // stopping at sign-in or language choice.
        run.signedIn();
        LocaleHelper.persist(app, "en");
        try {
            // PendingIntent.send throws a checked exception; it is rethrown as an AssertionError
            // so the test fails with it.
            shown.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // Follows Splash to Home; Home then starts the screen the notification names, which
        // Screens.started looks up.
        HomeActivity home = (HomeActivity) AppRun.follow(AppRun.launch(SplashActivity.class, tap));
        return Screens.started(home, Screens.component(MiniTournamentDetailsActivity.class));
    }

    private static long skew() {
        // Positive when the app's clock runs ahead of the system clock.
        return BriririaClock.getCurrentTimestamp() - System.currentTimeMillis();
    }

    /** The app started from its launcher to Home, kept so that Home can be paused and resumed. */
    private ActivityController<HomeActivity> homeController() {
        run.signedIn();
        LocaleHelper.persist(app, "en");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("in.bririria.gold");
        SplashActivity splash = AppRun.launch(SplashActivity.class, launch);
        // setup takes Home through create, start and resume with the intent Splash started; the
        // controller is kept so tests can pause and resume it.
        return Robolectric.buildActivity(HomeActivity.class, Screens.started(splash, Screens.component(HomeActivity.class))).setup();
    }

    /** As the leaderboard's own row opens the scorecard of an ended mini tournament. */
    private Intent scorecardIntent() {
        // The assets URL points at the server's /assets/13.zip, which the tests answer or leave
        // unanswered.
        return new Intent(app, ScorecardActivity.class)
                .putExtra("tournamentType", "mini-tournament")
                .putExtra("tournamentId", 13L)
                .putExtra("tournamentAssetsUrl", run.server.base() + "/assets/13.zip");
    }

    private int scorecardAsks() {
        return run.server.requests("GET", "/v1.0/mini-tournament/en/13/users/me/scorecard").size();
    }
}
