/*
 * Shows a prize table, one row per PrizeDistributionEntry, with the rank range and either a ticket
 * count or that tier's coin share of the pot. potSize is public, so the owner can change it, and
 * rows use the new value when they are next bound.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.tournaments.PrizeDistributionEntry;
import in.bririria.gold.util.Functions;

import java.util.ArrayList;

public class PrizeDistributionAdapter extends RecyclerView.Adapter<PrizeDistributionAdapter.ViewHolder> {

    private ArrayList<PrizeDistributionEntry> prizeDistribution;
    private BriririaApplication application;
    public Integer potSize;

    public PrizeDistributionAdapter(ArrayList<PrizeDistributionEntry> prizeDistribution, Integer potSize, Context context) {
        this.prizeDistribution = prizeDistribution;
        this.potSize = potSize;
        application = (BriririaApplication)context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_prize_distribution, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PrizeDistributionEntry entry = prizeDistribution.get(position);

        // endRank is exclusive: start 4 and end 11 show 4 - 10, while start 3 and end 4 show just
        // 3.
        String rank = String.valueOf(entry.getStartRank());
        if (entry.getEndRank()-entry.getStartRank()>1) {
            rank += " - " + (entry.getEndRank()-1);
        }
        holder.rankTextView.setText(rank);

        // A ticket prize takes precedence and shows the ticket count with its icon.
        if (entry.getTicket() > 0) {
            holder.moneyTextView.setText(String.valueOf(entry.getTicket()));
            holder.ticketImageView.setVisibility(View.VISIBLE);
        } else {
            // value is a percentage of potSize, truncated toward zero: value 12.5 with potSize
            // 8000 gives 1000 coins. potSize must be non-null here, or unboxing throws.
            Integer money = (int)(entry.getValue() * potSize / 100.0);
            holder.moneyTextView.setText(Functions.CoinsToRupeeString(money));
            holder.ticketImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return prizeDistribution.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView rankTextView;
        TextView moneyTextView;
        ImageView ticketImageView;

        ViewHolder(View v) {
            super(v);
            rankTextView = v.findViewById(R.id.rankTextView);
            moneyTextView = v.findViewById(R.id.moneyTextView);
            ticketImageView = v.findViewById(R.id.ticketImageView);
        }
    }
}
