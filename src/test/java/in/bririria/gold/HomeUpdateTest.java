/*
 * Checks the update flow on Home. A /latestversion answer with a newer version code makes Home
 * show UpdateDialog. Download fetches the APK into the cache and starts an install intent through
 * the file provider, while the website button opens the update link instead. A download that fails
 * falls back to that link, and an APK already in the cache is installed without fetching.
 * waitForStarted polls because the download ends off the main thread.
 */
package in.bririria.gold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.dialogs.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** J1.4: the update check on Home, UpdateDialog, the in-app download and install, and the website link. */
@RunWith(RobolectricTestRunner.class)
public class HomeUpdateTest {

    /**
     * Read relative to the working directory; this is the same file the default remote config
     * points the download at.
     */
    private static final String APK = "stubs/server/data/download/gold.apk";

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        AppRun.pastFirstRun();
        // Version code 99 is what names the cached file, bririria-gold_99.apk.
        run.server.answer("GET", "/latestversion", "{\"versionCode\": 99, \"version\": \"4.4.0\"}");
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void updateDownloadsTheApkAndInstallsIt() throws Exception {
        HomeActivity home = run.startToHome();
        UpdateDialog dialog = AppRun.waitForDialog(UpdateDialog.class);
        assertEquals("Version 4.4.0", ((TextView) dialog.findViewById(R.id.updateNameTextView)).getText().toString());

        dialog.findViewById(R.id.downloadButton).performClick();
        Intent install = waitForStarted(home);

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The provider path app_update serves the cache's app-update folder checked below.
        assertEquals("content://in.bririria.gold.fileprovider/app_update/bririria-gold_99.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(home.getCacheDir(), "app-update/bririria-gold_99.apk");
        // The cached APK must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get(APK)), Files.readAllBytes(apk.toPath()));
        int progress = ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress();
        // The bar must hold a partial value strictly between 0 and 100.
        assertTrue("progress " + progress, progress > 0 && progress < 100);
        assertFalse(dialog.isShowing());
        // Only one version check is made for the whole flow.
        assertEquals(1, run.server.requests("GET", "/latestversion").size());
    }

    @Test
    public void websiteOpensTheUpdateLink() {
        HomeActivity home = run.startToHome();
        UpdateDialog dialog = AppRun.waitForDialog(UpdateDialog.class);
        dialog.findViewById(R.id.websiteButton).performClick();

        Intent link = Screens.nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(run.server.base() + "/gold?platform=android&cvc=98", link.getDataString());
        assertFalse(dialog.isShowing());
        // Choosing the website must not start a download.
        assertEquals(0, run.server.requests("GET", "/download/gold.apk").size());
    }

    @Test
    public void failedDownloadFallsBackToTheUpdateLink() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("stubs/server/data/v1.0/misc/getRemoteConfig.json")), "UTF-8");
        // Pointing the config at a missing file makes the download fail, which drives the fallback
        // path.
        run.server.answer("GET", "/v1.0/misc/getRemoteConfig", config.replace("/download/gold.apk", "/download/missing.apk"));
        HomeActivity home = run.startToHome();
        UpdateDialog dialog = AppRun.waitForDialog(UpdateDialog.class);
        dialog.findViewById(R.id.downloadButton).performClick();

        Intent link = waitForStarted(home);
        assertEquals(run.server.base() + "/gold?platform=android&cvc=98", link.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void apkDownloadedBeforeInstallsWithoutDownloading() throws Exception {
        // The APK is placed in the cache before Home starts, so the dialog finds it already
        // present.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app-update/bririria-gold_99.apk");
        apk.getParentFile().mkdirs();
        Files.copy(Paths.get(APK), apk.toPath());
        HomeActivity home = run.startToHome();
        AppRun.waitForDialog(UpdateDialog.class).findViewById(R.id.downloadButton).performClick();

        // No polling is needed here, since no download happens and the intent is started straight
        // away.
        Intent install = Screens.nextStarted(home);
        assertEquals("content://in.bririria.gold.fileprovider/app_update/bririria-gold_99.apk", install.getDataString());
        assertEquals(0, run.server.requests("GET", "/download/gold.apk").size());
    }

    /**
     * getNextStartedActivity consumes the intent, so the one-element array keeps the first
     * non-null result from inside the lambda.
     */
    private static Intent waitForStarted(HomeActivity home) {
        Intent[] started = new Intent[1];
        AppRun.waitUntil(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        return started[0];
    }
}
