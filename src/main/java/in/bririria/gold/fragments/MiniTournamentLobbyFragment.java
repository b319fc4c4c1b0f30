/*
 * Shows a scrolling lobby of mini tournaments fetched from the server, with a banner row and a
 * pinned group above the regular entries. Each fetch merges the response into a local list, and
 * populateTournaments sorts that list and rebuilds the list the adapter displays. Banners live in
 * a shared global list that is loaded only when it is empty. While the fragment is resumed, a
 * timer asks for a refresh every 30 seconds, and the fetch method itself skips any call within 20
 * seconds of the last successful fetch. A local broadcast about clock skew also triggers a
 * rebuild.
 */
package in.bririria.gold.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.TournamentAdapter;
import in.bririria.gold.data.models.misc.BannerResponse;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentLobbyResponse;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentMin;
import in.bririria.gold.data.models.tournaments.PinnedTournaments;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class MiniTournamentLobbyFragment extends Fragment {

    View miniTournamentLobbyFragmentView;
    public TournamentAdapter tournamentAdapter;
    RecyclerView tournamentRecyclerView;
    RelativeLayout nothingToShowRelativeLayout;
    ProgressBar progressBar;
    BriririaApplication application;
    TextView tournamentStartInfoTextView;
    /**
     * Local merged copy of the server list, keyed by mtid; conformTournament keeps it in step with
     * each response, and populateTournaments reorders it.
     */
    ArrayList<MiniTournamentMin> tournamentArrayList = new ArrayList<>();
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced. Index 0 is the banner list, index 1 is the pinned holder, and the rest are
     * unpinned or expired tournaments.
     */
    ArrayList<Object> combinedArrayList = new ArrayList<>();
    /**
     * Reused across rebuilds; its inner list is emptied and refilled on every populateTournaments
     * call.
     */
    PinnedTournaments pinned = new PinnedTournaments();

    Timer timer;
    /**
     * Set only after a successful parse, so failed requests do not start the 20 second throttle.
     * The initial 0 lets the first call go through.
     */
    Long lastTournamentFetchedOn = 0l;

    ImageView moveToTopImageView;

    /**
     * A listener to add or remove bottom navigation when user scrolls up or down.
     */
    BottomNavigationListener bottomNavigationListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated once and cached, so a later call returns the same hierarchy without
        // adding the listeners or starting the fetches a second time.
        if (miniTournamentLobbyFragmentView == null) {
            miniTournamentLobbyFragmentView = inflater.inflate(R.layout.fragment_mini_tournament_lobby, container, false);
            tournamentRecyclerView = miniTournamentLobbyFragmentView.findViewById(R.id.tournamentsRecyclerView);
            tournamentStartInfoTextView = miniTournamentLobbyFragmentView.findViewById(R.id.tournamentStartInfoTextView);
            nothingToShowRelativeLayout = miniTournamentLobbyFragmentView.findViewById(R.id.nothingToShowRelativeLayout);
            progressBar = miniTournamentLobbyFragmentView.findViewById(R.id.progress_bar);
            moveToTopImageView = miniTournamentLobbyFragmentView.findViewById(R.id.upIcon);

            application = (BriririaApplication) getContext().getApplicationContext();

            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            tournamentRecyclerView.setHasFixedSize(true);
            tournamentRecyclerView.setLayoutManager(llm);
            tournamentAdapter = new TournamentAdapter(combinedArrayList, this);
            tournamentRecyclerView.setAdapter(tournamentAdapter);

            // Banners are shared through Globals, so another screen may already have loaded them
            // and the request is skipped.
            if (Globals.bannersArrayList.size() == 0)
                getBannerDetails();
            getTournamentsDetails();

            moveToTopImageView.setVisibility(View.GONE);
            moveToTopImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tournamentRecyclerView.smoothScrollToPosition(0);
                }
            });

            tournamentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                // Running total of vertical scroll in pixels, built from each dy, which
                // approximates the distance from the top of the list.
                int scrollOffset = 0;

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The back-to-top icon changes only when scrolling stops: it appears after
                    // more than 1000 pixels down and hides once the offset is back to 0.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollOffset > 1000) {
                        if (moveToTopImageView.getVisibility() == View.GONE)
                            showBackToTopIcon();
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollOffset == 0){
                        if (moveToTopImageView.getVisibility() == View.VISIBLE)
                            hideBackToTopIcon();
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dy;

                    // Bottom navigation shows when dy is 0 or negative (moving up) and hides on
                    // downward movement. It is skipped while a finger is dragging and when no
                    // listener is set.
                    if ((recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING
                            || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                            && bottomNavigationListener !=null)
                        bottomNavigationListener.showHideBottomNavigation(dy <= 0);
                }
            });

        }
        return miniTournamentLobbyFragmentView;
    }


    private void getBannerDetails() {
        // The user's language preference is filled into the endpoint's format string.
        String url = String.format(ApiEndpoints.getBannersUrl(), application.userDetails.getLanguagePreference());
        BriririaAuthenticatedRequest banners = application.briririaAuth.makeRequest(getActivity(), BriririaAuthenticatedRequest.HTTP_GET, url, null);
        banners.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse authResponse) {
                // An expired sign-in restarts the app. Any other error code apart from SUCCESS is
                // ignored.
                if (authResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                    Functions.restartApp(getActivity());
                else if (authResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        BannerResponse response = new Gson().fromJson(authResponse.response, BannerResponse.class);
                        if (response.isSuccess()) {
                            // The global list is replaced, not appended to, and the lobby is
                            // rebuilt so the banner row and the list's bottom padding update.
                            Globals.bannersArrayList.clear();
                            for (BannerResponse.BannerEntry banner : response.getBanners())
                                Globals.bannersArrayList.add(banner);
                            populateTournaments();
                        } else {
                            Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        /*Nothing to do*/
                    }
                }
            }
        });
        banners.start();
    }


    public void getTournamentsDetails() {
        // Calls within 20 seconds of the last successful fetch return at once. With a fetch at
        // t=0, onResume at t=10s does nothing, but the timer tick at t=30s fetches.
        if (System.currentTimeMillis() < (lastTournamentFetchedOn + (20 * 1000)))
            return;

        // The timer can fire after the fragment is detached, and the request needs an activity.
        if (getContext() == null)
            return;

        // The spinner appears only on the first load; later refreshes update the list quietly.
        if (tournamentArrayList.size() == 0)
            progressBar.setVisibility(View.VISIBLE);
        String url = String.format(ApiEndpoints.getMiniTournamentLobbyUrl(), application.userDetails.getLanguagePreference());
        BriririaAuthenticatedRequest tournamentRequest = application.briririaAuth.makeRequest(getActivity(), BriririaAuthenticatedRequest.HTTP_GET, url, null);
        tournamentRequest.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse authResponse) {
                // The spinner is hidden for every result, including errors, so it cannot stay on
                // screen.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (authResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                    Functions.restartApp(getActivity());
                else if (authResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        MiniTournamentLobbyResponse response = new Gson().fromJson(authResponse.response, MiniTournamentLobbyResponse.class);
                        if (response.isSuccess()) {
                            // The user's own tournaments from Globals are added to the server list
                            // before merging, so they also appear in the lobby.
                            response.getTournaments().addAll(Globals.myMiniTournamentListForLobby);
                            conformTournament(response.getTournaments());
                            populateTournaments();
                        }
                        lastTournamentFetchedOn = System.currentTimeMillis();
                    } catch (Exception e) {
                    /*Do nothing*/
                    }
                }
            }
        });
        tournamentRequest.start();
    }

    /**
     * Makes the local list match the given list by mtid: entries missing from the response are
     * dropped, matches are replaced with the new object in place, and new ones are appended.
     * Example: local [A,B,C] and response [B,D] leave [B(new),D]. Order does not matter here
     * because populateTournaments sorts afterwards.
     */
    private void conformTournament(ArrayList<MiniTournamentMin> tournaments) {
        /*Update local*/
        ArrayList<Integer> indexesToRemove = new ArrayList<>();
        // Indexes are gathered from the end backward, so removing them in that order never shifts
        // an index that has not been removed yet. In the example, C at 2 goes first, then A at 0.
        for (int i = tournamentArrayList.size() - 1; i >= 0; i--) {
            Long mtid = tournamentArrayList.get(i).getMtid();
            boolean found = false;
            for (MiniTournamentMin tour : tournaments) {
                if (tour.getMtid().equals(mtid)) {
                    found = true;
                }
            }
            if (!found) {
                indexesToRemove.add(i);
            }

        }
        for (int indexToRemove : indexesToRemove) {
            // The Integer is unboxed to int, so this removes by position and not by object.
            tournamentArrayList.remove(indexToRemove);
        }


        for (MiniTournamentMin tournament : tournaments) {
            boolean found = false;
            for (int i = 0; i < tournamentArrayList.size(); i++) {
                if (tournamentArrayList.get(i).getMtid().equals(tournament.getMtid())) {
                    tournamentArrayList.set(i, tournament);
                    found = true;
                    break;
                }
            }
            if (!found) {
                tournamentArrayList.add(tournament);
            }

        }
    }

    /**
     * Rebuilds the adapter's list from the local list and the global banners. It runs after each
     * fetch, after banners arrive and on clock skew broadcasts.
     */
    public void populateTournaments() {

        // Adds 40dp of bottom padding only while there are banners to show.
        if (Globals.bannersArrayList.size() > 0)
            tournamentRecyclerView.setPadding(0, 0, 0, Functions.DptoPx(application, 40));

        /*Sort Tournaments by timings descending order*/
        Collections.sort(tournamentArrayList, new Comparator<MiniTournamentMin>() {
            public int compare(MiniTournamentMin o1, MiniTournamentMin o2) {
                return o2.getStartTimeWithOffset().compareTo(o1.getStartTimeWithOffset());
            }
        });

        /*Sort non started Tournaments by timings ascending order*/
        int upcomingCount = 0;
        // After the descending sort, every tournament that starts after now sits at the front, so
        // counting them gives the length of that front block.
        for (MiniTournamentMin m : tournamentArrayList) {
            if (m.getStartTimeWithOffset() > BriririaClock.getCurrentTimestamp())
                ++upcomingCount;
        }
        // Puts upcoming ones soonest first, while started ones stay newest first. Example with
        // now=100 and starts 90,150,120: descending gives 150,120,90, upcomingCount=2, and the
        // result is 120,150,90.
        Collections.sort(tournamentArrayList.subList(0, upcomingCount), new Comparator<MiniTournamentMin>() {
            public int compare(MiniTournamentMin o1, MiniTournamentMin o2) {
                return o1.getStartTimeWithOffset().compareTo(o2.getStartTimeWithOffset());
            }
        });

        combinedArrayList.clear();
        pinned.getPinnedTournaments().clear();

        // The banner and pinned slots are always added, even when they are empty, so tournaments
        // always start at index 2.
        combinedArrayList.add(0, Globals.bannersArrayList);
        combinedArrayList.add(1, pinned);
        for (int i = 0; i < tournamentArrayList.size(); i++) {
            // A pinned tournament goes into the pinned group only until its end time passes. After
            // that it is listed with the others in sorted order.
            if (tournamentArrayList.get(i).isPinned() == true && tournamentArrayList.get(i).getEndTime() >= BriririaClock.getCurrentTimestamp()) {
                pinned.getPinnedTournaments().add(tournamentArrayList.get(i));
            } else {
                combinedArrayList.add(tournamentArrayList.get(i));
            }
        }

        tournamentAdapter.notifyDataSetChanged();
        // The empty state needs an empty list and no load in progress, so it does not flash during
        // the first fetch.
        if (tournamentArrayList.size() == 0 && progressBar.getVisibility() != View.VISIBLE)
            nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
        else
            nothingToShowRelativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is cancelled and dropped on pause so no refresh runs while the fragment is
        // hidden. onResume creates a new one.
        if(timer !=null){
            timer.purge();
            timer.cancel();
            timer=null;
        }
        // Unregistered here to match the registration in onResume.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(timestampSkewUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timer == null) {
            timer = new Timer();
            // The first tick comes 30 seconds after resume, then one every 30 seconds. The
            // immediate refresh comes from the getTournamentsDetails call below.
            timer.scheduleAtFixedRate(new TournamentsSyncTask(), 30 * 1000, 30 * 1000);
        }

        tournamentAdapter.enableClick();
        // The upcoming/started split and pinned expiry depend on BriririaClock time, so a skew change
        // triggers a rebuild.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(timestampSkewUpdateReceiver, new IntentFilter("timestamp-skew-changed"));
        // Pending registration counts are applied to the current list before the fetch, so they
        // show right away.
        refreshRegistrations();
        // This is the only method in the fragment that checks the adapter for null before use.
        if (tournamentAdapter != null) {
            getTournamentsDetails();
        }
    }

    BroadcastReceiver timestampSkewUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateTournaments();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class TournamentsSyncTask extends TimerTask {
        @Override
        public void run() {
            // This runs on the Timer's background thread. getContext is null once detached, and
            // the fetch touches views, so it is posted to the UI thread.
            Context ctx = getContext();
            if (ctx != null) {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getTournamentsDetails();
                    }
                });
            }
        }
    }

    public void refreshRegistrations() {

        /*Update Registrations*/
        if (Globals.updateRegistrationsMiniTournament.id != 0) {
            for (MiniTournamentMin tournament : tournamentArrayList) {
                if (tournament.getMtid() == Globals.updateRegistrationsMiniTournament.id) {
                    if (tournament.getNumRegistrations() < Globals.updateRegistrationsMiniTournament.numRegistrations) {
                        tournament.setNumRegistrations(Globals.updateRegistrationsMiniTournament.numRegistrations);
                        tournamentAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void loadTournamentWithAnimation() {
        // On the first attach the adapter does not exist yet, because it is created in
        // onCreateView. The fade-in replays only when the fragment is attached again with its
        // cached view.
        if (tournamentAdapter != null) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fade_in);
            tournamentRecyclerView.setLayoutAnimation(controller);
            tournamentAdapter.notifyDataSetChanged();
            tournamentRecyclerView.scheduleLayoutAnimation();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Replays the fade-in each time the fragment attaches.
        loadTournamentWithAnimation();
    }

    private void showBackToTopIcon() {
        moveToTopImageView.setVisibility(View.VISIBLE);
        // The view is made visible before the scale and fade-in animation is attached.
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(),
                R.anim.scale_fade_in_animation);

        moveToTopImageView.setAnimation(fadeIn);
        moveToTopImageView.animate();
    }

    private void hideBackToTopIcon() {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(),
                R.anim.scale_fade_out_animation);

        moveToTopImageView.setAnimation(fadeOut);
        moveToTopImageView.animate();
        moveToTopImageView.setVisibility(View.GONE);
    }

    /**
     * An interface to listen when to add and remove from bottom navigation
     */
    public interface BottomNavigationListener {
        /**
         * Receives true to show the navigation and false to hide it, based on the direction of the
         * latest scroll step.
         */
        void showHideBottomNavigation(boolean show);
    }

    /**
     * A setter to set bottom navigation listener.
     *
     * @param bottomNavigationListener Add or remove bottom navigation when fired
     */
    public void setBottomNavigationListener(BottomNavigationListener bottomNavigationListener) {
        // Passing null turns the scroll callbacks off, because the scroll listener checks for
        // null.
        this.bottomNavigationListener = bottomNavigationListener;
    }

}
