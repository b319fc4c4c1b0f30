package in.bririria.gold.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

import io.branch.referral.InstallListener;

public class InstallReferrerReceiver extends BroadcastReceiver {
    // Forwards the install referrer broadcast to Branch and then to the measurement receiver.
	@Override
    public void onReceive(Context context, Intent intent) {
		// Each listener gets the same context and intent through a direct call, one after the
		// other.
		new InstallListener().onReceive(context, intent);
        new AppMeasurementInstallReferrerReceiver().onReceive(context, intent);
    }
}
