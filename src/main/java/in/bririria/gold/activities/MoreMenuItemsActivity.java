package in.bririria.gold.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.BriririaToolbar;

public class MoreMenuItemsActivity extends AppCompatActivity implements View.OnClickListener {
	TextView appVersionTextView;
	BorderedLayout menuItemHowToPlay, menuItemTNC, menuItemPrivacyPolicy, menuItemCheckUpdate, menuItemresponsibleGaming;
	BriririaToolbar briririaToolbar;
	BriririaApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_menu_items);
		application = (BriririaApplication) getApplicationContext();
		if (application.userDetails == null) {
			Functions.restartApp(this);
		}
		briririaToolbar = findViewById(R.id.ztoolbar);
		briririaToolbar.setZInnerToolbar(getResources().getString(R.string.more_title))
				.setBackButton(new BriririaToolbar.BackButtonCallback() {
					@Override
					public void onBackButtonClick() {
						MoreMenuItemsActivity.this.finish();
					}
				});
		appVersionTextView = findViewById(R.id.appVersionTextView);
		// The leading newline puts the version text on its own line inside the more_app_version
		// format.
		String appVersionText = "\n4.3.10";
		appVersionText = String.format(getResources().getString(R.string.more_app_version), appVersionText);
		appVersionTextView.setText(appVersionText);

		menuItemHowToPlay = findViewById(R.id.item_how_to_play);
		menuItemTNC = findViewById(R.id.item_tnc);
		menuItemPrivacyPolicy = findViewById(R.id.item_privacy_policy);
		menuItemCheckUpdate = findViewById(R.id.item_check_for_updates);
		menuItemresponsibleGaming=findViewById(R.id.item_responsible_gaming);
		menuItemHowToPlay.setOnClickListener(this);
		menuItemTNC.setOnClickListener(this);
		menuItemPrivacyPolicy.setOnClickListener(this);
		menuItemCheckUpdate.setOnClickListener(this);
		menuItemresponsibleGaming.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.item_how_to_play) {
			// Links come from remoteConfig and may be missing. Uri.parse throws on null, and
			// startActivity throws when no app handles the link. Either way the exception is
			// swallowed and the tap does nothing.
			String faqsLink = application.remoteConfig.faqs;
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(faqsLink));
				startActivity(i);
			} catch (Exception e) {
				// link could not be opened; ignore
			}
		} else if (view.getId() == R.id.item_tnc) {
			// Same pattern as the FAQ link: any failure to open is ignored.
			String tncLink = application.remoteConfig.tnc;
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(tncLink));
				startActivity(i);
			} catch (Exception e) {
				// link could not be opened; ignore
			}
		} else if (view.getId() == R.id.item_privacy_policy) {
			String pvtPolicyLink = application.remoteConfig.privacy;
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(pvtPolicyLink));
				startActivity(i);
			} catch (Exception e) {
				// link could not be opened; ignore
			}
		} else if (view.getId() == R.id.item_check_for_updates) {
			// Unlike the other items, this one hands the application to Functions so the update
			// can use app-wide state.
			Functions.updateApkUsingLink(this, application);
		} else if (view.getId()==R.id.item_responsible_gaming){
			String responsibleGamingLink = application.remoteConfig.responsibleGaming;
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(responsibleGamingLink));
				startActivity(i);
			} catch (Exception e) {
				// link could not be opened; ignore
			}
		}

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the context so resource strings follow the user's chosen language.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
}
