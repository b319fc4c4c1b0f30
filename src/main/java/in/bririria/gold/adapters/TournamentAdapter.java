/*
 * Binds a mixed list of objects into a scrolling feed: mini and on tournament summaries become
 * cards, a PinnedTournaments entry becomes a nested horizontal list, and any other entry is read
 * as a List of banners shown in another nested horizontal list. getItemViewType picks one of three
 * row types from the element's class, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder sends each row to its configure method. Card binds compare the current clock
 * with the tournament's times to pick a phase, texts and colours, then start a countdown or timer
 * whose end calls notifyDataSetChanged, so the whole list is rebound in its next phase. A shared
 * clickDisabled flag blocks further taps after a card opens a details screen, until enableClick
 * clears it.
 */
package in.bririria.gold.adapters;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentMin;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournamentMin;
import in.bririria.gold.data.models.tournaments.PinnedTournaments;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.customCountdownView.CountdownView;
import in.bririria.gold.util.customviews.customCountdownView.DynamicConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Row types follow the class of each element. Every bind reads resources through
 * fragment.getContext(), so binds need the fragment to be attached.
 */
public class TournamentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored as given, not copied, so getItemCount follows the caller's list. Elements are
     * MiniTournamentMin, OnTournamentMin, PinnedTournaments, or a List of banners for any other
     * row.
     */
    private ArrayList<Object> tournaments;
    private Fragment fragment;
    /**
     * Source of userDetails, which drives the insurance icon and the new-user text. userDetails
     * may be null, and each read here checks it first.
     */
    private BriririaApplication application;
    /**
     * Set to true by a card click once it starts a details screen. Only enableClick sets it back
     * to false, so taps stay blocked until then.
     */
    public boolean clickDisabled = false;
    private String TAG = TournamentAdapter.class.getSimpleName();
    /**
     * Created once, on the first pinned row bound, and then reused by every pinned row. It is kept
     * in a field so enableClick can also reset its clickDisabled flag.
     */
    public PinnedTournamentAdapter pinnedTournamentAdapter;

    public TournamentAdapter(ArrayList<Object> tournaments, Fragment fragment) {
        this.tournaments = tournaments;
        this.fragment = fragment;
        application = (BriririaApplication) fragment.getContext().getApplicationContext();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View v;
        switch (viewType) {
            case 0:
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tournament, parent, false);
                viewHolder = new TournamentViewHolder(v);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_extra_info, parent, false);
                viewHolder = new ExtraInfoViewHolder(v);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pinned_tournament, parent, false);
                viewHolder = new PinnedTournamentViewHolder(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Type 0 rows hold either tournament kind, so the element's class picks the configure
        // method. Any type 0 element that is not a MiniTournamentMin is cast to OnTournamentMin.
        switch (holder.getItemViewType()) {
            case 0:
                if (tournaments.get(position) instanceof MiniTournamentMin) {
                    configureMiniTournamentViewHolder((TournamentViewHolder) holder, position);
                } else {
                    configureOnTournamentViewHolder((TournamentViewHolder) holder, position);
                }
                break;
            case 1:
                configureExtraInfoViewHolder((ExtraInfoViewHolder) holder, position);
                break;
            case 2:
                configurePinnedTournamentViewHolder((PinnedTournamentViewHolder) holder, position);
                break;
            default:
                configureMiniTournamentViewHolder((TournamentViewHolder) holder, position);
        }
    }

    /**
     * The inner adapter is created only the first time this holder is bound, on the list it is
     * given (the global banner list); later binds notify it, so banners that arrive after the
     * tournaments show too.
     */
    private void configureExtraInfoViewHolder(ExtraInfoViewHolder holder, int position) {
        // getItemViewType sends every element that is neither tournament kind nor
        // PinnedTournaments here, so such an element must be a List or this cast throws.
        List items = (List) tournaments.get(position);

        if (holder.extraInfoRecyclerView.getAdapter() == null) {

            // A horizontal layout manager makes the banners scroll sideways inside the vertical
            // feed.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.extraInfoRecyclerView.setLayoutManager(linearLayoutManager);
            ExtraInfoAdapter extraInfoAdapter = new ExtraInfoAdapter(fragment.getContext(), items);
            holder.extraInfoRecyclerView.setAdapter(extraInfoAdapter);
        } else {
            holder.extraInfoRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * If no pinned adapter exists yet, it is built on this element's list. Once it exists, later
     * pinned rows reuse it, with the list it was first given, and are refreshed by notifying it.
     */
    private void configurePinnedTournamentViewHolder(PinnedTournamentViewHolder holder, int position) {
        PinnedTournaments items = (PinnedTournaments) tournaments.get(position);
        ArrayList<Object> pinnedTournaments = items.getPinnedTournaments();
        if (holder.pinnedRecyclerView.getAdapter() == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(fragment.getContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.pinnedRecyclerView.setLayoutManager(linearLayoutManager);
            if (pinnedTournamentAdapter == null) {
                pinnedTournamentAdapter = new PinnedTournamentAdapter(fragment.getContext(), pinnedTournaments);
            }
            holder.pinnedRecyclerView.setAdapter(pinnedTournamentAdapter);
        } else {
            pinnedTournamentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks one of four phases from the clock: before the offset start time, the short on-going
     * window, the time up to endTime, and after endTime. Each phase sets the texts, colours and
     * countdown state. The last part of the method resets the views that an on-tournament bind of
     * the same recycled row may have changed.
     */
    private void configureMiniTournamentViewHolder(TournamentViewHolder holder, int position) {
        MiniTournamentMin miniTournamentMin = ((MiniTournamentMin) tournaments.get(position));
        int entryFee = miniTournamentMin.getEntryFee();
        long endTime = miniTournamentMin.getEndTime();
        // The start time with offset drives the shown date, the first phase and its countdown. The
        // raw getStartTime() plus 3000 ms bounds the on-going window.
        long startTime = miniTournamentMin.getStartTimeWithOffset();
        // Read once, so every phase test and timer length in this bind uses the same instant.
        long currentTime = BriririaClock.getCurrentTimestamp();
        String dateTime = Functions.getDateTime(startTime);
        String dateAmPm = Functions.getDateAmPm(startTime);
        // Zero or negative fees show the free label. Only a positive fee is turned into a rupee
        // string.
        String feeString = (entryFee > 0 ? Functions.CoinsToRupeeString(entryFee) : fragment.getContext().getResources().getString(R.string.free));
        SpannableString ss1 = new SpannableString(dateTime + dateAmPm);
        // Draws the characters at index 5 and 6 of the combined date string at 80% size. The
        // string must have at least 7 characters, or setSpan throws IndexOutOfBoundsException.
        ss1.setSpan(new RelativeSizeSpan(0.8f), 5, 7, 0); // set size
        holder.timeTextView.setText(ss1);
        holder.nameTextView.setText(miniTournamentMin.getName());
        holder.feeTextView.setText(feeString);
        holder.insuranceImageView.setVisibility(View.GONE);
        //Insurance Bottom
        holder.insuranceImageView.setVisibility(View.GONE);
        if (miniTournamentMin.isInsuranceApplicable() &&
                application.userDetails != null &&
                application.userDetails.isInsured()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(1f);
        } else if (miniTournamentMin.isInsuranceApplicable()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(.5f);
        }

        // color and shadowColor are set on every branch. showText starts empty and stays empty in
        // the on-going phase, which blanks the info label there.
        int color, shadowColor;
        String showText = "";
        // First phase. Example: startTime 100,000 and currentTime 40,000 give a 60,000 ms
        // countdown, which configureCountDown shows as minutes and seconds in the highlight
        // colour.
        if (currentTime <= startTime) {
            if (Globals.myMiniTournamentsSet.contains(miniTournamentMin.getMtid())) {
                showText = fragment.getContext().getResources().getString(R.string.tournament_registered);
                color = fragment.getContext().getResources().getColor(R.color.promo_banner_color_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.promo_banner_color_shadow);
            } else {
                showText = fragment.getContext().getResources().getString(R.string.tournament_reg_open);
                color = fragment.getContext().getResources().getColor(R.color.active_tournament_card_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.active_tournament_card_shadow);
            }
            holder.tournamentTimeLabel.setText(fragment.getContext().getResources().getString(R.string.starts_in));
            showCountdownView(holder, startTime - currentTime);
        } else if (currentTime > startTime && currentTime <= miniTournamentMin.getStartTime() + 3000L) {
            color = fragment.getContext().getResources().getColor(R.color.intermediate_tournament_card_border);
            shadowColor = fragment.getContext().getResources().getColor(R.color.intermediate_tournament_card_shadow);
            // With 0 ms the timer row stays visible at zero, and configureCountDown takes its
            // under-three-minutes colour. This call also cancels the previous timer before the
            // field is overwritten.
            showCountdownView(holder, 0);
            holder.tournamentTimeLabel.setText(fragment.getContext().getResources().getString(R.string.on_going));
            // The first argument is the time left until getStartTime() plus 3000 ms. The interval
            // is endTime - currentTime, and onTick does nothing, so only onFinish matters. The
            // holder keeps the timer, and its next bind cancels it, so each holder has at most one.
            holder.countDownTimer = new CountDownTimer(miniTournamentMin.getStartTime() + 3000L - currentTime, endTime - currentTime) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.d(TAG, "onFinish: "+e);
                    }
                }

            };
            holder.countDownTimer.start();
        } else if (currentTime > miniTournamentMin.getStartTime() + 3000L && currentTime <= endTime) {
            showText = fragment.getContext().getResources().getString(R.string.tournament_exp);
            color = fragment.getContext().getResources().getColor(R.color.intermediate_tournament_card_border);
            shadowColor = fragment.getContext().getResources().getColor(R.color.intermediate_tournament_card_shadow);
            // Runs before the new timer is assigned, so the previous timer is cancelled while the
            // field still refers to it.
            hideCountdownView(holder);
            holder.tournamentTimeLabel.setText(fragment.getContext().getResources().getString(R.string.ended_on));
            // Length and interval are both the time left to endTime, so the timer finishes once,
            // at endTime. Example: endTime 70,000 and now 50,000 give 20,000 ms, after which the
            // card rebinds into the after-end texts.
            holder.countDownTimer = new CountDownTimer(endTime - currentTime, endTime - currentTime) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Any exception from the rebind is only logged, so the card keeps its current
                    // phase until something else rebinds the list.
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.d(TAG, "onFinish: "+e);
                    }
                }
            };
            holder.countDownTimer.start();
        } else {
            // After endTime no timer is started, so the card stays in this state. A played
            // tournament, a new user and everyone else each get their own text, and new users
            // share the relive colours.
            if (Globals.myMiniTournamentsSet.contains(miniTournamentMin.getMtid())) {
                showText = fragment.getContext().getResources().getString(R.string.tournament_already_played);
                color = fragment.getContext().getResources().getColor(R.color.expired_tournament_card_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.expired_tournament_card_shadow);
            } else if (application.userDetails != null && application.userDetails.isNewUser()) {
                showText = fragment.getContext().getResources().getString(R.string.tournament_t_exp);
                color = fragment.getContext().getResources().getColor(R.color.relive_tournament_card_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.relive_tournament_card_shadow);
            } else {
                showText = fragment.getContext().getResources().getString(R.string.tournament_relive_open);
                color = fragment.getContext().getResources().getColor(R.color.relive_tournament_card_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.relive_tournament_card_shadow);
            }
            holder.tournamentTimeLabel.setText(fragment.getContext().getResources().getString(R.string.start_time));
            hideCountdownView(holder);
        }

        holder.infoTextView.setText(showText);
        setColor(holder.infoRelativeLayout,holder.entryLayout, color, shadowColor);
        // Replaced on every bind and captures this bind's tournament, so a recycled row opens the
        // item it now shows. The flag is set after startActivity, so repeated taps do not open
        // more screens.
        holder.rootFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clickDisabled) {
                    Intent intent = new Intent(fragment.getActivity(), MiniTournamentDetailsActivity.class);
                    intent.putExtra("tournamentId", miniTournamentMin.getMtid());
                    fragment.getContext().startActivity(intent);
                    clickDisabled = true;
                }
            }
        });

        String numRegistrations;

        // A negative maximum shows only the count. Otherwise the maximum is appended, so 12
        // registrations of 50 read "12/50", and a zero maximum reads "12/0".
        numRegistrations = String.valueOf(miniTournamentMin.getNumRegistrations());
        if (miniTournamentMin.getMaxParticipants() < 0) {
            holder.registrationsTextView.setText(numRegistrations);
        } else {
            numRegistrations += "/" + String.valueOf(miniTournamentMin.getMaxParticipants());
            holder.registrationsTextView.setText(numRegistrations);
        }
        holder.prizePoolTextView.setText(Functions.CoinsToRupeeString(miniTournamentMin.getPotSize()));

        // getTags() and getAssetsUrl() are dereferenced without null checks. The media icon is
        // considered only when there is at least one tag.
        if (miniTournamentMin.getTags().size() > 0) {
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Functions.getTagsText(fragment.getContext(), miniTournamentMin.getTags(), 2, 2, fragment.getContext().getResources().getColor(R.color.tags_bg)));
            if (!miniTournamentMin.getAssetsUrl().isEmpty()) {
                holder.mediaTagImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mediaTagImageView.setVisibility(View.GONE);
            }
        } else {
            holder.tagsTextView.setVisibility(View.GONE);
            holder.mediaTagImageView.setVisibility(View.GONE);
        }

        if (miniTournamentMin.getTopic() != null) {
            // The category icon URL is built by filling the endpoint format with the topic's
            // string form.
            String path = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, miniTournamentMin.getTopic().toString());
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.category_icon)
                    .error(R.drawable.category_icon);
            // Loading through the application context ties the request to the app rather than the
            // fragment. The options are set as defaults on that application-wide request manager,
            // so they also apply to later loads through it.
            Glide.with(application)
                    .setDefaultRequestOptions(options)
                    .load(path)
                    .into(holder.categoryImageView);

        } else {
            holder.categoryImageView.setImageResource(R.drawable.category_icon);
        }
        // A row recycled from an on-tournament card had its colours and a selected media icon.
        holder.mediaTagImageView.setSelected(false);
        holder.tournamentCardLayout.setLayoutColors(fragment.getContext().getResources().getColor(R.color.card_foreground_color)
                , fragment.getContext().getResources().getColor(R.color.card_foreground_color)
                , fragment.getContext().getResources().getColor(R.color.card_shadow_color));
    }

    /**
     * Has three phases: before start with a countdown to start, registration open with a countdown
     * to the close time, and closed with the static date. No CountDownTimer is used; each
     * countdown's end listener rebinds the list into the next phase.
     */
    private void configureOnTournamentViewHolder(TournamentViewHolder holder, int position) {

        OnTournamentMin onTournamentMin = ((OnTournamentMin) tournaments.get(position));
        int entryFee = onTournamentMin.getEntryFee();
        // The registration close time is only used for the displayed date.
        long registrationCloseTime = onTournamentMin.getRegistrationCloseTime();
        long startTime = onTournamentMin.getStartTime();
        // Read once, so the phase tests and countdown lengths in this bind share one instant.
        long currentTime = BriririaClock.getCurrentTimestamp();
        String dateTime = Functions.getDateTime(registrationCloseTime);
        String dateAmPm = Functions.getDateAmPm(registrationCloseTime);
        String feeString = (entryFee > 0 ? Functions.CoinsToRupeeString(entryFee) : fragment.getContext().getResources().getString(R.string.free));
        SpannableString ss1 = new SpannableString(dateTime + dateAmPm);
        ss1.setSpan(new RelativeSizeSpan(0.8f), 5, 7, 0); // set size
        holder.timeTextView.setText(ss1);
        holder.nameTextView.setText(onTournamentMin.getName());
        holder.feeTextView.setText(feeString);

        // Hidden first so a recycled row drops the icon. It is then shown at full alpha for
        // insured users and at half alpha otherwise, under the same rule as mini tournaments.
        holder.insuranceImageView.setVisibility(View.GONE);
        //Insurance Bottom
        if (onTournamentMin.isInsuranceApplicable() &&
                application.userDetails != null &&
                application.userDetails.isInsured()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(1f);
        } else if (onTournamentMin.isInsuranceApplicable()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(.5f);
        }


        String showText;
        int color, shadowColor;
        // Before start. Example: start 200,000 and now 100,000 give a 100,000 ms countdown, under
        // three minutes, so it uses the highlight colour.
        if (currentTime <= startTime) {
            showText = fragment.getContext().getResources().getString(R.string.upcoming);
            color = fragment.getContext().getResources().getColor(R.color.active_tournament_card_border);
            shadowColor = fragment.getContext().getResources().getColor(R.color.active_tournament_card_shadow);
            holder.tournamentTimeLabel.setText(fragment.getContext().getResources().getString(R.string.starts_in));
            showCountdownView(holder, startTime - currentTime);
        } else if (currentTime <= onTournamentMin.getRegistrationCloseTime()) {
            if (Globals.myOnTournamentsSet.contains(onTournamentMin.getOtid())) {
                showText = fragment.getContext().getResources().getString(R.string.tournament_attempts_open);
                color = fragment.getContext().getResources().getColor(R.color.promo_banner_color_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.promo_banner_color_shadow);
            } else {
                showText = fragment.getContext().getResources().getString(R.string.tournament_reg_open);
                color = fragment.getContext().getResources().getColor(R.color.active_tournament_card_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.active_tournament_card_shadow);
            }
            holder.tournamentTimeLabel.setText(fragment.getContext().getResources().getString(R.string.ends_in));
            showCountdownView(holder, onTournamentMin.getRegistrationCloseTime() - currentTime);
        } else {
            // After registration close: a registered user gets the played text and expired
            // colours, and anyone else gets the closed text. Hiding the countdown also clears its
            // end listener, so no further rebind is scheduled.
            if (Globals.myOnTournamentsSet.contains(onTournamentMin.getOtid())) {
                showText = fragment.getContext().getResources().getString(R.string.tournament_already_played);
                color = fragment.getContext().getResources().getColor(R.color.expired_tournament_card_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.expired_tournament_card_shadow);
            } else {
                showText = fragment.getContext().getResources().getString(R.string.registrations_closed);
                color = fragment.getContext().getResources().getColor(R.color.intermediate_tournament_card_border);
                shadowColor = fragment.getContext().getResources().getColor(R.color.intermediate_tournament_card_shadow);
            }
            hideCountdownView(holder);
            holder.tournamentTimeLabel.setText(fragment.getContext().getResources().getString(R.string.ended_on));
        }

        holder.infoTextView.setText(showText);
        setColor(holder.infoRelativeLayout,holder.entryLayout, color, shadowColor);
        // Same guard as the mini card, but it passes the otid and opens the on-tournament details
        // screen.
        holder.rootFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clickDisabled) {
                    Intent intent = new Intent(fragment.getActivity(), OnTournamentDetailsActivity.class);
                    intent.putExtra("tournamentId", onTournamentMin.getOtid());
                    fragment.getContext().startActivity(intent);
                    clickDisabled = true;
                }
            }
        });

        String numRegistrations;
        numRegistrations = String.valueOf(onTournamentMin.getNumRegistrations());
        if (onTournamentMin.getMaxParticipants() < 0) {
            holder.registrationsTextView.setText(numRegistrations);
        } else {
            numRegistrations += "/" + onTournamentMin.getMaxParticipants();
            holder.registrationsTextView.setText(numRegistrations);
        }
        holder.prizePoolTextView.setText(Functions.CoinsToRupeeString(onTournamentMin.getPotSize()));

        // Uses the on-tournament tag colour and marks the media icon selected. The mini path
        // clears that selection on rows it rebinds.
        if (onTournamentMin.getTags().size() > 0) {
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Functions.getTagsText(fragment.getContext(), onTournamentMin.getTags(), 2, 2, fragment.getContext().getResources().getColor(R.color.on_color_tag)));
            if (!onTournamentMin.getAssetsUrl().isEmpty()) {
                holder.mediaTagImageView.setVisibility(View.VISIBLE);
                holder.mediaTagImageView.setSelected(true);
            } else {
                holder.mediaTagImageView.setVisibility(View.GONE);
            }
        } else {
            holder.tagsTextView.setVisibility(View.GONE);
            holder.mediaTagImageView.setVisibility(View.GONE);
        }

        if (onTournamentMin.getTopic() != null) {
            String path = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, onTournamentMin.getTopic().toString());
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.category_icon)
                    .error(R.drawable.category_icon);
            Glide.with(application)
                    .setDefaultRequestOptions(options)
                    .load(path)
                    .into(holder.categoryImageView);

        } else {
            holder.categoryImageView.setImageResource(R.drawable.category_icon);
        }

        // set colors

        holder.tournamentCardLayout.setLayoutColors(fragment.getContext().getResources().getColor(R.color.on_color_button)
                , fragment.getContext().getResources().getColor(R.color.on_color_border)
                , fragment.getContext().getResources().getColor(R.color.on_color_shadow));
    }

    @Override
    public int getItemViewType(int position) {
        // Both tournament kinds share type 0, PinnedTournaments is type 2, and every other element
        // is type 1, the banner row.
        if (tournaments.get(position) instanceof MiniTournamentMin || tournaments.get(position) instanceof OnTournamentMin)
            return 0;
        else if (tournaments.get(position) instanceof PinnedTournaments) {
            return 2;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // One row per element, including pinned and banner entries.
        return tournaments.size();
    }

    /**
     * Holds only the nested horizontal list; its adapter is attached on the first bind.
     */
    class PinnedTournamentViewHolder extends RecyclerView.ViewHolder {

        RecyclerView pinnedRecyclerView;

        PinnedTournamentViewHolder(View itemView) {
            super(itemView);
            pinnedRecyclerView = itemView.findViewById(R.id.pinnedRecyclerView);
        }
    }

    /**
     * Holds only the nested banner list; its adapter is attached on the first bind and notified on
     * later ones.
     */
    class ExtraInfoViewHolder extends RecyclerView.ViewHolder {

        RecyclerView extraInfoRecyclerView;

        ExtraInfoViewHolder(View itemView) {
            super(itemView);

            extraInfoRecyclerView = itemView.findViewById(R.id.extraInfoRecyclerView);
        }

    }

    /**
     * Caches the card's views so binds avoid lookups. countDownTimer is the only per-row state and
     * belongs to the row's current bind.
     */
    class TournamentViewHolder extends RecyclerView.ViewHolder {
        TextView timeTextView;
        TextView nameTextView;
        TextView feeTextView;
        TextView infoTextView;
        CountdownView countdownView;
        BorderedLayout infoRelativeLayout;
        BorderedLayout entryLayout;
        FrameLayout rootFrameLayout;
        LinearLayout timerLinearLayout;
        TextView registrationsTextView;
        TextView prizePoolTextView;
        TextView tagsTextView;
        ImageView mediaTagImageView;
        ImageView categoryImageView;
        TextView tournamentTimeLabel;
        ImageView insuranceImageView;
        BorderedLayout tournamentCardLayout;
        /**
         * Null until the row is first bound in the on-going or after-start phase. Both
         * showCountdownView and hideCountdownView cancel it, so every bind stops the previous one.
         */
        CountDownTimer countDownTimer;

        TournamentViewHolder(View itemView) {
            super(itemView);
            timeTextView = itemView.findViewById(R.id.timeTextView);
            feeTextView = itemView.findViewById(R.id.feeTextView);
            timeTextView = itemView.findViewById(R.id.timeTextView);
            countdownView = itemView.findViewById(R.id.countdownView);
            infoTextView = itemView.findViewById(R.id.infoTextView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            infoRelativeLayout = itemView.findViewById(R.id.infoRelativeLayout);
            timerLinearLayout = itemView.findViewById(R.id.timerLinearLayout);
            rootFrameLayout = itemView.findViewById(R.id.rootFrameLayout);
            entryLayout = itemView.findViewById(R.id.entryLayout);
            registrationsTextView = itemView.findViewById(R.id.registrationsTextView);
            prizePoolTextView = itemView.findViewById(R.id.prizePoolTextView);
            tagsTextView = itemView.findViewById(R.id.tagsTextView);
            mediaTagImageView = itemView.findViewById(R.id.mediaTagImageView);
            categoryImageView = itemView.findViewById(R.id.categoryImageView);
            tournamentTimeLabel = itemView.findViewById(R.id.tournamentTimeLabel);
            tournamentCardLayout = itemView.findViewById(R.id.tournamentCard);
            insuranceImageView = itemView.findViewById(R.id.insuranceImageView);
        }
    }

    /**
     * Removes the end listener and cancels the phase timer so that a countdown or timer left over
     * from an earlier bind of this recycled holder no longer triggers a rebind.
     */
    private void hideCountdownView(TournamentViewHolder holder) {
        // Swaps the timer row for the static date text.
        holder.timerLinearLayout.setVisibility(View.GONE);
        holder.timeTextView.setVisibility(View.VISIBLE);
        holder.countdownView.setOnCountdownEndListener(null);
        if (holder.countDownTimer != null) holder.countDownTimer.cancel();
    }

    /**
     * The format is chosen from the remaining time before the countdown starts. The end listener
     * is replaced on every bind, so each holder has at most one, and it rebinds the whole list
     * once the countdown reaches zero. A phase timer left from an earlier bind is cancelled.
     */
    private void showCountdownView(TournamentViewHolder holder, long timeMillis) {
        if (holder.countDownTimer != null) holder.countDownTimer.cancel();
        configureCountDown(holder.countdownView, timeMillis);
        holder.timerLinearLayout.setVisibility(View.VISIBLE);
        holder.timeTextView.setVisibility(View.GONE);
        holder.countdownView.start(timeMillis);
        holder.countdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Chooses the units from the remaining time: days and hours above 24 h, hours and minutes
     * between 1 h and 24 h, and minutes and seconds under 1 h. Exactly 86,400,000 or 3,600,000 ms
     * matches no branch, so the view keeps its earlier configuration.
     */
    public void configureCountDown(CountdownView countDownView, long timeMillis) {
        // day 24 hr
        if (timeMillis > 24 * 60 * 60 * 1000) {
            countDownView.customTimeShow(true, true, false, false, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixDay("d")
                    .setSuffixHour("h")
                    .setShowDay(true)
                    .setShowHour(true)
                    .build();
            countDownView.dynamicShow(dynamicConfig);
        }
        // hr 60 minutes
        else if (timeMillis < 24 * 60 * 60 * 1000 && timeMillis > 60 * 60 * 1000) {
            countDownView.customTimeShow(false, true, true, false, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixHour("h")
                    .setSuffixMinute("m")
                    .setShowHour(true)
                    .setShowMinute(true)
                    .build();
            countDownView.dynamicShow(dynamicConfig);

        }
        // minutes 60 seconds
        else if (timeMillis < 60 * 60 * 1000) {
            countDownView.customTimeShow(false, false, true, true, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixMinute("m")
                    .setSuffixSecond("s")
                    .setSuffixTextColor(timeMillis < 3 * 60 * 1000 ? fragment.getContext().getResources().getColor(R.color.promo_banner_color_shadow) : fragment.getContext().getResources().getColor(R.color.card_text_color))
                    .setTimeTextColor(timeMillis < 3 * 60 * 1000 ? fragment.getContext().getResources().getColor(R.color.promo_banner_color_shadow) : fragment.getContext().getResources().getColor(R.color.card_text_color))
                    .setShowMinute(true)
                    .setShowSecond(true)
                    .build();
            countDownView.dynamicShow(dynamicConfig);
        }
    }

    /**
     * The primary layout gets primaryColor in its first two slots and secondaryColor in the third.
     * The secondary layout gets secondaryColor in all three slots.
     */
    public void setColor(BorderedLayout primary,BorderedLayout secondary, int primaryColor, int secondaryColor) {
        primary.setLayoutColors(primaryColor, primaryColor, secondaryColor);
        secondary.setLayoutColors(secondaryColor, secondaryColor, secondaryColor);
    }

    /**
     * The only place the flags are cleared. It reaches the pinned adapter only if a pinned row has
     * been bound, since that adapter is created then.
     */
    public void enableClick(){
        clickDisabled = false;
        if(pinnedTournamentAdapter!=null){
            pinnedTournamentAdapter.clickDisabled = false;
        }
    }
}
