/*
 * Binds a mixed list of mini and on tournaments to one card layout, choosing a bind path per row
 * from the runtime type of the element. Each bind compares the current clock time with the
 * tournament's times to pick a phase. The phase sets the info text, the card colours, the time
 * label, and whether a live countdown or a fixed time is shown. The next phase is reached through
 * the countdown view's end listener or a CountDownTimer kept on the holder, and both call
 * notifyDataSetChanged so every row is rebound and re-evaluated. A tap on a card opens the
 * matching details screen once, after which the shared clickDisabled flag blocks taps on all
 * cards, because the adapter does not clear it itself.
 */
package in.bririria.gold.adapters;

import android.content.Context;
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.activities.tournaments.MiniTournamentDetailsActivity;
import in.bririria.gold.activities.tournaments.OnTournamentDetailsActivity;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentMin;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournamentMin;
import in.bririria.gold.util.ApiEndpoints;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.Globals;
import in.bririria.gold.util.BriririaClock;
import in.bririria.gold.util.customviews.BorderedLayout;
import in.bririria.gold.util.customviews.customCountdownView.CountdownView;
import in.bririria.gold.util.customviews.customCountdownView.DynamicConfig;

import java.util.List;

/**
 * Each holder owns at most one CountDownTimer, and every bind path cancels the previous one
 * through showCountdownView or hideCountdownView before anything can replace it.
 */
public class PinnedTournamentAdapter extends RecyclerView.Adapter<PinnedTournamentAdapter.TournamentViewHolder> {

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder inflates the same cell for
     * both, so they only route the bind.
     */
    private int MINI_TOURNAMENT = 0;
    private int ON_TOURNAMENT = 1;

    /**
     * Elements must be MiniTournamentMin or OnTournamentMin, because any other type is routed to
     * the on-tournament path and fails its cast there. The list is kept by reference, so the
     * owner's changes show up after a notify call.
     */
    List<Object> tournaments;
    String TAG = PinnedTournamentAdapter.class.getSimpleName();
    /**
     * Supplies the user's insurance and new-user state, and is the Glide context on the
     * on-tournament path.
     */
    BriririaApplication application;
    Context mContext;

    /**
     * Shared by all cards: the first tap that opens a details screen sets it, and later taps on
     * any card are ignored until code outside this adapter sets it back to false.
     */
    public Boolean clickDisabled = false;

