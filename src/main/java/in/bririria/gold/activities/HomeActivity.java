/*
 * Runs the signed-in home screen: a right-side drawer menu, a bottom tab bar that switches between
 * two tournament lobby fragments, and a chain of prompts. onCreate starts background calls that
 * register the push token, report install attribution, refresh the security provider and load
 * tournament lists into shared Globals fields. Each onResume takes one path: a what's-new screen,
 * a timed tab-bar tutorial, or updateAppOrWelcomeUser, which shows updated terms, an in-app update
 * offer, or welcome, insurance and coupon dialogs. The pendingRequest, checkingForUpdate and
 * callOutUnderProgress flags stop requests and animations from overlapping, and most authenticated
 * callbacks restart the app when Google sign-in is required.
 */
package in.bririria.gold.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.questionFactory.QuestionFactoryActivity;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.MyTournamentsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.OverallLeaderBoardActivity;
import in.bririria.gold.activities.user.UserProfileActivity;
import in.bririria.gold.activities.user.UserReferralActivity;
import in.bririria.gold.activities.wallet.UserCoinsActivity;
import in.bririria.gold.adapters.DrawerMenuAdapter;
import in.bririria.gold.data.models.misc.BaseResponse;
import in.bririria.gold.data.models.misc.DrawerMenuItem;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentLobbyResponse;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentMin;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournamentLobbyResponse;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournamentMin;
import in.bririria.gold.data.models.user.SetAndroidTokenRequest;
import in.bririria.gold.data.models.user.SetAttributionRequest;
import in.bririria.gold.data.models.user.UserDetails;
import in.bririria.gold.data.models.wallet.Coupon;
import in.bririria.gold.data.models.wallet.InsurancePurchaseResponse;
import in.bririria.gold.data.models.wallet.InsuranceResponse;
import in.bririria.gold.data.models.wallet.ListCouponResponse;
import in.bririria.gold.dialogs.BuyInsuranceDialog;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.dialogs.OfferDialog;
import in.bririria.gold.dialogs.UpdateDialog;
import in.bririria.gold.dialogs.WelcomeDialog;
import in.bririria.gold.fragments.MiniTournamentLobbyFragment;
import in.bririria.gold.fragments.OnTournamentLobbyFragment;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.FirebaseUtils;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.LocaleHelper;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;
import in.bririria.gold.util.customviews.BottomNavigationView;
import in.bririria.gold.util.customviews.SpecialAnnouncementView;

