/*
 * Shows the breakdown of one transaction: either a ticket change, or its play money, winnings and
 * bonus parts. setValues stores the four amounts. onCreate, run on the first show, picks which
 * layout to show, prints each amount without its sign, and colours it by sign through setColor.
 */
package in.bririria.gold.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.bririria.gold.R;
import in.bririria.gold.util.Functions;

import java.util.Objects;

public class TransactionDetailDialog extends Dialog {
    Context mContext;

    /**
     * These boxed Integers start null, and onCreate unboxes them, so setValues must be called
     * before the dialog is shown.
     */
    Integer playMoney;
    Integer winnings;
    Integer bonusMoney;
    Integer tickets;

    TextView playMoneyTextView;
    TextView winningsTextView;
    TextView bonusMoneyTextView;
    TextView ticketsTextView;
    LinearLayout ticketLayout;
    LinearLayout moneyLayout;

    public TransactionDetailDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_transaction_detail);

        ImageView cancelButton = findViewById(R.id.cancelButton);
        this.playMoneyTextView = findViewById(R.id.playMoneyTextView);
        this.winningsTextView = findViewById(R.id.winningsTextView);
        this.bonusMoneyTextView = findViewById(R.id.bonusMoneyTextView);

        this.ticketsTextView = findViewById(R.id.ticketsTextView);
        this.ticketLayout = findViewById(R.id.ticketLayout);
        this.moneyLayout = findViewById(R.id.moneyLayout);

        this.ticketLayout.setVisibility(View.GONE);
        this.moneyLayout.setVisibility(View.GONE);
        // Any non-zero ticket change shows only the ticket row and none of the money rows. For
        // example, tickets -2 prints "2" in the negative colour.
        if (this.tickets != 0) {
            this.ticketLayout.setVisibility(View.VISIBLE);
            this.ticketsTextView.setText(String.valueOf(Math.abs(this.tickets)));
            setColor(this.tickets, this.ticketsTextView);
        } else {
            // With tickets at 0, all three money values are shown, even those that are zero.
            this.moneyLayout.setVisibility(View.VISIBLE);
            this.playMoneyTextView.setText(Functions.CoinsToRupeeString(Math.abs(this.playMoney)));
            this.winningsTextView.setText(Functions.CoinsToRupeeString(Math.abs(this.winnings)));
            this.bonusMoneyTextView.setText(Functions.CoinsToRupeeString(Math.abs(this.bonusMoney)));
            setColor(this.playMoney, this.playMoneyTextView);
            setColor(this.winnings, this.winningsTextView);
            setColor(this.bonusMoney, this.bonusMoneyTextView);
        }


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public TransactionDetailDialog setValues(int playMoney, int winnings, int bonusMoney, int tickets) {
        this.playMoney = playMoney;
        this.winnings = winnings;
        this.bonusMoney = bonusMoney;
        this.tickets = tickets;
        return this;
    }

    /**
     * Positive amounts get one colour and negative amounts another, while zero keeps the layout's
     * default colour. Since the text shows only Math.abs of the value, colour is the only sign of
     * direction.
     */
    private void setColor(int money, TextView textView) {
        if (money > 0) {
            textView.setTextColor(mContext.getResources().getColor(R.color.relive_tournament_card_border));
        } else if (money < 0) {
            textView.setTextColor(mContext.getResources().getColor(R.color.promo_banner_color_border));
        }
    }
}
