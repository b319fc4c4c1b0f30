/*
 * Shows the signed-in user's mini tournaments in a vertical list, loaded by an authenticated GET
 * request each time the view is created. Gson parses the response. The result is copied into the
 * shared Globals id set and lobby list, then into tournamentArrayList, where populateTournaments
 * reorders it and hands it to the adapter through myTournamentArrayList. A non-cancelable progress
 * dialog covers the request, and an empty-state layout appears when no tournaments are held. A
 * scroll listener shows or hides a back-to-top icon and reports scroll direction to an optional
 * BottomNavigationListener set by the host.
 */
package in.bririria.gold.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.adapters.MyTournamentsAdapter;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentLobbyResponse;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentMin;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.auth.BriririaAuthenticatedRequest;
import in.bririria.gold.util.auth.BriririaAuthenticatedResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyMiniTournamentsFragment extends Fragment {

    Context mContext;
    BriririaApplication application;
    View view;
    RecyclerView myTournamentRecyclerView;
    MyTournamentsAdapter myTournamentAdapter;
    /**
     * Tournaments from the last successful response; populateTournaments reorders this list in
     * place.
     */
    ArrayList<MiniTournamentMin> tournamentArrayList = new ArrayList<>();
    /**
     * The adapter is given this list at construction, so it is cleared and refilled in place
     * rather than replaced, and the adapter keeps the same instance.
     */
    ArrayList<Object> myTournamentArrayList = new ArrayList<>();
    RelativeLayout nothingToShowRelativeLayout;
    CustomDialog dialog;
    ImageView moveToTopImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        application = (BriririaApplication) mContext.getApplicationContext();

        // Checked before any view work because getTournamentsDetails reads application.userDetails
        // for the language preference.
        if (application.userDetails == null) {
            Functions.restartApp((Activity) mContext);
        }

        // The inflated view is kept across calls, so the list, adapter and listeners are set up
        // once per fragment instance, while the fetch below runs on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_my_mini_tournaments, container, false);

            myTournamentRecyclerView = view.findViewById(R.id.myTournamentsRecyclerView);
            nothingToShowRelativeLayout = view.findViewById(R.id.nothingToShowRelativeLayout);

            // Set up recycler view
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            myTournamentRecyclerView.setHasFixedSize(true);
            myTournamentRecyclerView.setLayoutManager(linearLayoutManager);
            myTournamentAdapter = new MyTournamentsAdapter(myTournamentArrayList, mContext);
            myTournamentRecyclerView.setAdapter(myTournamentAdapter);

            moveToTopImageView = view.findViewById(R.id.upIcon);

            moveToTopImageView.setVisibility(View.GONE);
            moveToTopImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myTournamentRecyclerView.smoothScrollToPosition(0);
                }
            });

            myTournamentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Running sum of vertical scroll deltas in pixels since the listener was added; 0
                // means the list is back at its starting position.
                int scrollOffset = 0;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Acts only once scrolling stops. The icon appears when the offset is more
                    // than 1000 pixels down and hides only when the offset is exactly 0 again, so
                    // anywhere in between it keeps its current state.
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
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollOffset += dy;
                    // Direction is reported only while settling or idle, not while dragging. A dy
                    // of 0 or less (moving up or no vertical motion) asks to show the bottom
                    // navigation; a positive dy asks to hide it.
                    if ((recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING
                            || recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE)
                            && bottomNavigationListener != null) {
                        bottomNavigationListener.showHideBottomNavigation(dy <= 0);
                    }
                }
            });
        }

        getTournamentsDetails();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume so the adapter's clickDisabled flag does not stay set after the
        // user returns to this screen.
        myTournamentAdapter.clickDisabled = false;
    }

    void showDialog(String message) {
        // Each call builds a new dialog and overwrites the field, so cancelDialog can reach only
        // the most recent one.
        dialog = new CustomDialog(mContext, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    void cancelDialog() {
        // Any exception from dismissing is swallowed, and the field is nulled so a second call
        // does nothing.
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {
        }
    }

    public void getTournamentsDetails() {
        showDialog(getResources().getString(R.string.loading));
        // The endpoint is a format pattern filled with the user's language preference.
        String url = String.format(ApiEndpoints.getUserMiniTournamentsUrl(), application.userDetails.getLanguagePreference());

        application.briririaAuth.makeRequest(mContext, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                // Dismissed before branching so the dialog closes on every outcome.
                cancelDialog();
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp((Activity) mContext);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        Gson gson = new Gson();
                        MiniTournamentLobbyResponse miniTournamentLobbyResponse = gson.fromJson(response.response, MiniTournamentLobbyResponse.class);
                        if (miniTournamentLobbyResponse.isSuccess()) {
                            // Both globals are cleared before refilling, so they hold exactly this
                            // response's ids and entries rather than a merge with earlier loads.
                            Globals.myMiniTournamentsSet.clear();
                            Globals.myMiniTournamentListForLobby.clear();
                            for (MiniTournamentMin mtm : miniTournamentLobbyResponse.getTournaments()) {
                                Globals.myMiniTournamentsSet.add(mtm.getMtid());
                                Globals.myMiniTournamentListForLobby.add(mtm);
                            }
                            tournamentArrayList.clear();
                            tournamentArrayList.addAll(miniTournamentLobbyResponse.getTournaments());
                            populateTournaments();
                        } else {
                            Toast.makeText(mContext, miniTournamentLobbyResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // A parse failure, or an exception while populating, falls back to the
                        // generic loading-error toast.
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_occurred_loading), Toast.LENGTH_LONG).show();
                }

                // Runs after every outcome. If a failed first load left the list empty, the
                // empty-state layout is shown; a failure after an earlier success leaves the old
                // list on screen.
                shouldShowNoItemsView();
            }
        }).start();
    }

    /**
     * Puts upcoming tournaments first, soonest at the top, then started ones, most recent first.
     * Example with now = 100 and start times 50, 150, 120, 80: the descending sort gives 150, 120,
     * 80, 50; cnt becomes 2; re-sorting the first two ascending yields 120, 150, 80, 50.
     */
    public void populateTournaments() {
        if (tournamentArrayList.size() > 0) {
            nothingToShowRelativeLayout.setVisibility(View.GONE);

            Collections.sort(tournamentArrayList, new Comparator<MiniTournamentMin>() {
                @Override
                public int compare(MiniTournamentMin lhs, MiniTournamentMin rhs) {
                    return rhs.getStartTimeWithOffset().compareTo(lhs.getStartTimeWithOffset());
                }
            });

            // After the descending sort, every future tournament comes before every past one, so
            // this count is the length of the prefix that holds all the upcoming entries.
            int cnt = 0;
            for (MiniTournamentMin tournament : tournamentArrayList) {
                // A tournament starting exactly at the current timestamp counts as started.
                if (tournament.getStartTimeWithOffset() > BriririaClock.getCurrentTimestamp()) {
                    cnt++;
                }
            }

            // subList is a view of tournamentArrayList, so sorting it reorders that prefix in
            // place and leaves the rest untouched.
            Collections.sort(tournamentArrayList.subList(0, cnt),  new Comparator<MiniTournamentMin>() {
                @Override
                public int compare(MiniTournamentMin lhs, MiniTournamentMin rhs) {
                    return lhs.getStartTimeWithOffset().compareTo(rhs.getStartTimeWithOffset());
                }
            });

            myTournamentArrayList.clear();
            myTournamentArrayList.addAll(tournamentArrayList);
            myTournamentAdapter.notifyDataSetChanged();
        } else {
            // The adapter's list is emptied too, so entries from an earlier load do not stay on
            // screen.
            nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
            myTournamentArrayList.clear();
            myTournamentAdapter.notifyDataSetChanged();
        }
    }

    public void shouldShowNoItemsView() {
        // Only ever shows the empty layout; populateTournaments hides it when items exist.
        if (tournamentArrayList.size() == 0) {
            nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    // Show back to top icon by animating
    private void showBackToTopIcon() {
        moveToTopImageView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_fade_in_animation);
        moveToTopImageView.setAnimation(animation);
        moveToTopImageView.animate();
    }

    // Hide back to top icon by animating
    private void hideBackToTopIcon() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_fade_out_animation);
        moveToTopImageView.setAnimation(animation);
        moveToTopImageView.animate();
        moveToTopImageView.setVisibility(View.GONE);
    }

    /**
     * Optional host callback; while it is null, scroll events do not affect the bottom navigation.
     */
    BottomNavigationListener bottomNavigationListener;

    public interface BottomNavigationListener {
        void showHideBottomNavigation(boolean shouldShow);
    }

    /**
     * Can be set before or after the view exists, because the scroll listener reads this field on
     * each event.
     */
    public void setBottomNavigationListener(BottomNavigationListener bottomNavigationListener) {
        this.bottomNavigationListener = bottomNavigationListener;
    }
}