import io.branch.referral.Branch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

	private final static String TAG = HomeActivity.class.getSimpleName();
	/**
	 * Request code passed to the Play services error dialog; onActivityResult matches it to
	 * schedule a provider-install retry.
	 */
	private final static int ERROR_DIALOG_REQUEST_CODE = 1;
	/**
	 * Request code for the storage permission prompt; onRequestPermissionsResult ignores results
	 * that carry any other code.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 89;

	DrawerLayout drawer;
	ListView navigationListView;
	BriririaApplication application;
	BottomNavigationView bottomNavigationView;
	MiniTournamentLobbyFragment miniTournamentLobbyFragment;
	OnTournamentLobbyFragment onTournamentLobbyFragment;
	RelativeLayout bottomTabInfoLayout;
	SpecialAnnouncementView specialAnnouncementView;

	RelativeLayout callOut1;
	TextView callOut2;

	CustomDialog customDialog;
	UpdateDialog updateDialog;
	/**
	 * Shared by updateCurrentWallet, getCoupons and getInsurancePacks. While one of them is in
	 * flight, the others return at once without queuing, and each callback clears the flag
	 * whatever the outcome.
	 */
	private boolean pendingRequest = false;
	/**
	 * True while the Volley update check is running, so repeated resumes do not start a second
	 * check; both the success and the error listener reset it.
	 */
	private boolean checkingForUpdate = false;
	/**
	 * Countdown that throttles welcomeNewUser; that method describes the cycle. The update-offer
	 * paths set it to 5 so the welcome chain waits after an update prompt.
	 */
	private int welcomeDialogCount = 0;
	/**
	 * Counts tab-bar tutorials completed in this activity instance; the second completion stores
	 * showTabInfo=false so the tutorial is not started again.
	 */
	private int tabInfoCount = 0;
	/**
	 * Held for the whole tutorial sequence. While it is true, showHideBottomNavigation and
	 * searchActiveLiveTournament do nothing, and onResume does not start another tutorial.
	 */
	private boolean callOutUnderProgress = false;
	/**
	 * Cleared when an incoming intent already reports the terms as accepted, so
	 * updateAppOrWelcomeUser does not show the terms screen on top of that acceptance.
	 */
	private boolean showTncView = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		application = (BriririaApplication) getApplicationContext();
		// Without loaded user details nothing on this screen can be built, so the app is restarted
		// through Functions.restartApp.
		if(application.userDetails == null) {
			Functions.restartApp(HomeActivity.this);
		}

		navigationListView = findViewById(R.id.navigationListView);
		// The list is final so the click listener can map a clicked row back to its title. Routing
		// in selectItem goes by title text, not position, so removing a row for new users does not
		// shift any destination.
		final ArrayList<DrawerMenuItem> list = populateMenuItems();
		final DrawerMenuAdapter adapter = new DrawerMenuAdapter(this,R.layout.item_navigation_drawer, list);
		navigationListView.setAdapter(adapter);
		navigationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectItem(list.get(position).getTitle());
			}
		});

		drawer = findViewById(R.id.drawer_layout);

		findViewById(R.id.menuImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showTncView locks the drawer closed; resetting the lock mode here lets the menu
				// button open the drawer again. The drawer sits on the right edge.
				drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
				if(drawer.isDrawerOpen(Gravity.RIGHT)) drawer.closeDrawer(Gravity.RIGHT);
				else drawer.openDrawer(Gravity.RIGHT);
			}
		});

		findViewById(R.id.walletImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeActivity.this, UserCoinsActivity.class));
			}
		});



		// The mini lobby fragment is created up front and shown first. Its listener forwards show
		// and hide requests for the tab bar to this activity.
		miniTournamentLobbyFragment = new MiniTournamentLobbyFragment();
		miniTournamentLobbyFragment.setBottomNavigationListener(new MiniTournamentLobbyFragment.BottomNavigationListener() {
			@Override
			public void showHideBottomNavigation(boolean bValue) {
				HomeActivity.this.showHideBottomNavigation(bValue);
			}

		});

		loadFragment(miniTournamentLobbyFragment);

		bottomNavigationView = findViewById(R.id.bottomNavigationView);
		bottomNavigationView.setCallback(new BottomNavigationView.BottomNavCallback() {
			@Override
			public void selectedTabIndex(int index) {
				// Index 0 shows the mini lobby, and any other index shows the on lobby. Each
				// fragment is created on first use and the same instance is swapped back in on
				// later switches.
				if(index == 0){
					if(miniTournamentLobbyFragment == null) {
						miniTournamentLobbyFragment = new MiniTournamentLobbyFragment();
						miniTournamentLobbyFragment.setBottomNavigationListener(new MiniTournamentLobbyFragment.BottomNavigationListener() {
							@Override
							public void showHideBottomNavigation(boolean bValue) {
								HomeActivity.this.showHideBottomNavigation(bValue);
							}

						});

					}
					loadFragment(miniTournamentLobbyFragment);
				}else{
					// Opening the second tab hides the highlight view that
					// searchActiveLiveTournament animates on this tab bar.
					bottomNavigationView.hideHighlightView();
					if(onTournamentLobbyFragment == null) {
						onTournamentLobbyFragment = new OnTournamentLobbyFragment();
						onTournamentLobbyFragment.setBottomNavigationListener(new OnTournamentLobbyFragment.BottomNavigationListener() {
							@Override
							public void showHideBottomNavigation(boolean bValue) {
								HomeActivity.this.showHideBottomNavigation(bValue);
							}

						});
					}
					loadFragment(onTournamentLobbyFragment);
				}
			}
		});
		bottomTabInfoLayout = findViewById(R.id.tab_info_layout);
		callOut1 = findViewById(R.id.callout_1);
		callOut2 = findViewById(R.id.callout_2);
		specialAnnouncementView = findViewById(R.id.specialAnnouncementView);

		FirebaseUtils.addUser(String.valueOf(application.userDetails.getUid()));

		// A launch intent can carry a deep-link type; handling it here opens the target screen on
		// top of the home screen.
		handleIntent(getIntent());

		// All of these calls run asynchronously and their callbacks can arrive in any order. For
		// that reason the lobby loaders check that the fragment and its adapter exist before
		// notifying them.
		setFCMToken();
		setAttribution();
		updateSecurityProvider();
		getMyMiniTournaments();
		getMyOnTournaments();
		getOnTournaments();

	}

	/**
	 * Swaps the single fragment container. commitAllowingStateLoss lets the swap go through even
	 * after the activity state has been saved, where commit would throw; the cost is that the
	 * change is lost if that saved state is restored.
	 */
	private void loadFragment(Fragment fragment){
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.homeFrameFragment, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Builds the drawer rows in display order. Row 0 has no icon or title and selectItem matches
	 * nothing for it, so tapping it only closes the drawer.
	 */
	private ArrayList<DrawerMenuItem> populateMenuItems() {
		ArrayList<DrawerMenuItem> tempList = new ArrayList<>();

		tempList.add(0, new DrawerMenuItem(0, ""));
		tempList.add(1, new DrawerMenuItem(R.drawable.ic_menu_1, getResources().getString(R.string.menu_1)));
		tempList.add(2, new DrawerMenuItem(R.drawable.ic_menu_2, getResources().getString(R.string.menu_2)));
		tempList.add(3, new DrawerMenuItem(R.drawable.ic_menu_3, getResources().getString(R.string.menu_3)));
		tempList.add(4, new DrawerMenuItem(R.drawable.ic_menu_11, getResources().getString(R.string.menu_11)));
		tempList.add(5, new DrawerMenuItem(R.drawable.ic_menu_4, getResources().getString(R.string.menu_4)));
		tempList.add(6, new DrawerMenuItem(R.drawable.ic_menu_5, getResources().getString(R.string.menu_5)));
		tempList.add(7, new DrawerMenuItem(R.drawable.ic_menu_7, getResources().getString(R.string.menu_7)));
		tempList.add(8, new DrawerMenuItem(R.drawable.ic_menu_9, getResources().getString(R.string.menu_8)));
		tempList.add(9, new DrawerMenuItem(R.drawable.ic_menu_8, getResources().getString(R.string.menu_9)));
		tempList.add(10, new DrawerMenuItem(R.drawable.ic_menu_10, getResources().getString(R.string.menu_10)));
		tempList.add(11, new DrawerMenuItem(R.drawable.ic_menu_13, getResources().getString(R.string.menu_13)));

		// For new users, position 5 is removed. That is the menu_4 row, which selectItem routes to
		// QuestionFactoryActivity, and every later row shifts up one place.
		if(application.userDetails.isNewUser())
			tempList.remove(5);

		return tempList;
	}

	/**
	 * Asks Play services to update the security provider asynchronously, and a successful install
	 * needs no action. On failure, a resolvable error shows Play's own dialog; its result returns
	 * through onActivityResult and triggers a retry in onPostResume, and cancelling it offers a
	 * retry through a custom dialog. An unresolvable error only shows a message.
	 */
	private void updateSecurityProvider() {
		ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
			@Override
			public void onProviderInstalled() {
			}

			@Override
			public void onProviderInstallFailed(int errorCode, Intent intent) {
				GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
				if (googleApiAvailability.isUserResolvableError(errorCode)) {
					googleApiAvailability.showErrorDialogFragment(HomeActivity.this, errorCode, ERROR_DIALOG_REQUEST_CODE, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							CustomDialog customDialog = new CustomDialog(HomeActivity.this, CustomDialog.NORMAL_TYPE)
									.setContentText(getResources().getString(R.string.security_error))
									.setConfirmButton(getResources().getString(R.string.retry), new CustomDialog.Callback() {
										@Override
										public void onClick(CustomDialog dialog) {
											dialog.dismiss();
											// Retry calls this method again, so the user can go
											// through further install attempts until one succeeds
											// or they cancel.
											updateSecurityProvider();
										}
									})
									.setCancelButton(getResources().getString(R.string.cancel), new CustomDialog.Callback() {
										@Override
										public void onClick(CustomDialog dialog) {
											dialog.dismiss();
										}
									});
							customDialog.setCancelable(false);
							customDialog.show();
						}
					});
				} else {
					CustomDialog customDialog = new CustomDialog(HomeActivity.this, CustomDialog.NORMAL_TYPE)
							.setContentText(getResources().getString(R.string.google_play_not_found))
							.setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
								@Override
								public void onClick(CustomDialog dialog) {
									dialog.dismiss();
								}
							});
					customDialog.setCancelable(false);
					customDialog.show();
				}
			}
		});
	}

	/**
	 * Set in onActivityResult and consumed once in onPostResume. Deferring the retry until the
	 * activity has fully resumed means any new error dialog is shown on an active activity.
	 */
	private boolean mRetryProviderInstall;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result for this request code schedules a retry, whether or not the user resolved the
		// problem.
		if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
			mRetryProviderInstall = true;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (mRetryProviderInstall) {
			updateSecurityProvider();
		}
		// Cleared after every resume, so one activity result triggers at most one retry.
		mRetryProviderInstall = false;
	}

	/**
	 * Picks one prompt per call. The terms screen wins when the stored acceptance time is older
	 * than the remote update time, for example accepted at 900 with terms updated at 1000, unless
	 * showTncView was cleared. Otherwise a cached update result decides: a versionCode above 98
	 * offers the update, and 98 or below runs the welcome chain. With no cached result, one fetch
	 * is started, and further calls do nothing until it finishes.
	 */
	private void updateAppOrWelcomeUser() {
		if (application.userDetails.getLastTncAcceptTimestamp() < application.remoteConfig.tncLastUpdatedOn && showTncView) {
			showTncView();
		} else if(Globals.updateCache.checkedForUpdate) {
			// When the version is newer but the update dialog is already showing, neither branch
			// runs. The open dialog is not duplicated and no welcome dialog appears over it.
			if(98 < Globals.updateCache.versionCode && ((updateDialog == null) || (!updateDialog.isShowing()))) {
				promptInstall();
				// A value of 5 makes the next five welcomeNewUser calls only count down (5 to 0),
				// so the welcome dialogs stay away for a while after an update offer.
				welcomeDialogCount = 5;
			}
			if(98 >= Globals.updateCache.versionCode) welcomeNewUser();
		} else {
			if(checkingForUpdate){

			} else {
				checkingForUpdate = true;
				// A separate queue is built for this one request, and both listeners stop it once
				// the request completes.
				final RequestQueue requestQueue = Volley.newRequestQueue(this);
				JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, application.remoteConfig.briririaGoldAppUpdateAvailableCheckUrl, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						checkingForUpdate = false;
						requestQueue.stop();
						try {
							// The result is cached in Globals.updateCache with checkedForUpdate
							// true, so later resumes take the cached branch instead of calling the
							// server. A missing versionCode or version key throws before
							// setValues; the cache then stays unset while checkingForUpdate is
							// already false, so the next resume tries again.
							Globals.updateCache.setValues(true, response.getInt("versionCode"), response.getString("version"));
							if(98 < Globals.updateCache.versionCode && ((updateDialog == null) || (!updateDialog.isShowing()))) {
								promptInstall();
								welcomeDialogCount = 5;
							} else if(98 >= Globals.updateCache.versionCode) {
								welcomeNewUser();
							}
						} catch (Exception e) {

						}
					}
				}, new Response.ErrorListener() {
					// On a network error nothing is cached, so the next resume repeats the check.
					@Override
					public void onErrorResponse(VolleyError error) {
						checkingForUpdate = false;
						requestQueue.stop();
					}
				});
				requestQueue.add(jsonObjectRequest);
			}

		}
	} // updateAppOrWelcomeUser

	/**
	 * Routes by comparing the clicked title with each localized menu string, so menu titles must
	 * stay distinct. A title with no match, such as menu_1 or the empty header, only closes the
	 * drawer. The drawer is closed after every selection, including logout.
	 */
	private void selectItem(String str) {

		if (str.equals(getResources().getString(R.string.menu_2))) {
			startActivity(new Intent(HomeActivity.this, UserProfileActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_3))) {
			startActivity(new Intent(HomeActivity.this, UserCoinsActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_7))) {
			startActivity(new Intent(HomeActivity.this, UserReferralActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_11))) {
			startActivity(new Intent(HomeActivity.this, MyTournamentsActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_10))) {
			startActivity(new Intent(HomeActivity.this, MoreMenuItemsActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_8))) {
			startActivity(new Intent(HomeActivity.this, HowToPlayActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_13))) {
			logout();
		} else if (str.equals(getResources().getString(R.string.menu_9))) {
			startActivity(new Intent(HomeActivity.this, HelpDeskActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_5))) {
			startActivity(new Intent(HomeActivity.this, OverallLeaderBoardActivity.class));
		} else if (str.equals(getResources().getString(R.string.menu_4))) {
			startActivity(new Intent(HomeActivity.this, QuestionFactoryActivity.class));
		}
		drawer.closeDrawer(GravityCompat.END);
	} // selectItem

	/**
	 * Reads the integer extra "type", which is 0 when absent, and opens the matching screen. Types
	 * 1 and 8 open tournament details by id, 2 the wallet, 3 referrals, 4 calls
	 * Functions.goToPlayStore and 5 views a URL; any other value opens nothing. The same handling
	 * runs for intents that arrive through onNewIntent.
	 */
	private void handleIntent(Intent parentIntent) {
		Long id;

		switch (parentIntent.getIntExtra("type", 0)) {
			case 1:
				String mtid = parentIntent.getStringExtra("mtid");
				try {
					// An absent or non-numeric "mtid" makes parseLong throw, and the catch leaves
					// the switch without opening anything.
					id = Long.parseLong(mtid);
					Intent intent = new Intent(HomeActivity.this, MiniTournamentDetailsActivity.class).putExtra("tournamentId", id);
					// Resetting "type" on the intent object means that a later handleIntent pass
					// over the same Intent does not reopen the details screen.
					parentIntent.putExtra("type", 0);
					startActivity(intent);
				} catch (Exception e) {
					break;
				}
				break;
			case 2:
				startActivity(new Intent(HomeActivity.this, UserCoinsActivity.class));
				break;
			case 3:
				startActivity(new Intent(HomeActivity.this, UserReferralActivity.class));
				break;
			case 4:
				Functions.goToPlayStore(HomeActivity.this);
				break;
			case 5:
				String url = parentIntent.getStringExtra("url");
				try {
					// A missing "url" makes Uri.parse throw, so no screen opens. If no app can
					// view the URI, startActivity throws ActivityNotFoundException, which the same
					// catch absorbs.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception e) {
				}
				break;
			case 8:
				String otid = parentIntent.getStringExtra("otid");
				try {
					id = Long.parseLong(otid);
					Intent intent = new Intent(HomeActivity.this, OnTournamentDetailsActivity.class).putExtra("tournamentId", id);
					parentIntent.putExtra("type", 0);
					startActivity(intent);
				} catch (Exception e) {
					break;
				}
				break;
			default:
				break;
		}
		// An intent that reports the terms as already accepted posts the acceptance at once and
		// suppresses the terms screen. The drawer is not unlocked on this path, because
		// onAcceptTermsAndConditions only does that when the terms view was visible.
		boolean isTncAccepted = parentIntent.getBooleanExtra("tncAccepted", false);
		if(isTncAccepted){
			showTncView = false;
			onAcceptTermsAndConditions();
		}
	} // handleIntent

	@Override
	public void onBackPressed() {
		// A back press first closes an open drawer; otherwise a confirmation dialog stands before
		// leaving the app.
		if (drawer.isDrawerOpen(GravityCompat.END)) {
			drawer.closeDrawer(GravityCompat.END);
		} else {
			new CustomDialog(HomeActivity.this, CustomDialog.CUSTOM_IMAGE_TYPE)
					.setContentText(getResources().getString(R.string.exit_app))
					.setConfirmButton(getResources().getString(R.string.ok), new CustomDialog.Callback() {
						@Override
						public void onClick(CustomDialog dialog) {
							dialog.dismiss();
							HomeActivity.this.finish();
							System.exit(0);
						}
					}).setDialogImage(getResources().getDrawable(R.drawable.exit_app)).setCancelButton(getResources().getString(R.string.cancel), new CustomDialog.Callback() {
				@Override
				public void onClick(CustomDialog dialog) {
					dialog.dismiss();
				}
			}).show();
		}
	} // onBackPressed

	@Override
	protected void onResume() {
		super.onResume();

		// Checked again on each resume, because logout and other code set application.userDetails
		// to null.
		if(application.userDetails == null) {
			Functions.restartApp(HomeActivity.this);
		}

		// The clock is synced on each resume; welcomeNewUser, searchActiveLiveTournament and
		// onAcceptTermsAndConditions all read BriririaClock.getCurrentTimestamp().
		BriririaClock.sync(this, false);
		Functions.checkServerStatus(this);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Exactly one branch runs per resume. The what's-new key defaults to true and this class
		// never writes it, so the screen opens on each resume until other code stores false. The
		// tutorial runs while showTabInfo is unset or true, fewer than two have completed and none
		// is in progress; in every other case the update and welcome prompts are considered.
		if(sharedPref.getBoolean("showWhatsNew_98", true)){
			Intent intent = new Intent(HomeActivity.this, HowToPlayActivity.class);
			intent.putExtra("WHATS_NEW", true);
			startActivity(intent);
		} else if(sharedPref.getBoolean("showTabInfo", true) && tabInfoCount < 2 && !callOutUnderProgress){
			showBottomTabInfo();
		} else {
			updateAppOrWelcomeUser();
		}
	} // onResume

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Gets the Firebase instance id result and posts its token together with the instance id. The
	 * server reply is only checked for the sign-in-required case, which restarts the app.
	 */
	private void setFCMToken() {
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String token = instanceIdResult.getToken();
						String instanceId = instanceIdResult.getId();
						application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getAndroidTokenUrl(), new SetAndroidTokenRequest(token, instanceId))
								.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
									@Override
									public void onComplete(BriririaAuthenticatedResponse result) {
										if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
											Functions.restartApp(HomeActivity.this);
										}
									}
								}).start();

					}
				});
	} // setFCMToken

	/**
	 * Reports install attribution once, and the key isUserAttributionSet marks it done. If
	 * Branch's first referring params hold no feature, channel or campaign, the key is set without
	 * a server call. Otherwise it is set only when the POST succeeds, so a failed post is tried
	 * again on the next onCreate.
	 */
	private void setAttribution() {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

		if (!sharedPref.contains("isUserAttributionSet")) {
			JSONObject params = Branch.getInstance().getFirstReferringParams();
			// Missing keys default to the empty string, so the emptiness test below treats absent
			// and blank values alike.
			String feature = params.optString("~feature", "");
			String channel = params.optString("~channel", "");
			String compaign = params.optString("~campaign", "");

			if (channel.isEmpty() && feature.isEmpty() && compaign.isEmpty()) {
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("isUserAttributionSet", true);
				// commit writes synchronously on this thread, unlike the apply used in
				// showBottomTabInfo.
				editor.commit();
			} else {
				application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getAttributionUrl(), new SetAttributionRequest(channel, feature, compaign))
						.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
							@Override
							public void onComplete(BriririaAuthenticatedResponse result) {
								if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
									SharedPreferences.Editor editor = sharedPref.edit();
									editor.putBoolean("isUserAttributionSet", true);
									editor.commit();
								}
							}
						}).start();
			}
		}
	}

	/**
	 * Posts an empty token for this device's instance id; logout uses it so the server stops
	 * holding a push token for the signed-out session.
	 */
	private void clearFCMToken() {

		String instanceId = FirebaseInstanceId.getInstance().getId();
		application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getAndroidTokenUrl(), new SetAndroidTokenRequest("", instanceId))
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {

						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						}

					}
				}).start();
	} // clearFCMToken

	/**
	 * The token-clearing POST is started before the auth helper's logout call and before the
	 * cached user is dropped. Google sign-out uses options that request an id token for the server
	 * client id and email. After SplashActivity is started and finish is requested, the method
	 * keeps running to log out of Branch, clear Globals and flush the locale.
	 */
	private void logout() {

		clearFCMToken();
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.server_client_id))
				.requestEmail()
				.build();
		GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(HomeActivity.this, gso);
		application.briririaAuth.logout();
		googleSignInClient.signOut();
		application.userDetails = null;
		application.availableCoupons = null;
		Intent intent = new Intent(HomeActivity.this, SplashActivity.class);
		startActivity(intent);
		finish();

		Branch.getInstance().logout();
		Globals.clearAllGlobals();
		LocaleHelper.flush(this);

	} // logout

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Runs its chain only when the counter is at or below zero, then sets it to 6; the decrement
	 * at the end then leaves 5. Starting from 0, the chain runs on calls 1, 7 and 13 and skips the
	 * five calls in between. For new or inactive users it shows the first dialog that applies:
	 * welcome when tickets exist, then insurance (fetching packs first if none are cached), then
	 * the first coupon offer (fetching coupons first if not yet loaded). Other users get nothing.
	 */
	void welcomeNewUser() {
		if (welcomeDialogCount <= 0) {
			welcomeDialogCount = 6;
			if (application.userDetails.isNewUser()) {
				// New users with zero tickets whose account is younger than ten minutes (10 × 60 ×
				// 1000 = 600,000 ms) get a wallet refresh, which shows the welcome dialog only if
				// tickets arrive. An account created 4 minutes ago with 0 tickets takes this path;
				// one created 20 minutes ago falls through to the insurance steps.
				if (application.userDetails.getTickets() == 0 && application.userDetails.getCreatedOn() > (BriririaClock.getCurrentTimestamp() - 10 * 60L * 1000L)) {
					updateCurrentWallet();
				} else if (application.userDetails.getTickets() > 0) {
					showWelcomeDialog(HomeActivity.this);
				} else if (!application.userDetails.isInsured() && Globals.insurancePacks.size() == 0) {
					getInsurancePacks();
				} else if (!application.userDetails.isInsured()) {
					showInsuranceDialog();
				} else if (application.availableCoupons == null) {
					getCoupons();
				} else {
					showOfferDialog(HomeActivity.this);
				}
			} else if (application.userDetails.isInactive()) {
				if (application.userDetails.getTickets() > 0) {
					showWelcomeDialog(HomeActivity.this);
				} else if (!application.userDetails.isInsured() && Globals.insurancePacks.size() == 0) {
					getInsurancePacks();
				} else if (!application.userDetails.isInsured()) {
					showInsuranceDialog();
				} else if (application.availableCoupons == null) {
					getCoupons();
				} else {
					showOfferDialog(HomeActivity.this);
				}
			}
		}

		welcomeDialogCount--;
	} // welcomeNewUser

	/**
	 * Fetches the coin balances and copies actual, added and bonus coins and tickets into the
	 * cached user details, leaving every other field as it was. It then shows the welcome dialog
	 * when tickets are above zero. pendingRequest blocks it while a wallet, coupon or insurance
	 * request is running.
	 */
	private void updateCurrentWallet() {
		if (pendingRequest) return;
		pendingRequest = true;
		application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.getUserCoinsUrl(), null)
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {
						pendingRequest = false;
						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
							try {
								UserDetails userDetails = new Gson().fromJson(result.response, UserDetails.class);
								if (userDetails.isSuccess()) {
									application.userDetails.setActualCoins(userDetails.getActualCoins());
									application.userDetails.setAddedCoins(userDetails.getAddedCoins());
									application.userDetails.setBonusCoins(userDetails.getBonusCoins());
									application.userDetails.setTickets(userDetails.getTickets());
									if (application.userDetails.getTickets() > 0)
										showWelcomeDialog(HomeActivity.this);
								}
							} catch (Exception e) {
							}
						}
					}
				}).start();
	} // updateCurrentWallet

	/**
	 * The list URL is a format string filled with the user's language preference. A successful
	 * list is cached on the application, so later welcome cycles go straight to showOfferDialog.
	 * An unsuccessful response leaves availableCoupons null, so the next welcome cycle fetches
	 * again.
	 */
	private void getCoupons() {
		if (pendingRequest) return;
		pendingRequest = true;
		String api = String.format(ApiEndpoints.getListCouponsUrl(), application.userDetails.getLanguagePreference());
		application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_GET, api, null)
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {
						pendingRequest = false;
						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
							try {
								ListCouponResponse couponResponse = new Gson().fromJson(result.response, ListCouponResponse.class);
								if (couponResponse.isSuccess()) {
									application.availableCoupons = couponResponse;
									showOfferDialog(HomeActivity.this);
								}
							} catch (Exception e) {
							}
						}
					}
				}).start();
	} // getCoupons

	/**
	 * Shows nothing when the context is null or the user has no tickets, so callers need not check
	 * tickets first.
	 */
	public void showWelcomeDialog(final Context context) {
		if (context == null) return;
		if (application.userDetails.getTickets() <= 0) return;
		new WelcomeDialog(context)
				.setTickets(application.userDetails.getTickets())
				.setCallbacks(new WelcomeDialog.Options() {
					@Override
					public void onHowToPlayClick(WelcomeDialog dialog) {
						dialog.dismiss();
						Intent intent = new Intent(context, HowToPlayActivity.class);
						startActivity(intent);
					}
				}).show();
	} // showWelcomeDialog

	/**
	 * Shows only the first coupon of the cached list; a null cache or an empty list shows nothing.
	 * Redeem opens the wallet with showPaymentDialog set.
	 */
	public void showOfferDialog(final Context context) {
		if (context == null) return;
		if (application.availableCoupons == null) return;
		if (application.availableCoupons.getCoupons().size() <= 0) return;
		Coupon coupon = application.availableCoupons.getCoupons().get(0);
		new OfferDialog(context)
				.setMessage(coupon.getDescription())
				.setCouponCode(coupon.getCode())
				.setValidityString(coupon.getValidity())
				.setCallbacks(new OfferDialog.Callback() {
					@Override
					public void onRedeemNowClick(OfferDialog dialog) {
						dialog.dismiss();
						Intent intent = new Intent(context, UserCoinsActivity.class);
						intent.putExtra("showPaymentDialog", true);
						startActivity(intent);
					}
				}).show();
	} // showOfferDialog

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context through LocaleHelper.onAttach before any resources are read. The
		// strings used here, including the menu titles that selectItem compares, come from that
		// wrapped context.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Replaces Globals.myMiniTournamentListForLobby with the server's list and adds each mtid to
	 * Globals.myMiniTournamentsSet. The set is never cleared here, so ids from earlier loads stay
	 * until Globals.clearAllGlobals. If the lobby fragment already has an adapter, it is told the
	 * data changed. A reply marked unsuccessful shows its error text as a toast.
	 */
	public void getMyMiniTournaments() {

		String url = String.format(ApiEndpoints.getUserMiniTournamentsUrl(), application.userDetails.getLanguagePreference());
		application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {

						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
							try {
								MiniTournamentLobbyResponse lobbyResponse = new Gson().fromJson(result.response, MiniTournamentLobbyResponse.class);
								if (lobbyResponse.isSuccess()) {
									Globals.myMiniTournamentListForLobby.clear();
									for(MiniTournamentMin mini: lobbyResponse.getTournaments()){
										Globals.myMiniTournamentsSet.add(mini.getMtid());
										Globals.myMiniTournamentListForLobby.add(mini);
									}
									if(miniTournamentLobbyFragment != null && miniTournamentLobbyFragment.tournamentAdapter != null){
										miniTournamentLobbyFragment.tournamentAdapter.notifyDataSetChanged();
									}

								} else {
									Toast.makeText(HomeActivity.this, lobbyResponse.getError(), Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {

							}
						}
					}
				}).start();
	}

	/**
	 * Same flow as getMyMiniTournaments for the other tournament kind: it is keyed by otid and
	 * refreshes the on lobby fragment's adapter when one exists.
	 */
	public void getMyOnTournaments() {

		String url = String.format(ApiEndpoints.getUserOnTournamentsUrl(), application.userDetails.getLanguagePreference());
		application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {

						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
							try {
								OnTournamentLobbyResponse lobbyResponse = new Gson().fromJson(result.response, OnTournamentLobbyResponse.class);
								if (lobbyResponse.isSuccess()) {
									Globals.myOnTournamentListForLobby.clear();
									for(OnTournamentMin on: lobbyResponse.getTournaments()){
										Globals.myOnTournamentsSet.add(on.getOtid());
										Globals.myOnTournamentListForLobby.add(on);
									}
									if(onTournamentLobbyFragment != null && onTournamentLobbyFragment.tournamentAdapter != null){
										onTournamentLobbyFragment.tournamentAdapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(HomeActivity.this, lobbyResponse.getError(), Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {

							}
						}
					}
				}).start();
	}

	/**
	 * Stores the lobby list in Globals.onTournamentMinArrayList, then scans it for a tournament
	 * that is still running so the tab can be highlighted.
	 */
	public void getOnTournaments() {
		String url = String.format(ApiEndpoints.getOnTournamentLobbyUrl(), application.userDetails.getLanguagePreference());
		application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {

						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
							try {
								OnTournamentLobbyResponse lobbyResponse = new Gson().fromJson(result.response, OnTournamentLobbyResponse.class);
								if (lobbyResponse.isSuccess()) {
									Globals.onTournamentMinArrayList = lobbyResponse.getTournaments();
									searchActiveLiveTournament();
								}
							} catch (Exception e) {
							}
						}
					}

				}).start();
	}

	/**
	 * Stops at the first tournament whose end time is after the current clock and schedules five
	 * highlights, at 4, 8, 12, 16 and 20 seconds, each of which also brings the tab bar back into
	 * view. Nothing is scheduled while the tutorial runs or when every end time has passed.
	 */
	public void searchActiveLiveTournament(){
		if (!callOutUnderProgress) {
			for (OnTournamentMin onTournamentMin : Globals.onTournamentMinArrayList) {
				if (onTournamentMin.getEndTime() > BriririaClock.getCurrentTimestamp()) {
					// highlight the live tab five times, every 4 seconds
					for (int i = 0; i < 5; i++) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								bottomNavigationView.animateHighlightView();
								showHideBottomNavigation(true);
							}
						}, (i + 1) * 4000);
					}
					break;
				}
			}
		}
	}

	/**
	 * Hides the tab bar by sliding it down by its own height and shows it by returning it to zero
	 * offset. Both are ignored while the tutorial holds callOutUnderProgress.
	 */
	public void showHideBottomNavigation(boolean bValue){
		if (!callOutUnderProgress) {
			if (!bValue)
				bottomNavigationView.animate().translationY(bottomNavigationView.getHeight());
			else bottomNavigationView.animate().translationY(0);
		}
	}

	/**
	 * Runs the tutorial on a timeline: the overlay and tab bar appear at 0 s, the first callout at
	 * 1 s, the second callout replaces it at 8 s, and everything is hidden at 15 s. The tab bar is
	 * shown before callOutUnderProgress is set, because showHideBottomNavigation ignores requests
	 * once the flag is on. If a referenced view is null, the later steps are skipped.
	 */
	public void showBottomTabInfo() {
		bottomTabInfoLayout.setVisibility(View.VISIBLE);
		showHideBottomNavigation(true);
		callOutUnderProgress = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (callOut1 != null) {
					callOut1.setVisibility(View.VISIBLE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (callOut1 != null && callOut2 != null) {
								callOut1.setVisibility(View.GONE);
								callOut2.setVisibility(View.VISIBLE);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										if (callOut2 != null && bottomTabInfoLayout != null) {
											callOut2.setVisibility(View.GONE);
											bottomTabInfoLayout.setVisibility(View.GONE);
											// Only here does the tutorial count grow and the flag
											// clear. On the second completion showTabInfo is saved
											// as false, so later resumes skip the tutorial; apply
											// writes in the background.
											tabInfoCount++;
											callOutUnderProgress = false;
											if (tabInfoCount == 2) {
												SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
												SharedPreferences.Editor editor = sharedPref.edit();
												editor.putBoolean("showTabInfo", false);
												editor.apply();
											}
										}
									}
								}, 7000);
							}
						}
					}, 7000);
				}
			}
		}, 1000);
	} // showBottomTabInfo

	/**
	 * Builds the update dialog around the cached version name and keeps it in updateDialog, which
	 * installUpdate, the download thread and the permission flow dismiss or update. In-app update
	 * keeps the dialog open during the download. The link option dismisses it and calls
	 * Functions.updateApkUsingLink.
	 */
	void promptInstall() {
		updateDialog = new UpdateDialog(this)
				.setTitle(getResources().getString(R.string.update_title))
				.setMessageText(getResources().getString(R.string.update_string))
				.setUpdateName(String.format(getResources().getString(R.string.update_name), Globals.updateCache.versionName));
		updateDialog.setCallback(new UpdateDialog.Callback() {
			@Override
			public void onInAppUpdateClick(UpdateDialog dialog) {
				installUpdate();
			}

			@Override
			public void onCancelClick(UpdateDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void onLinkUpdateClick(UpdateDialog dialog) {
				dialog.dismiss();
				Functions.updateApkUsingLink(HomeActivity.this, application);
			}
		});
		updateDialog.show();
	} // promptInstall

	/**
	 * Names the file after the cached versionCode, so versionCode 99 gives a name ending in
	 * _99.apk, and installs that file directly when it already exists. New downloads go to a temp
	 * file with a random name and are renamed only once complete, so a partial download never
	 * carries the final name that the exists check looks for. On N and above the app cache
	 * directory is used; below N, external storage.
	 */
	private void installUpdate() {
		String fileName = String.format("bririria-gold_%s.apk", String.valueOf(Globals.updateCache.versionCode));
		String tempFileName = UUID.randomUUID().toString() + ".apk";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			File apkDir = new File(getCacheDir(), "app-update");
			apkDir.mkdirs();
			File apkFile = new File(apkDir + "/" + fileName);
			if (apkFile.exists() && !apkFile.isDirectory()) {
				updateDialog.dismiss();
				installApk(apkFile);
			} else {
				File tempDir = new File(getCacheDir(), "app-update/temp");
				tempDir.mkdirs();
				File tempApkFile = new File(tempDir + "/" + tempFileName);
				// The dialog is made non-cancelable during the download; it shows the progress and
				// gates the install step, which only runs while the dialog is still showing.
				updateDialog.setCancelable(false);
				downloadAndInstallApk(tempApkFile, apkFile);
			}
		} else if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			checkPermissions();
		} else {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bririria-gold";
			File apkDir = new File(path, "app-update");
			apkDir.mkdirs();
			File apkFile = new File(apkDir + "/" + fileName);
			if (apkFile.exists() && !apkFile.isDirectory()) {
				updateDialog.dismiss();
				installApk(apkFile);
			} else {
				File tempDir = new File(path, "app-update/temp");
				// mkdir is enough here because the parent, apkDir, was created just above.
				tempDir.mkdir();
				File tempApkFile = new File(tempDir + "/" + tempFileName);
				updateDialog.setCancelable(false);
				downloadAndInstallApk(tempApkFile, apkFile);
			}
		}
	} // installUpdate

	/**
	 * Requests storage access if it is missing, and otherwise goes on to installUpdate. After a
	 * grant this method runs again, so the grant path loops back into installUpdate with the
	 * permission present.
	 */
	private void checkPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
		else installUpdate();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Ignores other request codes and empty results; the platform delivers an empty result
		// when the permission interaction is cancelled.
		if (requestCode != MY_PERMISSIONS_REQUEST_WRITE_STORAGE || grantResults.length == 0)
			return;
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			checkPermissions();
		// A denial where a rationale may be shown explains the need and lets the user ask again or
		// fall back to the link update. A denial without one, as after the user chose not to be
		// asked again, goes straight to the link update.
		if ((grantResults[0] == PackageManager.PERMISSION_DENIED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
			if (shouldShowRequestPermissionRationale(permissions[0])) {
				new CustomDialog(HomeActivity.this, CustomDialog.NORMAL_TYPE)
						.setTitle(getResources().getString(R.string.permission_required))
						.setContentText(getResources().getString(R.string.permission_storage_message))
						.setConfirmButton(getResources().getString(R.string.allow), new CustomDialog.Callback() {
							@Override
							public void onClick(CustomDialog dialog) {
								dialog.dismiss();
								checkPermissions();
							}
						})
						.setCancelButton(getResources().getString(R.string.deny), new CustomDialog.Callback() {
							@Override
							public void onClick(CustomDialog dialog) {
								dialog.dismiss();
								updateDialog.dismiss();
								Functions.updateApkUsingLink(HomeActivity.this,application);
							}
						}).show();
			} else {
				updateDialog.dismiss();
				Functions.updateApkUsingLink(HomeActivity.this, application);
			}
		}
	}// onRequestPermissionsResult

	/**
	 * Runs on a new thread because network and file I/O may not run on the main thread, and posts
	 * UI changes back through runOnUiThread. The content length comes from the first connection,
	 * while the bytes are read through url.openStream(). Progress is total×100/length, so
	 * 5,000,000 of 20,000,000 bytes gives 25; with an unknown length (-1) it stays at 50. Values
	 * of 100 are not sent, and completion is shown by the dismissal and the install prompt.
	 */
	private void downloadAndInstallApk(final File tempApkFile, final File apkFile) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					FileOutputStream outputStream = new FileOutputStream(tempApkFile);
					URL url = new URL(application.remoteConfig.briririaGoldAppApkUrl);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					int lengthOfFile = urlConnection.getContentLength();
					InputStream is = new BufferedInputStream(url.openStream());
					long total = 0;
					byte[] buffer = new byte[1024];
					int count;
					while ((count = is.read(buffer)) != -1) {
						total += count;
						final int progress = ((lengthOfFile > 0) ? (int) ((total * 100L) / lengthOfFile) : 50);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (updateDialog != null && updateDialog.isShowing() && progress < 100)
									updateDialog.setProgress(progress);
							}
						});
						outputStream.write(buffer, 0, count);
					}

					outputStream.flush();
					is.close();
					outputStream.close();
					// The rename happens only after the full write and close, which moves the file
					// into the name that installUpdate checks for.
					tempApkFile.renameTo(apkFile);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The install proceeds only if the dialog is still showing. The saved
							// file remains either way, so a later installUpdate finds it and
							// installs it without downloading.
							if (updateDialog != null && updateDialog.isShowing()) {
								updateDialog.dismiss();
								installApk(apkFile);
							}
						}
					});
				} catch (final Exception e) {
					// Any failure, network or file, dismisses the dialog and falls back to
					// Functions.updateApkUsingLink.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateDialog.dismiss();
							Functions.updateApkUsingLink(HomeActivity.this, application);
						}
					});
					e.printStackTrace();
				} //catch
			}
		};

		Thread t = new Thread(r);
		t.start();

	} // downloadAndInstallApk

	private void installApk(File apkFile) {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				promptInstall.setDataAndType(FileProvider.getUriForFile(HomeActivity.this, "in.bririria.gold.fileprovider",
						apkFile), "application/vnd.android.package-archive").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(promptInstall);
			} else {
				promptInstall.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(promptInstall);
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(HomeActivity.this,"Please download from website", Toast.LENGTH_LONG).show();
		}
	} // installApk

	/**
	 * Locks the drawer closed and overlays the special announcement view with the remote terms
	 * text. Agree shows a progress dialog and posts the acceptance. Disagree offers an email to
	 * support and leaves the overlay up. Tapping the message opens the remote terms URL, and parse
	 * or launch failures are ignored.
	 */
	private void showTncView(){
		drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		specialAnnouncementView.setVisibility(View.VISIBLE);
		specialAnnouncementView.setTncScreen(application.remoteConfig.tncUpdateDialogText,getResources().getDrawable(R.drawable.tnc_hero),
				getResources().getString(R.string.agree), getResources().getString(R.string.disagree), new SpecialAnnouncementView.Callback() {
					@Override
					public void onPositiveButtonClick() {
						showDialog(getResources().getString(R.string.loading));
						onAcceptTermsAndConditions();
					}

					@Override
					public void onNegativeButtonClick() {
						new CustomDialog(HomeActivity.this, CustomDialog.WARNING_TYPE)
								.setTitle(getResources().getString(R.string.help_desk_email))
								.setContentText(getResources().getString(R.string.tnc_deny_message))
								.setConfirmButton(getResources().getString(R.string.help_desk_email), new CustomDialog.Callback() {
									@Override
									public void onClick(CustomDialog dialog) {
										dialog.dismiss();
										Functions.composeSupportEmail(HomeActivity.this, application.remoteConfig.supportEmail, HomeActivity.this.getResources().getString(R.string.tnc_deny_email_subject));
									}
								})
								.show();
					}

					@Override
					public void onMessageClick() {
						String url = application.remoteConfig.tnc;
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {}
					}
				});
	}

	/**
	 * Posts an empty object as the acceptance. The visibility of the terms view is read before
	 * cancelDialog, and on success only a visible overlay is hidden and the drawer unlocked; on
	 * the handleIntent path the overlay was never shown. Success also stores the current clock
	 * time as the acceptance timestamp that updateAppOrWelcomeUser compares. Any failure shows a
	 * toast and leaves the overlay up.
	 */
	public void onAcceptTermsAndConditions() {
		application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.getUserTncAcceptUrl(), new Object())
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {
						boolean wasTncDisplayed = (specialAnnouncementView.getVisibility() == View.VISIBLE);
						cancelDialog();
						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
							try {
								BaseResponse baseResponse = new Gson().fromJson(result.response, BaseResponse.class);
								if (baseResponse.isSuccess()) {
									if (wasTncDisplayed) {
										drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
										specialAnnouncementView.setVisibility(View.GONE);
									}
									application.userDetails.setLastTncAcceptTimestamp(BriririaClock.getCurrentTimestamp());
								} else {
									Toast.makeText(HomeActivity.this,baseResponse.getError(), Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
						}
					}
				}).start();
	} // onAcceptTermsAndConditions

	/**
	 * Holds one progress dialog in customDialog. Calling it again replaces the reference, so
	 * cancelDialog only closes the latest one.
	 */
	void showDialog(String message) {
		customDialog = new CustomDialog(HomeActivity.this, CustomDialog.PROGRESS_TYPE);
		customDialog.setTitle(message);
		customDialog.setCancelable(false);
		customDialog.show();
	}

	/**
	 * Does nothing when no dialog is held. Otherwise it dismisses the dialog if it is showing and
	 * drops the reference, ignoring any exception from the dismissal.
	 */
	void cancelDialog() {
		try {
			if (customDialog != null) {
				if (customDialog.isShowing())
					customDialog.dismiss();
				customDialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches the packs for the user's language and caches them in Globals.insurancePacks. The
	 * purchase dialog opens only when the response succeeds and contains packs; otherwise the
	 * cache stays empty and the next welcome cycle asks again.
	 */
	public void getInsurancePacks() {
		if (pendingRequest) return;
		pendingRequest = true;
		String api = String.format(ApiEndpoints.getListInsurancePacksUrl(), application.userDetails.getLanguagePreference());
		application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, api, null)
				.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
					@Override
					public void onComplete(BriririaAuthenticatedResponse result) {
						pendingRequest = false;
						if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
							Functions.restartApp(HomeActivity.this);
						} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
							try {
								InsuranceResponse response = new Gson().fromJson(result.response, InsuranceResponse.class);
								if (response.isSuccess() && response.hasInsurancePacks()) {
									Globals.insurancePacks = response.getData();
									showInsuranceDialog();
								}
							} catch (Exception e) {
							}
						}
					}
				}).start();
	} // getInsurancePacks

	/**
	 * Passes the cached packs and the current wallet balance to BuyInsuranceDialog, whose buy
	 * callback hands the chosen pack to purchaseInsurancePacks.
	 */
	public void showInsuranceDialog() {
		new BuyInsuranceDialog(HomeActivity.this)
				.setInsurancePacks(Globals.insurancePacks)
				.setWalletBalance(application.userDetails.getWalletCoins())
				.setCallback(new BuyInsuranceDialog.Callback() {
					@Override
					public void onInsuranceBuyClick(InsuranceResponse.InsurancePack selectedPack) {
						purchaseInsurancePacks(selectedPack);
					}
				})
				.setInsuranceInfoUrl(application.remoteConfig.insuranceInfoUrl)
				.show();
	} // showInsuranceDialog

	/**
	 * When the pack costs more than the wallet holds, the wallet screen opens to cover the
	 * shortfall. For example, a 500-coin pack with 200 coins in the wallet sends
	 * topUpAndPurchase=300, along with the pack as JSON and a purpose string. Otherwise the
	 * purchase is posted for the pack code while a progress dialog is shown.
	 */
	public void purchaseInsurancePacks(final InsuranceResponse.InsurancePack selectedPack) {
		if (selectedPack.getAmount() > (application.userDetails.getWalletCoins())) {
			int topup = selectedPack.getAmount() - application.userDetails.getWalletCoins();
			String paymentPurpose = String.format(getResources().getString(R.string.insurance_safety_pack_item), Functions.CoinsToRupeeString(selectedPack.getAmount()));
			Intent intent = new Intent(HomeActivity.this, UserCoinsActivity.class);
			intent.putExtra("topUpAndPurchase", topup);
			intent.putExtra("paymentInfo", paymentPurpose);
			intent.putExtra("selectedInsurancePack", new Gson().toJson(selectedPack));
			startActivity(intent);
		} else {
			showDialog(getResources().getString(R.string.processing));
			String insurancePacksUrl = String.format(ApiEndpoints.getPurchaseInsurancePackUrl(), application.userDetails.getLanguagePreference(), selectedPack.getCode());
			application.briririaAuth.makeRequest(HomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST, insurancePacksUrl, new Object())
					.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
						@Override
						public void onComplete(BriririaAuthenticatedResponse result) {
							cancelDialog();
							if (result.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
								Functions.restartApp(HomeActivity.this);
							} else if (result.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
								try {
									InsurancePurchaseResponse insurancePurchaseResponse = new Gson().fromJson(result.response, InsurancePurchaseResponse.class);
									if (insurancePurchaseResponse.isSuccess()) {
										// The purchased unit count is added to the cached user
										// details without reloading them from the server.
										application.userDetails.incrementInsuranceUnits(insurancePurchaseResponse.getData().totalUnits);
										new CustomDialog(HomeActivity.this, CustomDialog.CUSTOM_IMAGE_TYPE)
												.setTitle(getResources().getString(R.string.success))
												.setContentText(String.format(getResources().getString(R.string.insurance_bought_successfully), insurancePurchaseResponse.getData().getTotalUnits()))
												.setConfirmButton(getResources().getString(R.string.play), new CustomDialog.Callback() {
													@Override
													public void onClick(CustomDialog dialog) {
														dialog.dismiss();
													}
												})
												.setDialogImage(getResources().getDrawable(R.drawable.insurance_active))
												.show();
									} else {
										// Only a non-empty server error is shown. An unsuccessful
										// reply without error text just closes the progress
										// dialog.
										if(insurancePurchaseResponse.getError() != null && !insurancePurchaseResponse.getError().isEmpty()){
											Toast.makeText(HomeActivity.this, insurancePurchaseResponse.getError(), Toast.LENGTH_SHORT).show();
										}
									}
								} catch (Exception e) {
									Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(HomeActivity.this, getResources().getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
							}
						}
					}).start();
		}
	} // purchaseInsurancePacks

}
