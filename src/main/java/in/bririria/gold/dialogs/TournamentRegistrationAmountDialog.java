/*
 * Lets the user pay a tournament entry with money or with tickets. setTexts and setDisclaimer
 * store the strings, and the two listener setters store the handlers. onCreate, run on the first
 * show, hides every optional section and then reveals each one whose string is non-empty. Taps on
 * the money and ticket areas go to the matching listener along with the dialog itself, and the
 * close icon dismisses. createFormattedString colours one phrase inside the ticket info text.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.Objects;

public class TournamentRegistrationAmountDialog extends Dialog {
    private String value1;
    private String value2;
    private String header1;
    private String header2;
    private String disclaimer;
    /**
     * This is the only string with a default. value1, value2 and disclaimer start null, so
     * setTexts and setDisclaimer must both be called before show, with non-null strings, because
     * onCreate calls isEmpty on them.
     */
    private String tickets = "";
    private SelectTicketListener selectTicketListener;
    private SelectMoneyListener selectMoneyListener;
    private BriririaApplication application;

    public TournamentRegistrationAmountDialog(Context context) {
        super(context);
        this.application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_tournament_registration_amount);

        BorderedLayout selectMoney = findViewById(R.id.selectMoney);
        BorderedLayout selectTicket = findViewById(R.id.selectTicket);
        ImageView cancelButton = findViewById(R.id.cancelButton);

        TextView textViewHeader1 = findViewById(R.id.textViewHeader1);
        TextView textViewHeader2 = findViewById(R.id.textViewHeader2);
        TextView textViewFooter1 = findViewById(R.id.textViewFooter1);
        TextView textViewFooter2 = findViewById(R.id.textViewFooter2);
        TextView ticketsTextView = findViewById(R.id.ticketsTextView);
        TextView disclaimerTextView = findViewById(R.id.disclaimerTextView);

        LinearLayout deductLayout2 = findViewById(R.id.deductLayout2);
        RelativeLayout ticketLayout = findViewById(R.id.ticketLayout);
        RelativeLayout moneyLayout = findViewById(R.id.moneyLayout);
        TextView orText = findViewById(R.id.orTextView);
        TextView ticketInfoTextView = findViewById(R.id.ticketInfoTextView);

        // Starting with every optional section hidden means each later check only has to turn one
        // on.
        deductLayout2.setVisibility(View.GONE);
        ticketLayout.setVisibility(View.GONE);
        moneyLayout.setVisibility(View.GONE);
        orText.setVisibility(View.GONE);
        disclaimerTextView.setVisibility(View.GONE);

        // value1 controls the money option: its header and value are filled in and moneyLayout
        // appears. For example, a value1 of "" hides the money choice entirely.
        if (!value1.isEmpty()) {
            textViewHeader1.setText(header1);
            textViewFooter1.setText(value1);
            moneyLayout.setVisibility(View.VISIBLE);
        }

        // value2 only fills and shows the second deduction line; it has no click target of its
        // own.
        if (!value2.isEmpty()) {
            textViewHeader2.setText(header2);
            textViewFooter2.setText(value2);
            deductLayout2.setVisibility(View.VISIBLE);
        }

        // A non-empty ticket count shows the ticket option with its info text, in which the
        // tickets_info_text2 phrase is coloured inside tickets_info_text1.
        if (!tickets.isEmpty()) {
            ticketsTextView.setText(tickets);
            SpannableString ticketInfoText = createFormattedString(getContext().getResources().getString(R.string.tickets_info_text1), getContext().getResources().getString(R.string.tickets_info_text2), getContext().getResources().getColor(R.color.active_tournament_card_border));
            ticketInfoTextView.setText(ticketInfoText);
            ticketLayout.setVisibility(View.VISIBLE);
        }

        // The "or" divider appears only when both the money and the ticket options are visible.
        if (!value1.isEmpty() && !tickets.isEmpty()) {
            orText.setVisibility(View.VISIBLE);

        }

        if (!disclaimer.isEmpty()) {
            disclaimerTextView.setText(disclaimer);
            disclaimerTextView.setVisibility(View.VISIBLE);
        }

        // Both listeners are called without a null check, so each must be set whenever its option
        // can be shown and tapped.
        selectTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTicketListener.onClick(TournamentRegistrationAmountDialog.this);
            }
        });

        selectMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMoneyListener.onClick(TournamentRegistrationAmountDialog.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface SelectTicketListener {
        void onClick(TournamentRegistrationAmountDialog dialog);
    }

    public interface SelectMoneyListener {
        void onClick(TournamentRegistrationAmountDialog dialog);
    }

    public TournamentRegistrationAmountDialog setTexts(String header1, String value1, String header2, String value2, String tickets) {
        this.header1 = header1;
        this.value1 = value1;
        this.header2 = header2;
        this.value2 = value2;
        this.tickets = tickets;
        return this;
    }

    public TournamentRegistrationAmountDialog setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
        return this;
    }

    public TournamentRegistrationAmountDialog selectMoneyListener(SelectMoneyListener selectMoneyListener) {
        this.selectMoneyListener = selectMoneyListener;
        return this;
    }

    public TournamentRegistrationAmountDialog selectTicketListener(SelectTicketListener selectTicketListener) {
        this.selectTicketListener = selectTicketListener;
        return this;
    }

    /**
     * Precondition: subStringText must occur in text, because a missing phrase gives startIndex -1
     * and setSpan rejects a negative start. For example, text "Use tickets now" with subStringText
     * "tickets" gives startIndex 4 and endIndex 11, colouring characters 4 to 10. Only the first
     * occurrence is coloured.
     */
    public SpannableString createFormattedString(String text, String subStringText, int subStringColor) {
        int startIndex = 0;
        int endIndex = 0;

        int length = subStringText.length();
        startIndex = text.indexOf(subStringText);
        endIndex = startIndex + length;

        SpannableString spannableString = new SpannableString(text);
        // With EXCLUSIVE_INCLUSIVE, text inserted right after the phrase takes the colour, but
        // text inserted before it does not.
        spannableString.setSpan(new ForegroundColorSpan(subStringColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannableString;
    }


}
