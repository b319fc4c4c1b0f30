/*
 * Binds overall leaderboard rows showing rank, username, an amount derived from coinsEarned, and
 * an avatar loaded with Glide. The entry list is held by reference, and each bind reads one entry
 * by position. Avatar requests use the application object captured in the constructor, not the
 * row's own context.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.tournaments.LeaderboardResponse;
import in.bririria.gold.util.Functions;

import java.util.ArrayList;

public class OverallLeaderBoardAdapter extends RecyclerView.Adapter<OverallLeaderBoardAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so getItemCount and binding always read the caller's current
     * list.
     */
    private ArrayList<LeaderboardResponse.LeaderboardEntry> leaderBoardEntries;
    private BriririaApplication application;


    public OverallLeaderBoardAdapter(ArrayList<LeaderboardResponse.LeaderboardEntry> leaderBoardEntries, Context context) {
        this.leaderBoardEntries = leaderBoardEntries;
        // Throws ClassCastException unless the app's Application class is BriririaApplication.
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_overall_leaderboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LeaderboardResponse.LeaderboardEntry leaderboardEntry = leaderBoardEntries.get(position);
        holder.rankTextView.setText(String.valueOf(leaderboardEntry.rank));
        // The entry's uid rides on the name view as its tag, so code holding only that view can
        // recover the user.
        holder.nameTextView.setTag(leaderboardEntry.uid);
        holder.nameTextView.setText(leaderboardEntry.username);
        // Integer division truncates before short formatting, for example coinsEarned 1234 becomes
        // 123, shown after the rupee sign.
        holder.moneyTextView.setText("₹ " + Functions.IntegerToShortFormat(leaderboardEntry.coinsEarned / 10));
        // The profile icon is shown while the avatar loads and also if the load fails or the URL
        // is null.
        RequestOptions requestOptions = new RequestOptions().placeholder(R.drawable.profile_icon).error(R.drawable.profile_icon);
        // Loading into a recycled ImageView makes Glide drop that view's earlier request. The
        // application context ties the request to the app rather than to an Activity lifecycle.
        Glide.with(application).setDefaultRequestOptions(requestOptions).load(leaderboardEntry.avatarUrlMin).into(holder.avatarImageView);
    }

    @Override
    public int getItemCount() {
        return leaderBoardEntries.size();
    }

    /**
     * Looks up the four row views once per inflated row, so binds only set their contents.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        TextView rankTextView, nameTextView, moneyTextView;
        ImageView avatarImageView;

        ViewHolder(View itemView) {
            super(itemView);
            rankTextView = itemView.findViewById(R.id.rankTextView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            moneyTextView = itemView.findViewById(R.id.moneyTextView);
            avatarImageView = itemView.findViewById(R.id.avatarImageView);
        }
    }
}
