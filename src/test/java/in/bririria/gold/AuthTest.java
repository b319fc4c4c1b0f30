/*
 * Tests the app's authenticated-request path and its API-URL bootstrap against the recording
 * server that AppRun holds. Each test gets a new AppRun in setUp, which is stopped in tearDown.
 * The get and fetch helpers start asynchronous work, store its outcome in a one-element array, and
 * poll with AppRun.waitUntil until the outcome arrives. Assertions then read what the server
 * recorded: how many login POSTs it got, the Authorization header sent on each path, and the order
 * in which the bootstrap paths were asked.
 */
package in.bririria.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import gameserver.GameServerStandIn.Recorded;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.BriririaApiUrlFetcher;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules start-up rests on: BriririaAuthenticatedRequest (through BriririaAuth.makeRequest) and
 * BriririaApiUrlFetcher's tries and fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * A new run for each test; its server records every request the app sends, and most assertions
     * count those records.
     */
    private AppRun run;
    private BriririaApplication application;

    @Before
    public void setUp() throws Exception {
        // signInIsRequiredWhenSilentSignInFails expects this run's server to have recorded nothing
        // before its own call.
        run = new AppRun();
        // The cast holds because the Robolectric application is the app's own BriririaApplication,
        // whose briririaAuth field get uses.
        application = (BriririaApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no run outlives its test.
        run.stop();
    }

    /** One GET through the app's BriririaAuth, as the screens make it; waits for its outcome. */
    private BriririaAuthenticatedResponse get(String path) {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the response back.
        BriririaAuthenticatedResponse[] outcome = new BriririaAuthenticatedResponse[1];
        // The URL is built from whatever ApiEndpoints.BASE_URL holds at the time of the call, so a
        // test that changes it also changes where this request goes.
        application.briririaAuth.makeRequest(application, 2, ApiEndpoints.BASE_URL + path, null)
                .setOnCompleteListener(response -> outcome[0] = response)
                .start();
        // The request completes asynchronously; returning before the listener fires would return
        // null.
        AppRun.waitUntil(() -> outcome[0] != null);
        return outcome[0];
    }

    private int logins() {
        // Each POST to the login path is one fresh token fetch, so this count is the number of
        // times the app logged in.
        return run.server.requests("POST", "/v1.0/auth/login").size();
    }

    @Test
    public void tokenIsReusedWhileValid() {
        // Without this, the request stops at ERROR_GOOGLE_SIGN_IN_REQUIRED, as
        // signInIsRequiredWhenSilentSignInFails shows.
        run.signedIn();
        BriririaAuthenticatedResponse user = get("/v1.0/user/me");
        BriririaAuthenticatedResponse config = get("/v1.0/misc/getRemoteConfig");

        assertEquals(BriririaAuthenticatedResponse.SUCCESS, user.errorCode);
        assertTrue(user.response.contains("\"username\": \"asha\""));
        assertEquals(BriririaAuthenticatedResponse.SUCCESS, config.errorCode);
        // Two calls but one login: the token from the first call is reused by the second.
        assertEquals(1, logins());
        String bearer = run.server.requests("GET", "/v1.0/user/me").get(0).authorization;
        assertTrue(bearer.startsWith("Bearer access-"));
        // Both calls carry the identical bearer header, which shows the same token was reused.
        assertEquals(bearer, run.server.requests("GET", "/v1.0/misc/getRemoteConfig").get(0).authorization);
    }

    @Test
    public void aFailedCallLogsInOnceAndRetriesOnce() {
        run.signedIn();
        get("/v1.0/user/me");
        // The server does not know this path, so the call fails after a token already exists.
        BriririaAuthenticatedResponse missing = get("/v1.0/no-such-thing");

        assertEquals(BriririaAuthenticatedResponse.ERROR_ENDPOINT, missing.errorCode);
        // The first login comes from the earlier user call; the second is forced by the failure.
        assertEquals(2, logins());
        List<Recorded> tries = run.server.requests("GET", "/v1.0/no-such-thing");
        // Exactly one retry: a failed retry does not lead to a third try.
        assertEquals(2, tries.size());
        assertEquals(run.server.requests("GET", "/v1.0/user/me").get(0).authorization, tries.get(0).authorization);
        // The first try reuses the token from the user call, and the retry carries a newly issued
        // one.
        assertNotEquals(tries.get(0).authorization, tries.get(1).authorization);
    }

    @Test
    public void signInIsRequiredWhenSilentSignInFails() {
        BriririaAuthenticatedResponse user = get("/v1.0/user/me");

        assertEquals(BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED, user.errorCode);
        // Nothing reaches the server: no login and no call.
        assertTrue(run.server.requests().isEmpty());
    }

    @Test
    public void aRefusedLoginFailsWithoutTheCall() {
        run.signedIn();
        // The login fails, so the app stops after that single login and never sends the call
        // itself.
        run.server.setLoginRefused(true);
        BriririaAuthenticatedResponse user = get("/v1.0/user/me");

        assertEquals(BriririaAuthenticatedResponse.ERROR_BRIRIRIA_LOGIN_FAILED, user.errorCode);
        assertEquals(1, logins());
        assertTrue(run.server.requests("GET", "/v1.0/user/me").isEmpty());
    }

    // ---- BriririaApiUrlFetcher ----

    private static final String GCP_DOWN = "/gcp-down";   // 404
    private static final String AWS_DOWN = "/aws-down";   // 200, success false

    /** Runs the fetcher; returns "complete <BASE_URL>" or "error <code>". */
    private String fetch() {
        String[] outcome = new String[1];
        new BriririaApiUrlFetcher(application).setOnCompleteListener(new BriririaApiUrlFetcher.OnCompleteListener() {
            @Override
            public void onComplete(BriririaApiUrlFetcher.ApiUrlResponse response) {
                // On success the outcome records the BASE_URL the fetcher received, so it can be
                // compared with the server's own base.
                outcome[0] = "complete " + response.data.BASE_URL;
            }

            @Override
            public void onError(int code) {
                outcome[0] = "error " + code;
            }
        }).fetchApiUrls();
        AppRun.waitUntil(() -> outcome[0] != null);
        return outcome[0];
    }

    /** The URL bootstrap paths the stand-in got, in order. */
    private List<String> tries() {
        List<String> paths = new ArrayList<>();
        // Keeps only the four bootstrap paths, in recorded order, so login and other traffic drop
        // out; the record builds up across fetches within one test.
        for (Recorded r : run.server.requests()) {
            if (List.of(GCP_DOWN, AWS_DOWN, "/apiUrl", "/url.json").contains(r.path)) paths.add(r.path);
        }
        return paths;
    }

    @Test
    public void urlFetcherStopsAtTheFirstSuccess() {
        String base = run.server.base();
        assertEquals("complete " + base, fetch());
        // Only /apiUrl was asked: the first answer that succeeds ends the fetch.
        assertEquals(List.of("/apiUrl"), tries());

        // GCP now answers 404, so the fetch goes on to /url.json and succeeds there; /apiUrl stays
        // in the list from the first fetch.
        ApiEndpoints.GCP_API_URL = base + GCP_DOWN;
        assertEquals("complete " + base, fetch());
        assertEquals(List.of("/apiUrl", GCP_DOWN, "/url.json"), tries());
    }

    @Test
    public void urlFetcherSkipsAnEmptyUrl() {
        run.server.answer("GET", AWS_DOWN, "{\"success\":false}");
        ApiEndpoints.GCP_API_URL = "";
        ApiEndpoints.AWS_API_URL = run.server.base() + AWS_DOWN;
        // With GCP empty, each of the two rounds skips it and asks only AWS, so AWS_DOWN appears
        // twice and the error reports 200.
        assertEquals("error 200", fetch());
        assertEquals(List.of(AWS_DOWN, AWS_DOWN), tries());

        ApiEndpoints.AWS_API_URL = "";
        // With both URLs empty, nothing is requested (the list is unchanged) and the error code is
        // -1.
        assertEquals("error -1", fetch());
        assertEquals(List.of(AWS_DOWN, AWS_DOWN), tries());
    }

    @Test
    public void urlFetcherTriesGcpAwsGcpAwsThenStartupGoesOnWithTheUrlsItHad() {
        run.server.answer("GET", AWS_DOWN, "{\"success\":false}");
        ApiEndpoints.GCP_API_URL = run.server.base() + GCP_DOWN;
        ApiEndpoints.AWS_API_URL = run.server.base() + AWS_DOWN;
        // The URLs are captured before startup to show that a fetch that fails on every try leaves
        // them untouched.
        String baseUrl = ApiEndpoints.BASE_URL;
        String gameplay = ApiEndpoints.BASE_GAMEPLAY_WS_URL;
        String realtime = ApiEndpoints.BASE_REALTIME_WS_URL;

        run.startToHome();

        // Two rounds of GCP then AWS, with no further tries.
        assertEquals(List.of(GCP_DOWN, AWS_DOWN, GCP_DOWN, AWS_DOWN), tries());
        assertEquals(baseUrl, ApiEndpoints.BASE_URL);
        assertEquals(gameplay, ApiEndpoints.BASE_GAMEPLAY_WS_URL);
        assertEquals(realtime, ApiEndpoints.BASE_REALTIME_WS_URL);
        // Startup still reaches the user call once, using the BASE_URL it already had.
        assertEquals(1, run.server.requests("GET", "/v1.0/user/me").size());
    }
}
