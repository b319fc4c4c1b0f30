/*
 * Shows leaderboard entries as rows with name, avatar and score, one row per list element, using a
 * single view type with no rank and no footer. The list passed to the constructor is kept as is,
 * so its size at each getItemCount call sets the row count.
 */
package in.bririria.gold.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.tournaments.TournamentLeaderboardResponse;

import java.util.ArrayList;

public class TournamentReliveLeaderBoardAdapter extends RecyclerView.Adapter<TournamentReliveLeaderBoardAdapter.ViewHolder> {

    private BriririaApplication application;
    private ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries;

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView nameTextView;
        TextView scoreTextView;
        CircleImageView avatarImageView;

        ViewHolder(View itemView) {
            super(itemView);

            this.nameTextView = itemView.findViewById(R.id.nameTextView);
            this.scoreTextView = itemView.findViewById(R.id.scoreTextView);
            this.avatarImageView = itemView.findViewById(R.id.avatarImageView);
        }
    }

    /**
     * The context's application object must be a BriririaApplication, otherwise the cast throws.
     * Only the application is kept, and it is used for Glide.
     */
    public TournamentReliveLeaderBoardAdapter(ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries, Context context) {
        this.leaderBoardEntries = leaderBoardEntries;
        this.application = (BriririaApplication)context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_relive_leaderboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position maps directly to the list index because there are no extra rows.
        TournamentLeaderboardResponse.LeaderboardEntry leaderboardEntry = leaderBoardEntries.get(position);
        holder.nameTextView.setTag(leaderboardEntry.uid);
        holder.nameTextView.setText(leaderboardEntry.username);
        holder.scoreTextView.setText(String.valueOf(leaderboardEntry.score));
        RequestOptions options = new RequestOptions().placeholder(R.drawable.profile_icon).error(R.drawable.profile_icon);
        // Loads through the application-scoped Glide instance. profile_icon fills the avatar while
        // loading and when the load fails.
        Glide.with(application).setDefaultRequestOptions(options).load(leaderboardEntry.avatarUrlMin).into(holder.avatarImageView);
    }

    @Override
    public int getItemCount() {
        // One row per entry; an empty list gives an empty view.
        return leaderBoardEntries.size();
    }


}
