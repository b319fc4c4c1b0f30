// Stand-in for the Branch SDK's BranchApp (io.branch.referral.BranchApp): the Application base
// class BriririaApplication extends. Local stub, no network.
package io.branch.referral;

import android.app.Application;

public class BranchApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
    }
}
