/*
 * Shows a paged wallet passbook: one row per entry, plus a trailing loader row while nextToken is
 * not -1. Binding an entry sets the message, time, amount, arrow and icon. The colours and icons
 * follow the sign of the total coins, or of the tickets when the coin total is zero. Binding the
 * row four places before the end calls Callback.getMoreTransactions with nextToken, and tapping an
 * entry opens TransactionDetailDialog with its four counts. passbookEntries and nextToken are
 * public, and getItemCount reads both on every call.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.wallet.PassbookResponse;
import in.bririria.gold.dialogs.TransactionDetailDialog;
import in.bririria.gold.util.Functions;
import in.bririria.gold.util.customviews.BorderedLayout;

import java.util.ArrayList;

public class UserTransactionAdapter extends RecyclerView.Adapter<UserTransactionAdapter.ViewHolder> {
/**
 * View type codes. The position equal to the entry count is the loader row.
 */
private final int ITEM_TRANSACTION = 0;
private final int ITEM_LOADER = 1;
    private BriririaApplication application;
    public ArrayList<PassbookResponse.PassbookEntry> passbookEntries;
    private Callback callback;
    /**
     * A value of -1 marks that no further page exists: it hides the loader row and stops page
     * requests. Any other value is passed to getMoreTransactions.
     */
    public Long nextToken;
    private Context mContext;

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView messageTextView;
        TextView amountTextView;
        TextView timeTextView;
        ImageView pictureImageView;
        ImageView arrowImageView;
        BorderedLayout transactionItem;

        ViewHolder(View itemView) {
            super(itemView);

            this.messageTextView = itemView.findViewById(R.id.messageTextView);
            this.amountTextView = itemView.findViewById(R.id.amountTextView);
            this.timeTextView = itemView.findViewById(R.id.timeTextView);
            this.pictureImageView = itemView.findViewById(R.id.pictureImageView);
            this.arrowImageView = itemView.findViewById(R.id.arrow);
            this.transactionItem = itemView.findViewById(R.id.transactionItem);
        }
    }

    public UserTransactionAdapter(ArrayList<PassbookResponse.PassbookEntry> passbookEntries, Context context, Callback callback) {
        this.passbookEntries = passbookEntries;
        this.application = (BriririaApplication)context.getApplicationContext();
        this.mContext = context;
        this.callback = callback;
        this.nextToken = -1L;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
       // Both layouts are wrapped in the same ViewHolder class. For the loader row,
       // onBindViewHolder returns before any of the holder's view fields are used.
       if(viewType==ITEM_TRANSACTION)
             view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_transaction, parent, false);
       else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loader,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The loader row sits at index passbookEntries.size(), where there is no entry, so this
        // return must come before get(position).
        if(holder.getItemViewType()==ITEM_LOADER)
            return;
        final PassbookResponse.PassbookEntry entry = passbookEntries.get(position);
        // Only entries of type 5 get the transaction id appended. If building that text throws,
        // the plain message is shown instead.
        if (entry.getType() == 5) {
            try {
                holder.messageTextView.setText(entry.getMessage() + ".\nTransaction Id: " + entry.getTid());
            } catch (Exception e) {
                holder.messageTextView.setText(entry.getMessage());
            }
        } else {
            holder.messageTextView.setText(entry.getMessage());
        }
        String time = Functions.getDateString(entry.getTimestamp());
        holder.timeTextView.setText(time);
        // Coins take priority over tickets. A positive total shows the up arrow and the amount as
        // coin text. The icon comes from the first of added, actual and bonus coins that is
        // positive.
        if (entry.getTotalCoins() > 0) {
            String amountText = Functions.CoinsToRupeeString(Math.abs(entry.getTotalCoins()));
            holder.amountTextView.setText(amountText);
            holder.arrowImageView.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.my_wallet_up_arrow_1));
            holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(this.mContext.getResources().getColor(R.color.relive_tournament_card_button), PorterDuff.Mode.SRC_ATOP));
            holder.amountTextView.setTextColor(this.mContext.getResources().getColor(R.color.relive_tournament_card_button));
            if(entry.getAddedCoins() > 0){
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_1));
            }else if(entry.getActualCoins() > 0){
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_2));

            }else if(entry.getBonusCoins() > 0){
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_3));

            }

        } else if(entry.getTotalCoins() < 0){
            String amountText = Functions.CoinsToRupeeString(Math.abs(entry.getTotalCoins()));
            holder.amountTextView.setText(amountText);
            holder.arrowImageView.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.my_wallet_down_arrow_1));
            holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(this.mContext.getResources().getColor(R.color.promo_banner_color_button), PorterDuff.Mode.SRC_ATOP));
            holder.amountTextView.setTextColor(this.mContext.getResources().getColor(R.color.promo_banner_color_button));
            if(entry.getAddedCoins() < 0){
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_1));
            }else if(entry.getActualCoins() < 0){
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_2));

            }else if(entry.getBonusCoins() < 0){
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_3));

            }
        } else if (entry.getTickets() > 0) {
            holder.amountTextView.setText(String.valueOf(Math.abs(entry.getTickets())));
            holder.arrowImageView.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.my_wallet_up_arrow_1));
            holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(this.mContext.getResources().getColor(R.color.relive_tournament_card_button), PorterDuff.Mode.SRC_ATOP));
            holder.amountTextView.setTextColor(this.mContext.getResources().getColor(R.color.relive_tournament_card_button));
            holder.pictureImageView.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.ticket_icon));

        } else {
            holder.amountTextView.setText(String.valueOf(Math.abs(entry.getTickets())));
            holder.arrowImageView.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.my_wallet_down_arrow_1));
            holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(this.mContext.getResources().getColor(R.color.promo_banner_color_button), PorterDuff.Mode.SRC_ATOP));
            holder.amountTextView.setTextColor(this.mContext.getResources().getColor(R.color.promo_banner_color_button));
            holder.pictureImageView.setImageDrawable(this.mContext.getResources().getDrawable(R.drawable.ticket_icon));
        }

        holder.transactionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // entry is final, so the listener reads this row's entry when tapped rather than
                // looking it up by position.
                new TransactionDetailDialog(mContext).setValues(entry.getAddedCoins(), entry.getActualCoins(), entry.getBonusCoins(), entry.getTickets()).show();
            }
        });


        // Example: with 20 entries and nextToken not -1, the request fires while position 16 is
        // being bound.
        if (nextToken != -1 && position == passbookEntries.size()-4&&callback != null) {//-4 so that it will make a new request 4 items before we reach the end of the list
            callback.getMoreTransactions(nextToken);
        }



    }

    public interface Callback {
        void getMoreTransactions(Long nextToken);
    }

    @Override
    public int getItemViewType(int position) {
        // The loader type is reached only for index size, and only when getItemCount has added the
        // loader row.
        if(position==passbookEntries.size())
            return ITEM_LOADER;
        else
            return ITEM_TRANSACTION;
    }

    @Override
    public int getItemCount() {
        // Example: 20 entries with nextToken 57 give 21 items, and the last one is the loader.
        // With nextToken -1 the same entries give 20 items.
        if(nextToken!=-1)
            //show loader when there is more data to load
            return passbookEntries.size() + 1;
        else
        return passbookEntries.size();
    }
}
