package in.bririria.gold;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import in.bririria.gold.activities.HomeActivity;
import in.bririria.gold.activities.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.server.stop();
    }

    @Test
    public void splashBuildsFromItsLayout() {
        SplashActivity splash = AppRun.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        CheckBox age = splash.findViewById(R.id.ageCheckBox);
        assertTrue(age.isChecked());
        assertNotNull(splash.findViewById(R.id.tncTextView));
        assertNotNull(splash.findViewById(R.id.privacyTextView));
        assertNotNull(splash.findViewById(R.id.googleSignInButton));
        assertNotNull(splash.findViewById(R.id.signInOptions));
    }

    @Test
    public void liveSessionOpensHome() {
        HomeActivity home = run.startToHome();
        assertNotNull(home.findViewById(R.id.homeFrameFragment));
    }
}
