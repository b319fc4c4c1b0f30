package in.bririria.gold;

import com.android.volley.VolleyLog;
import com.google.firebase.FirebaseApp;

import in.bririria.gold.data.models.misc.RemoteConfig;
import in.bririria.gold.data.models.user.UserDetails;
import in.bririria.gold.data.models.wallet.ListCouponResponse;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.auth.BriririaAuth;

import io.branch.referral.Branch;
import io.branch.referral.BranchApp;

/**
 * Holds app-wide state that activities read by casting getApplicationContext(). userDetails is not
 * set here, so it starts null, and activities restart the app when they find it null.
 */
public class BriririaApplication extends BranchApp {
	public BriririaAuth briririaAuth;
	public UserDetails userDetails;
	public RemoteConfig remoteConfig;
	public ListCouponResponse availableCoupons;

	@Override
	public void onCreate() {
		super.onCreate();
		BriririaClock.initialize(this);
		briririaAuth = BriririaAuth.getInstance();
		// Created at startup so activities can read remoteConfig fields without a null check on
		// remoteConfig itself.
		remoteConfig = new RemoteConfig();
		VolleyLog.DEBUG = false;

		FirebaseApp.initializeApp(this);

		Branch.enableLogging();

		// Automatic Branch.io Session Initilization
		Branch.getAutoInstance(this);
	}

}
