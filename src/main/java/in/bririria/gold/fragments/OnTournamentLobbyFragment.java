/*
 * Shows the tournament lobby as one scrolling list: a banner row, a pinned-tournaments row, then
 * the remaining tournaments. Banner and tournament fetches run on creation, and tournament fetches
 * also run on resume and every 30 seconds while resumed. Each tournament response goes through
 * conformTournament, which merges it into tournamentArrayList by otid, and then
 * populateTournaments, which sorts that list and rebuilds combinedArrayList, the list the adapter
 * was built on. State is shared with other screens through Globals: cached banners, a prefetched
 * tournament list used once, the user's own tournaments, and a pending registration-count update.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.TournamentAdapter;
import in.bririria.gold.data.models.misc.BannerResponse;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournamentLobbyResponse;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournamentMin;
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

public class OnTournamentLobbyFragment extends Fragment {

    RecyclerView onTournamentRecyclerView;
    /**
     * Merged working list keyed by otid; conformTournament changes which entries it holds and
     * populateTournaments reorders it in place.
     */
    ArrayList<OnTournamentMin> tournamentArrayList = new ArrayList<>();
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * replaced; entry 0 is the banner list, entry 1 the pinned holder, and tournament items
     * follow.
     */
    ArrayList<Object> combinedArrayList = new ArrayList<>();
    RelativeLayout nothingToShowRelativeLayout;
    public TournamentAdapter tournamentAdapter;
    BriririaApplication application;
    ProgressBar progressBar;
    View onTournamentLobbyFragmentView;
    Timer timer;
    /**
     * One holder is reused on every rebuild; populateTournaments empties and refills its inner
     * list.
     */
    PinnedTournaments pinned = new PinnedTournaments();
    /**
     * Epoch millis of the last parsed tournament response; the starting value of zero lets the
     * first fetch through the 20 second throttle.
     */
    Long lastTournamentFetchedOn = 0L;

    //move to top icon
    ImageView moveToTopImageView;
    BottomNavigationListener bottomNavigationListener;

    /**
     * The open/closed split and pinning compare close times against BriririaClock, so a skew change
     * needs a rebuild.
     */
    BroadcastReceiver timestampSkewUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateTournaments();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and returned unchanged on later calls, so views,
        // the adapter and the listeners are set up once per fragment instance.
        if (onTournamentLobbyFragmentView == null) {
            onTournamentLobbyFragmentView = inflater.inflate(R.layout.fragment_on_tournament_lobby, container, false);

            onTournamentRecyclerView = onTournamentLobbyFragmentView.findViewById(R.id.tournamentsRecyclerView);
            nothingToShowRelativeLayout = onTournamentLobbyFragmentView.findViewById(R.id.nothingToShowRelativeLayout);
            progressBar = onTournamentLobbyFragmentView.findViewById(R.id.progress_bar);
            moveToTopImageView = onTournamentLobbyFragmentView.findViewById(R.id.upIcon);

            application = (BriririaApplication) getContext().getApplicationContext();

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            onTournamentRecyclerView.setHasFixedSize(true);
            onTournamentRecyclerView.setLayoutManager(linearLayoutManager);

            tournamentAdapter = new TournamentAdapter(combinedArrayList, this);
            onTournamentRecyclerView.setAdapter(tournamentAdapter);

            // Banners are cached in Globals, so they are fetched only when that cache is empty.
            if (Globals.bannersArrayList.size() == 0)
                getBannerDetails();

            // A prefetched list in Globals is merged once and then cleared, so a later creation
            // falls back to a network fetch.
            if (Globals.onTournamentMinArrayList.size() == 0) {
                getTournamentsDetails();
            } else {
                conformTournament(Globals.onTournamentMinArrayList);
                populateTournaments();
                Globals.onTournamentMinArrayList.clear();
            }

            moveToTopImageView.setVisibility(View.GONE);
            moveToTopImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTournamentRecyclerView.smoothScrollToPosition(0);
                }
            });

            onTournamentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Running sum of dy in pixels, used as the distance from the top; scrolling down
                // 1200 and back up 1200 returns it to 0.
                int scrollOffset = 0;

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // The icon is shown only when scrolling stops more than 1000 px down and
                    // hidden only when it stops exactly at offset 0; between those the icon keeps
                    // its current state.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollOffset > 1000) {
                        if (moveToTopImageView.getVisibility() == View.GONE) {
                            showBackToTopIcon();
                        }
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollOffset == 0) {
                        if (moveToTopImageView.getVisibility() == View.VISIBLE) {
                            hideBackToTopIcon();
                        }
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dy;
                    // Reacts only while settling or idle, not during a drag; upward or zero
                    // movement (dy <= 0) asks for the bottom bar to be shown, downward movement
                    // asks for it to be hidden.
                    if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING
                            || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        if (bottomNavigationListener != null) {
                            bottomNavigationListener.showHideBottomNavigation(dy <= 0);
                        }
                    }
                }
            });


        }
        return onTournamentLobbyFragmentView;
    }

    private void getBannerDetails() {
        String url = ApiEndpoints.getBannersUrl();
        // The endpoint template is filled with the user's language preference.
        url = String.format(url, application.userDetails.getLanguagePreference());

        application.briririaAuth.makeRequest(getActivity(), BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        // A sign-in-required result restarts the app; other non-success codes and
                        // parse exceptions are dropped without any message.
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(getActivity());
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                BannerResponse bannerResponse = new Gson().fromJson(response.response, BannerResponse.class);
                                if (bannerResponse.isSuccess()) {
                                    // The cache is replaced wholesale, and the rebuild that
                                    // follows adds bottom padding because banners now exist.
                                    Globals.bannersArrayList.clear();
                                    for (BannerResponse.BannerEntry banner : bannerResponse.getBanners()) {
                                        Globals.bannersArrayList.add(banner);
                                    }
                                    populateTournaments();
                                } else {
                                    Toast.makeText(getActivity(), bannerResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
    }

    public void getTournamentsDetails() {
        // Throttle: any call within 20 seconds of the last parsed response returns without a
        // request, so the timer, onResume and outside callers can all call it freely.
        if (System.currentTimeMillis() < lastTournamentFetchedOn + 20 * 1000) {
            return;
        }

        Context context = getContext();
        // Returns when the fragment is detached, for example on a timer tick that lands after
        // onPause.
        if (context == null) {
            return;
        }

        // The spinner appears only while the list is empty, so periodic refreshes of a filled list
        // run without it.
        if (tournamentArrayList.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        String url = ApiEndpoints.getOnTournamentLobbyUrl();
        url = String.format(url, application.userDetails.getLanguagePreference());

        application.briririaAuth.makeRequest(getActivity(), BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }

                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(getActivity());
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                OnTournamentLobbyResponse result = new Gson().fromJson(response.response, OnTournamentLobbyResponse.class);
                                if (result.isSuccess()) {
                                    // The user's own tournaments from Globals are appended to the
                                    // server list before merging, so the deletion pass in
                                    // conformTournament keeps them.
                                    result.getTournaments().addAll(Globals.myOnTournamentListForLobby);
                                    conformTournament(result.getTournaments());
                                    populateTournaments();
                                }

                                // Stamped whenever the body parses, even when isSuccess is false,
                                // so a failed reply also starts the 20 second throttle; a parse
                                // exception leaves the stamp unchanged.
                                lastTournamentFetchedOn = System.currentTimeMillis();
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
    }

    /**
     * Merges by otid in three steps: drop entries whose otid is missing from the new list, replace
     * entries with a matching otid by the new object, and append the rest. Existing otids [1,2,3]
     * with new [3,4] give [3 (new object), 4].
     */
    private void conformTournament(ArrayList<OnTournamentMin> newTournamentArrayList) {
        ArrayList<Integer> otidsToDelete = new ArrayList<>();

        //See what has been left over
        for (int i = tournamentArrayList.size() - 1; i >= 0; i--) {
            Long otid = tournamentArrayList.get(i).getOtid();
            boolean otidExist = false;

            for (OnTournamentMin onTournament : newTournamentArrayList) {
                if (onTournament.getOtid().equals(otid)) {
                    otidExist = true;
                }
            }
            if (!otidExist) {
                otidsToDelete.add(i);
            }
        }

        // The loop variable is a primitive int, so remove(int) by position is called, not
        // remove(Object).
        for (int i : otidsToDelete) {
            tournamentArrayList.remove(i);
        }

        //Update existing & add new tournaments
        for (OnTournamentMin onTournament : newTournamentArrayList) {
            boolean found = false;

            for (int i = 0; i < tournamentArrayList.size(); i++) {
                if (tournamentArrayList.get(i).getOtid().equals(onTournament.getOtid())) {
                    found = true;
                    tournamentArrayList.set(i, onTournament);
                    break;
                }
            }
            if (!found) {
                tournamentArrayList.add(onTournament);
            }
        }
    }

    public void populateTournaments() {
        // Uses the recycler view, adapter and progress bar, so it relies on onCreateView having
        // run.
        if (Globals.bannersArrayList.size() > 0) {
            onTournamentRecyclerView.setPadding(0, 0, 0, Functions.DptoPx(application, 40));
        }
        // Two-step ordering: sort everything by close time descending, which puts every still-open
        // tournament first, count those, then re-sort only that prefix ascending. Close times 100,
        // 300, 50, 200 with now 150 give 300, 200, 100, 50, then openCount 2, then final order
        // 200, 300, 100, 50.
        Collections.sort(tournamentArrayList, new Comparator<OnTournamentMin>() {
            @Override
            public int compare(OnTournamentMin o1, OnTournamentMin o2) {
                return Long.compare(o2.getRegistrationCloseTime(), o1.getRegistrationCloseTime());
            }
        });

        int openCount = 0;
        for (OnTournamentMin onTournament : tournamentArrayList) {
            if (onTournament.getRegistrationCloseTime() > BriririaClock.getCurrentTimestamp()) {
                openCount++;
            }
        }

        // subList is a view, so sorting it reorders tournamentArrayList itself.
        Collections.sort(tournamentArrayList.subList(0, openCount), new Comparator<OnTournamentMin>() {
            @Override
            public int compare(OnTournamentMin o1, OnTournamentMin o2) {
                return Long.compare(o1.getRegistrationCloseTime(), o2.getRegistrationCloseTime());
            }
        });

        combinedArrayList.clear();
        pinned.getPinnedTournaments().clear();
        // The Globals banner list object itself is inserted, so the adapter sees later changes to
        // it.
        combinedArrayList.add(0, Globals.bannersArrayList);

        // The pinned holder sits at position 1 even when it has no tournaments.
        combinedArrayList.add(1, pinned);

        for (int i = 0; i < tournamentArrayList.size(); i++) {
            // A pinned tournament closing at or after now goes into the pinned holder instead of
            // the main rows; one closing exactly now counts here although the open count above
            // uses a strict comparison.
            if (tournamentArrayList.get(i).isPinned() && tournamentArrayList.get(i).getRegistrationCloseTime() >= BriririaClock.getCurrentTimestamp()) {
                pinned.getPinnedTournaments().add(tournamentArrayList.get(i));
            } else {
                combinedArrayList.add(tournamentArrayList.get(i));
            }
        }

        tournamentAdapter.notifyDataSetChanged();

        // The empty-state view appears only when there are no tournaments and no load is showing,
        // so it stays hidden during the first fetch.
        if (tournamentArrayList.size() == 0 && progressBar.getVisibility() != View.VISIBLE) {
            nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            nothingToShowRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the timer on pause ends background fetches; onResume builds a new Timer because
        // a cancelled Timer cannot be scheduled again.
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        // Matches the registration made in onResume, so the skew receiver is active only while
        // resumed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(timestampSkewUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (timer == null) {
            timer = new Timer();
            TournamentsSyncTask briririaSyncTask = new TournamentsSyncTask();
            // First run comes 30 seconds after resume and then every 30 seconds; each run still
            // passes through the 20 second throttle.
            timer.scheduleAtFixedRate(briririaSyncTask, 30 * 1000, 30 * 1000);
        }

        tournamentAdapter.enableClick();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                timestampSkewUpdateReceiver, new IntentFilter("timestamp-skew-changed"));

        // Applies any pending registration-count update from Globals before a fresh fetch is
        // requested.
        refreshRegistrations();
        if (tournamentAdapter != null) {
            getTournamentsDetails();
        }
    }

    /**
     * Copies the pending update in Globals.updateRegistrationsOnTournament (id 0 means none) onto
     * the tournament with that otid, but only when its numAttempts is larger than the stored one,
     * so stale or repeated updates change nothing. The Globals value is left in place.
     */
    public void refreshRegistrations() {
        if (Globals.updateRegistrationsOnTournament.id != 0) {
            for (OnTournamentMin onTournament : tournamentArrayList) {
                if (onTournament.getOtid() == Globals.updateRegistrationsOnTournament.id) {
                    if (onTournament.getNumAttempts() < Globals.updateRegistrationsOnTournament.numAttempts) {
                        onTournament.setNumRegistrations(Globals.updateRegistrationsOnTournament.numRegistrations);
                        onTournament.setNumAttempts(Globals.updateRegistrationsOnTournament.numAttempts);

                        tournamentAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * TimerTask runs on the Timer's background thread, so the fetch and its view updates are
     * posted to the UI thread through the hosting Activity.
     */
    private class TournamentsSyncTask extends TimerTask {
        @Override
        public void run() {
            // sync onTournaments

            Context context = getContext();
            if (context != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getTournamentsDetails();
                    }
                });
            }
        }
    }

    /**
     * Replays the fade-in layout animation over the current rows; does nothing until onCreateView
     * has created the adapter.
     */
    private void loadTournamentWithAnimation() {
        if (tournamentAdapter != null) {
            LayoutAnimationController layoutAnimationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fade_in);
            onTournamentRecyclerView.setLayoutAnimation(layoutAnimationController);
            tournamentAdapter.notifyDataSetChanged();
            onTournamentRecyclerView.scheduleLayoutAnimation();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // On the first attach the adapter is still null, so only a later attach of a fragment that
        // kept its views animates.
        loadTournamentWithAnimation();
    }

    //Back to top icon methods
    private void showBackToTopIcon() {
        moveToTopImageView.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.scale_fade_in_animation);
        moveToTopImageView.setAnimation(fadeIn);
        moveToTopImageView.animate();
    }

    private void hideBackToTopIcon() {
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.scale_fade_out_animation);
        moveToTopImageView.setAnimation(fadeOut);
        moveToTopImageView.animate();
        // Visibility becomes GONE right after the fade-out animation is set on the icon.
        moveToTopImageView.setVisibility(View.GONE);
    }

    public void setBottomNavigationListener(BottomNavigationListener bottomNavigationListener) {
        this.bottomNavigationListener = bottomNavigationListener;
    }

    /**
     * Implemented by the host screen so scroll direction in this list can show or hide its bottom
     * bar.
     */
    public interface BottomNavigationListener {
        void showHideBottomNavigation(boolean show);
    }
}