    /**
     * The context's application context must be a BriririaApplication, or the cast throws
     * ClassCastException.
     */
    PinnedTournamentAdapter(Context context, List<Object> list) {
        this.mContext = context;
        this.tournaments = list;
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    public TournamentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // One layout serves both view types, so a holder can be recycled between mini and on
        // tournaments, and each bind must reset every view it changes.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_tournament, parent, false);
        return new TournamentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TournamentViewHolder holder, int position) {
        // RecyclerView sets the holder's type from getItemViewType for this position.
        if (holder.getItemViewType() == MINI_TOURNAMENT) {
            configureMiniTournamentViewHolder(holder, position);
        } else {
            configureOnTournamentViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Returns tournaments.size() in every case, including an empty list.
        if (tournaments.size() > 0) return tournaments.size();
        else return 0;
    }

    @Override
    public int getItemViewType(int i) {
        // Only the mini type is tested, so everything else is treated as an on tournament.
        if (tournaments.get(i) instanceof MiniTournamentMin)
            return MINI_TOURNAMENT;
        else
            return ON_TOURNAMENT;
    }

    /**
     * Mini phases, with offsetStart = getStartTimeWithOffset() and realStart = getStartTime(). If
     * now <= offsetStart, the card counts down to offsetStart. If offsetStart < now <= realStart +
     * 3000, it shows the fixed start time and waits for that window to close. If realStart + 3000
     * < now <= endTime, it shows tournament_exp and waits for endTime. After endTime, the text
     * depends on whether the user played. Each timed wait ends in a full rebind that moves the
     * card to its next phase.
     */
    private void configureMiniTournamentViewHolder(TournamentViewHolder holder, int pos) {
        final MiniTournamentMin tournament = (MiniTournamentMin) tournaments.get(pos);
        int entryFee = tournament.getEntryFee();
        long endTime = tournament.getEndTime(), startTime = tournament.getStartTimeWithOffset();
        String entryText;

        // now is read once, so every phase test in this bind uses the same instant; the pinned
        // check near the end reads the clock again.
        long now = BriririaClock.getCurrentTimestamp();
        String timeText = Functions.getDateTime(startTime);
        String ampm = Functions.getDateAmPm(startTime);

        int color, shadowColor;
        String infoText = "";

        // A zero or negative fee shows the localized free label; otherwise the fee is formatted
        // from coins.
        entryText = entryFee > 0 ? Functions.CoinsToRupeeString(entryFee) : mContext.getResources().getString(R.string.free);

        SpannableString ss = new SpannableString(timeText + ampm);
        // Shrinks characters 5 and 6 of the combined time and am/pm string to 80%; the string must
        // be at least 7 characters long or setSpan throws.
        ss.setSpan(new RelativeSizeSpan(0.8f), 5, 7, 0);
        holder.timeTextView.setText(ss);
        holder.nameTextView.setText(tournament.getName());
        holder.nameTextView.setSelected(true);
        holder.feeTextView.setText(entryText);

        // Hidden first so a recycled holder does not keep the icon. It then shows at full opacity
        // for an insured user, and at half opacity when insurance applies but the user is not
        // insured or userDetails is null.
        holder.insuranceImageView.setVisibility(View.GONE);
        holder.insuranceImageView.setVisibility(View.GONE);
        if (tournament.isInsuranceApplicable() && application.userDetails != null && application.userDetails.isInsured()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(1f);
        } else if (tournament.isInsuranceApplicable()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(0.5f);
        }

        if (now <= startTime) {
            // Registration state comes from the global set of mini tournament ids, so a change to
            // that set shows here only after a rebind.
            if (Globals.myMiniTournamentsSet.contains(tournament.getMtid())) {
                infoText = mContext.getResources().getString(R.string.tournament_registered);
                color = mContext.getResources().getColor(R.color.promo_banner_color_border);
                shadowColor = mContext.getResources().getColor(R.color.promo_banner_color_shadow);

            } else {
                infoText = mContext.getResources().getString(R.string.tournament_reg_open);
                color = mContext.getResources().getColor(R.color.active_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.active_tournament_card_shadow);

            }
            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.starts_in));
            // Counts down the time left until offsetStart; the end listener rebinds all rows, and
            // this card then falls into the next branch.
            showCountdownView(holder, startTime - now);
        } else if (now > startTime && now <= (tournament.getStartTime() + 3000)) {
            // infoText stays empty in this phase. Example: realStart = 1 000 000 and now = 1 001
            // 000 give a timer of (1 000 000 + 3000) - 1 001 000 = 2000 ms.
            color = mContext.getResources().getColor(R.color.intermediate_tournament_card_border);
            shadowColor = mContext.getResources().getColor(R.color.intermediate_tournament_card_shadow);
            hideCountdownView(holder);
            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.start_time));

            // Runs until the 3000 ms window ends. The interval is never shorter than the duration,
            // so onTick does no work and only onFinish matters. onFinish rebinds every row so this
            // card moves to its next phase. The holder keeps the timer; its next bind cancels it.
            holder.countDownTimer = new CountDownTimer((tournament.getStartTime() + 3000) - now, endTime - now) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // Any exception from the refresh is only logged at debug level.
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) { Log.d(TAG, "onFinish: " + e); }
                }
            }.start();
        } else if (now > (tournament.getStartTime() + 3000) && now <= endTime) {
            // Waits endTime - now ms, for example 45 000 ms, then rebinds all rows so the card
            // reaches its final phase.
            infoText = mContext.getResources().getString(R.string.tournament_exp);
            color = mContext.getResources().getColor(R.color.intermediate_tournament_card_border);
            shadowColor = mContext.getResources().getColor(R.color.intermediate_tournament_card_shadow);
            hideCountdownView(holder);
            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.ended_on));
            holder.countDownTimer = new CountDownTimer(endTime - now, endTime - now) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) { Log.d(TAG, "onFinish: " + e); }
                }
            }.start();
        } else {
            // Past endTime no timer is started, so the card stays in this phase until something
            // else triggers a rebind.
            if (Globals.myMiniTournamentsSet.contains(tournament.getMtid())) {
                infoText = mContext.getResources().getString(R.string.tournament_already_played);
                color = mContext.getResources().getColor(R.color.expired_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.expired_tournament_card_shadow);
            } else {
                // A new user sees tournament_t_exp instead of the replay text; a null userDetails
                // counts as not new.
                infoText = application.userDetails != null && application.userDetails.isNewUser() ? mContext.getResources().getString(R.string.tournament_t_exp) : mContext.getResources().getString(R.string.tournament_relive_open);
                color = mContext.getResources().getColor(R.color.relive_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.relive_tournament_card_shadow);
            }
            hideCountdownView(holder);
            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.start_time));
        }

        holder.infoTextView.setText(infoText);

        setColor(holder.infoRelativeLayout, holder.entryLayout, color, shadowColor);

        // A new listener is set on each bind, replacing the one from the holder's previous item,
        // and the captured final tournament keeps the id tied to this row.
        holder.rootFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickDisabled) {
                    Intent intent = new Intent(mContext, MiniTournamentDetailsActivity.class)
                            .putExtra("tournamentId", tournament.getMtid());
                    mContext.startActivity(intent);
                    clickDisabled = true;
                }
            }
        });

        // A negative cap shows only the count, for example 12; otherwise it shows count and cap,
        // for example 12/50.
        String registrationsText = String.valueOf(tournament.getNumRegistrations());
        if (tournament.getMaxParticipants() < 0) {
            holder.registrationsTextView.setText(registrationsText);
        } else {
            registrationsText += "/" + String.valueOf(tournament.getMaxParticipants());
            holder.registrationsTextView.setText(registrationsText);
        }
        holder.prizePoolTextView.setText(Functions.CoinsToRupeeString(tournament.getPotSize()));

        // The media icon shows only when there are tags and a non-empty assets URL; with no tags
        // both views are hidden. getTags() and getAssetsUrl() must not return null.
        if (tournament.getTags().size() > 0) {
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Functions.getTagsText(mContext, tournament.getTags(), 2, 2, mContext.getResources().getColor(R.color.tags_bg)));
            if (!tournament.getAssetsUrl().isEmpty()) {
                holder.mediaTagImageView.setVisibility(View.VISIBLE);
            } else holder.mediaTagImageView.setVisibility(View.GONE);
        } else {
            holder.tagsTextView.setVisibility(View.GONE);
            holder.mediaTagImageView.setVisibility(View.GONE);
        }

        if (tournament.getTopic() != null) {
            // The topic's toString() fills the endpoint's format pattern, and the bundled icon is
            // used while loading, on error and when there is no topic.
            String iconUrl = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, tournament.getTopic().toString());
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.category_icon)
                    .error(R.drawable.category_icon);
            // Glide is tied to the adapter's context here, while the on-tournament path uses the
            // application.
            Glide.with(mContext).setDefaultRequestOptions(requestOptions).load(iconUrl).into(holder.categoryImageView);
        } else {
            holder.categoryImageView.setImageResource(R.drawable.category_icon);
        }

        // For a pinned tournament that has not ended, the pin replaces the category icon;
        // INVISIBLE keeps the icon's space so the row does not shift.
        if (tournament.isPinned() && tournament.getEndTime() > BriririaClock.getCurrentTimestamp()) {
            holder.categoryImageView.setVisibility(View.INVISIBLE);
            holder.pinnedImageView.setVisibility(View.VISIBLE);
        } else {
            holder.categoryImageView.setVisibility(View.VISIBLE);
            holder.pinnedImageView.setVisibility(View.GONE);
        }
    }

    /**
     * On-tournament phases. If now <= startTime, the card counts down to the start. If startTime <
     * now <= registrationCloseTime, it counts down to registration close, with text and colour set
     * by whether the otid is in the global set. After that, it shows the fixed close time. No
     * phase timer is created here: the countdown view's end listener moves the card on, and the
     * last phase has no refresh.
     */
    private void configureOnTournamentViewHolder(TournamentViewHolder holder, int pos) {
        final OnTournamentMin tournament = (OnTournamentMin) tournaments.get(pos);
        int entryFee = tournament.getEntryFee();
        long registrationCloseTime = tournament.getRegistrationCloseTime(), startTime = tournament.getStartTime();
        String entryText;

        long now = BriririaClock.getCurrentTimestamp();
        // The fixed time shown is the registration close time, not the start time.
        String timeText = Functions.getDateTime(registrationCloseTime);
        String ampm = Functions.getDateAmPm(registrationCloseTime);

        int color, shadowColor;
        String infoText = "";

        entryText = entryFee > 0 ? Functions.CoinsToRupeeString(entryFee) : mContext.getResources().getString(R.string.free);

        SpannableString ss = new SpannableString(timeText + ampm);
        ss.setSpan(new RelativeSizeSpan(0.8f), 5, 7, 0);
        holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.end_time));
        holder.timeTextView.setText(ss);
        holder.nameTextView.setText(tournament.getName());
        holder.feeTextView.setText(entryText);

        holder.insuranceImageView.setVisibility(View.GONE);
        if (tournament.isInsuranceApplicable() && application.userDetails != null && application.userDetails.isInsured()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(1f);
        } else if (tournament.isInsuranceApplicable()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(0.5f);
        }

        if (now <= startTime) {
            infoText = mContext.getResources().getString(R.string.upcoming);
            color = mContext.getResources().getColor(R.color.active_tournament_card_border);
            shadowColor = mContext.getResources().getColor(R.color.active_tournament_card_shadow);
            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.starts_in));
            showCountdownView(holder, startTime - now);
        } else if (now <= tournament.getRegistrationCloseTime()) {
            // The same global-set check is used in the closed phase, so the registered look
            // carries through both phases.
            if (Globals.myOnTournamentsSet.contains(tournament.getOtid())) {
                infoText = mContext.getResources().getString(R.string.tournament_attempts_open);
                color = mContext.getResources().getColor(R.color.promo_banner_color_border);
                shadowColor = mContext.getResources().getColor(R.color.promo_banner_color_shadow);
            } else {
                infoText = mContext.getResources().getString(R.string.tournament_reg_open);
                color = mContext.getResources().getColor(R.color.active_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.active_tournament_card_shadow);
            }
            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.ends_in));
            // Counts down to registration close; for example, 5 400 000 ms left shows hours and
            // minutes.
            showCountdownView(holder, tournament.getRegistrationCloseTime() - now);
        } else {
            if (Globals.myOnTournamentsSet.contains(tournament.getOtid())) {
                infoText = mContext.getResources().getString(R.string.tournament_already_played);
                color = mContext.getResources().getColor(R.color.expired_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.expired_tournament_card_shadow);
            } else {
                infoText = mContext.getResources().getString(R.string.registrations_closed);
                color = mContext.getResources().getColor(R.color.relive_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.relive_tournament_card_shadow);
            }
            // Also cancels any timer left from a mini bind of this recycled holder.
            hideCountdownView(holder);
            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.ended_on));
        }

        holder.infoTextView.setText(infoText);

        setColor(holder.infoRelativeLayout, holder.entryLayout, color, shadowColor);

        holder.rootFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickDisabled) {
                    // Uses the same extra key as the mini path, but carries the otid and opens the
                    // on-tournament details screen.
                    Intent intent = new Intent(mContext, OnTournamentDetailsActivity.class)
                            .putExtra("tournamentId", tournament.getOtid());
                    mContext.startActivity(intent);
                    clickDisabled = true;
                }
            }
        });

        String registrationsText = String.valueOf(tournament.getNumRegistrations());
        if (tournament.getMaxParticipants() < 0) {
            holder.registrationsTextView.setText(registrationsText);
        } else {
            registrationsText += "/" + tournament.getMaxParticipants();
            holder.registrationsTextView.setText(registrationsText);
        }
        holder.prizePoolTextView.setText(Functions.CoinsToRupeeString(tournament.getPotSize()));

        if (tournament.getTags().size() > 0) {
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Functions.getTagsText(mContext, tournament.getTags(), 2, 2, mContext.getResources().getColor(R.color.tags_bg)));
            if (!tournament.getAssetsUrl().isEmpty()) {
                holder.mediaTagImageView.setVisibility(View.VISIBLE);
            } else holder.mediaTagImageView.setVisibility(View.GONE);
        } else {
            holder.tagsTextView.setVisibility(View.GONE);
            holder.mediaTagImageView.setVisibility(View.GONE);
        }

        if (tournament.getTopic() != null) {
            String iconUrl = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, tournament.getTopic().toString());
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.category_icon)
                    .error(R.drawable.category_icon);
            Glide.with(application).setDefaultRequestOptions(requestOptions).load(iconUrl).into(holder.categoryImageView);
        } else {
            holder.categoryImageView.setImageResource(R.drawable.category_icon);
        }

        // The pin stays until registration closes, not until an end time.
        if (tournament.isPinned() && tournament.getRegistrationCloseTime() > BriririaClock.getCurrentTimestamp()) {
            holder.categoryImageView.setVisibility(View.INVISIBLE);
            holder.pinnedImageView.setVisibility(View.VISIBLE);
        } else {
            holder.categoryImageView.setVisibility(View.VISIBLE);
            holder.pinnedImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the end listener and cancels the phase timer so a recycled holder's countdown or timer
     * can no longer trigger a refresh for a card that no longer counts down.
     */
    private void hideCountdownView(final TournamentViewHolder holder) {
        holder.timerLinearLayout.setVisibility(View.GONE);
        holder.timeTextView.setVisibility(View.VISIBLE);
        holder.countdownView.setOnCountdownEndListener(null);
        if (holder.countDownTimer != null) holder.countDownTimer.cancel();
    }

    /**
     * The format is chosen before starting, from the same remaining time. When the countdown ends,
     * all rows are rebound so the card changes phase. A phase timer left from an earlier bind is
     * cancelled.
     */
    private void showCountdownView(final TournamentViewHolder holder, long diff) {
        if (holder.countDownTimer != null) holder.countDownTimer.cancel();
        configureCountDown(holder.countdownView, diff);
        holder.timerLinearLayout.setVisibility(View.VISIBLE);
        holder.timeTextView.setVisibility(View.GONE);
        holder.countdownView.start(diff);
        holder.countdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Picks units from the remaining time: days and hours above 24 h (86 400 000 ms), hours and
     * minutes between 1 h and 24 h, minutes and seconds under 1 h. Under 3 minutes (180 000 ms),
     * digits and suffixes use promo_banner_color_shadow. A diff of exactly 86 400 000 or 3 600 000
     * matches no branch and leaves the view's earlier format. Example: diff = 150 000 gives
     * minutes and seconds in the highlight colour.
     */
    public void configureCountDown(CountdownView countdownView, long diff) {
        if (diff > (24 * 3600000)) {
            countdownView.customTimeShow(true, true, false, false, false);
            countdownView.dynamicShow(new DynamicConfig.Builder().setSuffixDay("d").setSuffixHour("h").setShowDay(true).setShowHour(true).build());
        } else if (diff < (24 * 3600000) && diff > (3600000)) {
            countdownView.customTimeShow(false, true, true, false, false);
            countdownView.dynamicShow(new DynamicConfig.Builder().setSuffixHour("h").setSuffixMinute("m").setShowHour(true).setShowMinute(true).build());
        } else if (diff < 3600000) {
            countdownView.customTimeShow(false, false, true, true, false);
            countdownView.dynamicShow(new DynamicConfig.Builder().setSuffixMinute("m").setSuffixSecond("s")
                    .setSuffixTextColor(diff < (3 * 60000) ? mContext.getResources().getColor(R.color.promo_banner_color_shadow) : mContext.getResources().getColor(R.color.card_text_color))
                    .setTimeTextColor(diff < (3 * 60000) ? mContext.getResources().getColor(R.color.promo_banner_color_shadow) : mContext.getResources().getColor(R.color.card_text_color))
                    .setShowMinute(true).setShowSecond(true).build());
        }
    }

    /**
     * The info layout gets color for its first two colours and shadowColor for the third. The
     * entry layout gets shadowColor for all three.
     */
    public void setColor(BorderedLayout infoLayout, BorderedLayout entryLayout, int color, int shadowColor) {
        infoLayout.setLayoutColors(color, color, shadowColor);
        entryLayout.setLayoutColors(shadowColor, shadowColor, shadowColor);
    }


    /**
     * Caches the card's views once per inflated cell; countDownTimer is the only field that
     * carries state from one bind to the next.
     */
    class TournamentViewHolder extends RecyclerView.ViewHolder {
        TextView timeTextView, feeTextView, infoTextView, nameTextView, registrationsTextView, prizePoolTextView, tagsTextView, tournamentTimeLabel;
        CountdownView countdownView;
        BorderedLayout infoRelativeLayout, entryLayout, tournamentCardLayout;
        LinearLayout timerLinearLayout;
        ImageView mediaTagImageView, categoryImageView, pinnedImageView, insuranceImageView;
        FrameLayout rootFrameLayout;
        /**
         * Assigned only by the two timed mini phases, and null until the first of them runs on
         * this holder.
         */
        CountDownTimer countDownTimer;

        TournamentViewHolder(View v) {
            super(v);
            timeTextView = v.findViewById(R.id.timeTextView);
            feeTextView = v.findViewById(R.id.feeTextView);
            timeTextView = v.findViewById(R.id.timeTextView);
            countdownView = v.findViewById(R.id.countdownView);
            infoTextView = v.findViewById(R.id.infoTextView);
            nameTextView = v.findViewById(R.id.nameTextView);
            infoRelativeLayout = v.findViewById(R.id.infoRelativeLayout);
            timerLinearLayout = v.findViewById(R.id.timerLinearLayout);
            rootFrameLayout = v.findViewById(R.id.rootFrameLayout);
            entryLayout = v.findViewById(R.id.entryLayout);
            registrationsTextView = v.findViewById(R.id.registrationsTextView);
            prizePoolTextView = v.findViewById(R.id.prizePoolTextView);
            tagsTextView = v.findViewById(R.id.tagsTextView);
            mediaTagImageView = v.findViewById(R.id.mediaTagImageView);
            categoryImageView = v.findViewById(R.id.categoryImageView);
            pinnedImageView = v.findViewById(R.id.pinnedImageView);
            tournamentCardLayout = v.findViewById(R.id.tournamentCard);
            tournamentTimeLabel = v.findViewById(R.id.tournamentTimeLabel);
            insuranceImageView = v.findViewById(R.id.insuranceImageView);
        }
    }
}
