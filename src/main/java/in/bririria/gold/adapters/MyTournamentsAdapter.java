/*
 * Fills a RecyclerView with a mixed list of tournaments, where each item is either a
 * MiniTournamentMin or an OnTournamentMin and both kinds use the same row_tournament card.
 * onBindViewHolder checks the item's runtime type and passes the holder to one of two configure
 * methods. Each reads the current time from BriririaClock and picks a status text, border colours,
 * and either a live countdown or a fixed date. A running countdown calls notifyDataSetChanged when
 * it ends, so every row is bound again and can move to its next state. Tapping a card opens the
 * matching details screen with the tournament id, then sets the shared clickDisabled flag, which
 * blocks later taps.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import java.util.ArrayList;

public class MyTournamentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for every resource lookup and as the source of the details intents.
     */
    private Context mContext;
    /**
     * Read for the user's insurance status on each bind, and used as the Glide context for
     * category icons.
     */
    private BriririaApplication application;

    private String TAG = MyTournamentsAdapter.class.getSimpleName();
    /**
     * Holds MiniTournamentMin and OnTournamentMin items side by side; getItemViewType and
     * onBindViewHolder tell them apart with instanceof.
     */
    private ArrayList<Object> tournaments;
    /**
     * Shared by every row. The first tap on any card sets it, and later taps do nothing until it
     * is set back to false from outside this class, since nothing here clears it.
     */
    public boolean clickDisabled = false;

    /**
     * Holds the views of one inflated row_tournament card, looked up once per holder so rebinding
     * only changes their contents. Both tournament kinds use this same holder.
     */
    class TournamentViewHolder extends RecyclerView.ViewHolder {

        TextView timeTextView;
        TextView feeTextView;
        CountdownView countdownView;
        TextView infoTextView;
        TextView nameTextView;

        BorderedLayout infoRelativeLayout;
        LinearLayout timerLinearLayout;
        FrameLayout rootFrameLayout;
        BorderedLayout entryLayout;
        TextView registrationsTextView;
        TextView prizePoolTextView;
        TextView tagsTextView;
        ImageView mediaTagImageView;
        ImageView categoryImageView;
        TextView tournamentTimeLabel;

        BorderedLayout dateRelativeLayout;
        TextView dateTextView;
        BorderedLayout tournamentCardLayout;
        ImageView insuranceImageView;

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
            dateRelativeLayout = itemView.findViewById(R.id.dateRelativeLayout);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            tournamentCardLayout = itemView.findViewById(R.id.tournamentCard);
            insuranceImageView = itemView.findViewById(R.id.insuranceImageView);

        }
    }

    /**
     * The list is kept by reference, so any change the caller makes must be followed by a notify
     * call. The context's application must be a BriririaApplication, or the cast throws.
     */
    public MyTournamentsAdapter(ArrayList<Object> tournaments, Context mContext) {
        this.tournaments = tournaments;
        this.mContext = mContext;
        this.application = (BriririaApplication) mContext.getApplicationContext();
    }

    /**
     * Every view type, including 1, inflates the same card layout, so the type only steers
     * binding.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        TournamentViewHolder holder;
        switch (viewType) {
            case 0:
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tournament, parent, false);
                holder = new TournamentViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Type 0 rows are split by runtime type. Any other type goes straight to the mini binding,
        // which casts the item to MiniTournamentMin.
        if (holder.getItemViewType() != 0) {
            configureMiniTournamentViewHolder((TournamentViewHolder) holder, position);
        } else {
            TournamentViewHolder tournamentHolder = (TournamentViewHolder) holder;
            if (tournaments.get(position) instanceof OnTournamentMin) {
                configureOnTournamentViewHolder(tournamentHolder, position);
            } else {
                configureMiniTournamentViewHolder(tournamentHolder, position);
            }
        }
    }

    /**
     * Binds a mini tournament card with two states. It shows registered, with a countdown, while
     * the clock is at or before the offset start time, and already played, with a fixed date,
     * afterwards.
     */
    private void configureMiniTournamentViewHolder(TournamentViewHolder holder, final int position) {

        MiniTournamentMin tournament = (MiniTournamentMin) tournaments.get(position);
        int fee = tournament.getEntryFee();
        // The offset start time drives the printed time, the pretty date and the countdown.
        long startTime = tournament.getStartTimeWithOffset();
        long currentTime = BriririaClock.getCurrentTimestamp();

        String date = Functions.getDateTime(startTime);
        String dateAmPm = Functions.getDateAmPm(startTime);
        String datePretty = Functions.getDatePretty(startTime);
        // A fee of zero or less shows the free label instead of a rupee amount.
        String entryFeeText = fee > 0 ? Functions.CoinsToRupeeString(fee) : mContext.getResources().getString(R.string.free);

        SpannableString dateTimeText = new SpannableString(date + dateAmPm);
        // Shrinks the characters at indexes 5 and 6 of the joined date and am/pm text to 80% size.
        // SpannableString throws IndexOutOfBoundsException if the joined text is shorter than 7
        // characters.
        dateTimeText.setSpan(new RelativeSizeSpan(0.8f), 5, 7, 0);

        holder.timeTextView.setText(dateTimeText);
        holder.nameTextView.setText(tournament.getName());
        holder.feeTextView.setText(entryFeeText);

        /*Insurance*/
        holder.insuranceImageView.setVisibility(View.GONE);
        // The icon is hidden first so a recycled row never keeps it. An eligible tournament then
        // shows it fully opaque if the loaded user is insured, and at half opacity when the user
        // is not insured or no user details are loaded.
        if (tournament.isInsuranceApplicable() && application.userDetails != null && application.userDetails.isInsured()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(1f);
        } else if (tournament.isInsuranceApplicable()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(0.5f);
        }

        int color;
        int shadowColor;

        // Equal times count as registered. Example: a start of 10,000 and a now of 4,000 give a
        // 6,000 ms countdown, which configureCountDown shows as minutes and seconds in the warning
        // colour.
        if (currentTime <= startTime) {
            //Registered
            holder.infoTextView.setText(mContext.getResources().getString(R.string.tournament_registered));
            color = mContext.getResources().getColor(R.color.promo_banner_color_border);
            shadowColor = mContext.getResources().getColor(R.color.promo_banner_color_shadow);
            setColor(holder.infoRelativeLayout, holder.entryLayout, color, shadowColor);

            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.starts_in));
            long millisTo = startTime - currentTime;
            showCountdownView(holder, millisTo);
        } else {
            //Already played
            holder.infoTextView.setText(mContext.getResources().getString(R.string.tournament_already_played));
            color = mContext.getResources().getColor(R.color.expired_tournament_card_border);
            shadowColor = mContext.getResources().getColor(R.color.expired_tournament_card_shadow);
            setColor(holder.infoRelativeLayout, holder.entryLayout, color, shadowColor);

            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.start_time));
            // hideCountdownView also hides the insurance icon, so an already played card never
            // shows it, whatever was set above.
            hideCountdownView(holder, datePretty);
        }

        // Each bind sets a new listener that replaces the one from the row's previous item, so a
        // tap opens the item now shown. For mini tournaments the id extra comes from getMtid.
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

        String regString = String.valueOf(tournament.getNumRegistrations());
        // A negative maximum prints only the count. For example, 12 registrations with a maximum
        // of 50 give 12/50, and with a maximum of -1 just 12.
        if (tournament.getMaxParticipants() < 0) {
            holder.registrationsTextView.setText(regString);
        } else {
            regString += "/" + String.valueOf(tournament.getMaxParticipants());
            holder.registrationsTextView.setText(regString);
        }

        holder.prizePoolTextView.setText(Functions.CoinsToRupeeString(tournament.getPotSize()));
        // The media icon can only appear together with the tags. With no tags both are hidden,
        // even when an assets URL is set.
        if (tournament.getTags().size() > 0) {
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Functions.getTagsText(mContext, tournament.getTags(), 2, 2, mContext.getResources().getColor(R.color.tags_bg)));
            if (!tournament.getAssetsUrl().isEmpty()) {
                holder.mediaTagImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mediaTagImageView.setVisibility(View.GONE);
            }
        } else {
            holder.tagsTextView.setVisibility(View.GONE);
            holder.mediaTagImageView.setVisibility(View.GONE);
        }

        if (tournament.getTopic() != null) {
            // A topic fills the category URL template, and the same drawable serves as the
            // placeholder while loading and the fallback on error. Loading through the application
            // context ties the request to the application's lifetime rather than to one screen.
            String imageUrl = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, tournament.getTopic().toString());
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.category_icon).error(R.drawable.category_icon);
            Glide.with(application).setDefaultRequestOptions(requestOptions).load(imageUrl).into(holder.categoryImageView);
        } else {
            // Without a topic the default drawable is set directly, so a recycled row does not
            // keep another item's icon.
            holder.categoryImageView.setImageResource(R.drawable.category_icon);
        }
        // A row recycled from an on-tournament card had its colours and a selected media icon.
        holder.mediaTagImageView.setSelected(false);
        holder.tournamentCardLayout.setLayoutColors(mContext.getResources().getColor(R.color.card_foreground_color), mContext.getResources().getColor(R.color.card_foreground_color), mContext.getResources().getColor(R.color.card_shadow_color));
    }

    /**
     * Binds an on tournament card. Its state depends on the start time, the registration close
     * time, the end time and whether the user is in the global set.
     */
    private void configureOnTournamentViewHolder(TournamentViewHolder holder, final int position) {
        // Final because the click listener below reads its id.
        final OnTournamentMin tournament = (OnTournamentMin) tournaments.get(position);
        int fee = tournament.getEntryFee();
        long registrationCloseTime = tournament.getRegistrationCloseTime();
        long tournamentStartTime = tournament.getStartTime();
        long currentTimestamp = BriririaClock.getCurrentTimestamp();

        // The printed time uses the registration close time, while the pretty date shown in the
        // static states comes from the start time.
        String date = Functions.getDateTime(registrationCloseTime);
        String dateAmPm = Functions.getDateAmPm(registrationCloseTime);
        String datePretty = Functions.getDatePretty(tournamentStartTime);
        String entryFeeText = fee > 0 ? Functions.CoinsToRupeeString(fee) : mContext.getResources().getString(R.string.free);

        SpannableString dateTimeText = new SpannableString(date + dateAmPm);
        dateTimeText.setSpan(new RelativeSizeSpan(0.8f), 5, 7, 0);

        // End time is the default label. The upcoming, open and ended branches overwrite it, so
        // only the registration closed state keeps it.
        holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.end_time));
        holder.timeTextView.setText(dateTimeText);
        holder.nameTextView.setText(tournament.getName());
        holder.feeTextView.setText(entryFeeText);

        /*Insurance*/
        holder.insuranceImageView.setVisibility(View.GONE);
        if (tournament.isInsuranceApplicable() && application.userDetails != null && application.userDetails.isInsured()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(1f);
        } else if (tournament.isInsuranceApplicable()) {
            holder.insuranceImageView.setVisibility(View.VISIBLE);
            holder.insuranceImageView.setAlpha(0.5f);
        }

        String statusText;
        int color;
        int shadowColor;
        // States are tried in order: at or before start, at or before registration close, before
        // end, then ended. Example with start 1,000, close 5,000 and end 9,000: now 500 counts
        // down 500 ms to start, now 3,000 counts down 2,000 ms to close, now 7,000 is closed with
        // a fixed date, and now 9,000 or later is ended.
        if (currentTimestamp <= tournamentStartTime) {
            // Upcoming
            statusText = mContext.getResources().getString(R.string.upcoming);
            color = mContext.getResources().getColor(R.color.active_tournament_card_border);
            shadowColor = mContext.getResources().getColor(R.color.active_tournament_card_shadow);

            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.starts_in));
            long millisTo = tournamentStartTime - currentTimestamp;
            showCountdownView(holder, millisTo);
        } else if (currentTimestamp <= tournament.getRegistrationCloseTime()) {
            // Reaching this branch means the start time has passed. Whether the tournament id is
            // in the global set picks attempts open over registrations open, and both count down
            // to the close time.
            if (Globals.myOnTournamentsSet.contains(tournament.getOtid())) {
                statusText = mContext.getResources().getString(R.string.tournament_attempts_open);
                color = mContext.getResources().getColor(R.color.promo_banner_color_border);
                shadowColor = mContext.getResources().getColor(R.color.promo_banner_color_shadow);
            } else {
                // Registrations Open
                statusText = mContext.getResources().getString(R.string.tournament_reg_open);
                color = mContext.getResources().getColor(R.color.active_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.active_tournament_card_shadow);
            }

            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.ends_in));
            long millisTo = tournament.getRegistrationCloseTime() - currentTimestamp;
            showCountdownView(holder, millisTo);
        } else if (currentTimestamp > tournament.getRegistrationCloseTime() && currentTimestamp < tournament.getEndTime()) {
            // Registration Closed
            statusText = mContext.getResources().getString(R.string.registrations_closed);
            color = mContext.getResources().getColor(R.color.expired_tournament_card_border);
            shadowColor = mContext.getResources().getColor(R.color.expired_tournament_card_shadow);
            hideCountdownView(holder, datePretty);
        } else {
            // Tournament ended
            if (Globals.myOnTournamentsSet.contains(tournament.getOtid())) {
                statusText = mContext.getResources().getString(R.string.tournament_already_played);
                color = mContext.getResources().getColor(R.color.expired_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.expired_tournament_card_shadow);
            } else {
                statusText = mContext.getResources().getString(R.string.tournament_t_exp);
                color = mContext.getResources().getColor(R.color.relive_tournament_card_border);
                shadowColor = mContext.getResources().getColor(R.color.relive_tournament_card_shadow);
            }

            holder.tournamentTimeLabel.setText(mContext.getResources().getString(R.string.ended_on));
            hideCountdownView(holder, datePretty);
        }

        // Status text and colours are applied once here after every branch has chosen them,
        // whereas the mini binding applies them inside each branch.
        holder.infoTextView.setText(statusText);
        setColor(holder.infoRelativeLayout, holder.entryLayout, color, shadowColor);

        // Works like the mini card's tap handling, but the id comes from getOtid and the on
        // tournament details screen opens.
        holder.rootFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickDisabled) {
                    Intent intent = new Intent(mContext, OnTournamentDetailsActivity.class)
                            .putExtra("tournamentId", tournament.getOtid());
                    mContext.startActivity(intent);
                    clickDisabled = true;
                }
            }
        });

        // Uses the same count or count/maximum format as the mini card.
        String regString = String.valueOf(tournament.getNumRegistrations());
        if (tournament.getMaxParticipants() < 0) {
            holder.registrationsTextView.setText(regString);
        } else {
            regString += "/" + tournament.getMaxParticipants();
            holder.registrationsTextView.setText(regString);
        }

        holder.prizePoolTextView.setText(Functions.CoinsToRupeeString(tournament.getPotSize()));
        if (tournament.getTags().size() > 0) {
            holder.tagsTextView.setVisibility(View.VISIBLE);
            holder.tagsTextView.setText(Functions.getTagsText(mContext, tournament.getTags(), 2, 2, mContext.getResources().getColor(R.color.tags_bg)));
            if (!tournament.getAssetsUrl().isEmpty()) {
                holder.mediaTagImageView.setVisibility(View.VISIBLE);
                // The selected state is set here and cleared in the mini binding, so a recycled
                // row switches it when it changes kind.
                holder.mediaTagImageView.setSelected(true);
            } else {
                holder.mediaTagImageView.setVisibility(View.GONE);
            }
        } else {
            holder.tagsTextView.setVisibility(View.GONE);
            holder.mediaTagImageView.setVisibility(View.GONE);
        }

        if (tournament.getTopic() != null) {
            String imageUrl = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, tournament.getTopic().toString());
            RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.category_icon).error(R.drawable.category_icon);
            Glide.with(application).setDefaultRequestOptions(requestOptions).load(imageUrl).into(holder.categoryImageView);
        } else {
            holder.categoryImageView.setImageResource(R.drawable.category_icon);
        }
        // The outer card gets the on colours on every bind; the mini binding puts back the default
        // card colours.
        holder.tournamentCardLayout.setLayoutColors(mContext.getResources().getColor(R.color.on_color_button), mContext.getResources().getColor(R.color.on_color_border), mContext.getResources().getColor(R.color.on_color_shadow));
    }

    @Override
    public int getItemCount() {
        return tournaments.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (tournaments.get(position) instanceof MiniTournamentMin || tournaments.get(position) instanceof OnTournamentMin) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Switches a row to the fixed-date display. Clearing the end listener stops a countdown from
     * an earlier binding of this row from refreshing the list. Hiding the insurance icon here
     * works because both binders call this after their insurance step.
     */
    private void hideCountdownView(TournamentViewHolder holder, String datePrettyString) {
        holder.timerLinearLayout.setVisibility(View.GONE);
        holder.timeTextView.setVisibility(View.VISIBLE);
        holder.countdownView.setOnCountdownEndListener(null);
        holder.dateRelativeLayout.setVisibility(View.VISIBLE);
        holder.insuranceImageView.setVisibility(View.GONE);
        holder.dateTextView.setText(datePrettyString);
    }

    /**
     * Hides the fixed-date views and styles the countdown for the remaining time before starting
     * it, so the first frame already uses the right fields.
     */
    private void showCountdownView(TournamentViewHolder holder, long millis) {
        holder.dateRelativeLayout.setVisibility(View.GONE);
        holder.timeTextView.setVisibility(View.GONE);
        configureCountDown(holder.countdownView, millis);
        holder.timerLinearLayout.setVisibility(View.VISIBLE);
        holder.countdownView.start(millis);

        holder.countdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                // Rebinding all rows lets the ended card, and any others, work out their state
                // again from the clock.
                notifyDataSetChanged();
            }
        });
    }

    public void configureCountDown(CountdownView countdownView, long millis) {
        // Picks the countdown fields from the remaining milliseconds. Over 86,400,000 (one day)
        // shows days and hours, between 3,600,000 (one hour) and one day shows hours and minutes,
        // and under one hour shows minutes and seconds. Example: 90,000,000 ms gives days and
        // hours, and 7,200,000 ms gives hours and minutes.
        if (millis > 86400000) {
            countdownView.customTimeShow(true, true, false, false, false);

            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixDay("d")
                    .setSuffixHour("h")
                    .setShowDay(true)
                    .setShowHour(true)
                    .build();
            countdownView.dynamicShow(dynamicConfig);
        } else if (millis < 86400000 && millis > 3600000) {

            countdownView.customTimeShow(false, true, true, false, false);
            DynamicConfig dynamicConfig = new DynamicConfig.Builder()
                    .setSuffixHour("h")
                    .setSuffixMinute("m")
                    .setShowHour(true)
                    .setShowMinute(true)
                    .build();
            countdownView.dynamicShow(dynamicConfig);

        } else if (millis < 3600000) {
            countdownView.customTimeShow(false, false, true, true, false);
            DynamicConfig dynamicConfig;

            // Under 180,000 ms (three minutes) the digits and suffixes take the promo shadow
            // colour; otherwise they take the card text colour. Example: 120,000 ms left gets the
            // promo colour, and 600,000 ms the card text colour.
            if (millis < 180000)
                dynamicConfig = new DynamicConfig.Builder()
                        .setSuffixMinute("m")
                        .setSuffixSecond("s")
                        .setSuffixTextColor(mContext.getResources().getColor(R.color.promo_banner_color_shadow))
                        .setTimeTextColor(mContext.getResources().getColor(R.color.promo_banner_color_shadow))
                        .setShowMinute(true)
                        .setShowSecond(true)
                        .build();
            else {
                dynamicConfig = new DynamicConfig.Builder()
                        .setSuffixMinute("m")
                        .setSuffixSecond("s")
                        .setSuffixTextColor(mContext.getResources().getColor(R.color.card_text_color))
                        .setTimeTextColor(mContext.getResources().getColor(R.color.card_text_color))
                        .setShowMinute(true)
                        .setShowSecond(true)
                        .build();
            }
            countdownView.dynamicShow(dynamicConfig);
        }
    }

    /**
     * Paints the status box with the main colour in its first two slots and the shadow colour in
     * its third, and paints the entry box with the shadow colour in all three.
     */
    public void setColor(BorderedLayout infoRelativeLayout, BorderedLayout entryLayout, int color, int shadowColor) {
        infoRelativeLayout.setLayoutColors(color, color, shadowColor);
        entryLayout.setLayoutColors(shadowColor, shadowColor, shadowColor);
    }
}
