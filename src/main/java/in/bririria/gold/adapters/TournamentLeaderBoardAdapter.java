/*
 * Lists tournament leaderboard entries as rows with rank, name, avatar and score, and can append
 * one footer row that holds a result-time text. The footer exists only while a result time is set
 * and isResultProcessed is false. In that case getItemCount adds one row, and getItemViewType maps
 * the position equal to the entry count to the footer type. onCreateViewHolder inflates a
 * different layout for each type, and onBindViewHolder casts the holder to match.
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

public class TournamentLeaderBoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LEADERBOARD_ITEM = 0;
    private static final int TYPE_LEADERBOARD_FOOTER = 1;

    private BriririaApplication application;
    private ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries;
    private String tournamentResultTime;
    /**
     * Together with tournamentResultTime, this decides whether the footer row is counted. The time
     * starts null, so a new adapter shows entries only.
     */
    private Boolean isResultProcessed = false;


    class FooterVH extends RecyclerView.ViewHolder{


        TextView tournamentResultTimeTextView;

        public FooterVH(View view){

            super(view);
            this.tournamentResultTimeTextView = view.findViewById(R.id.tournamentResultTimeTextView);
        }

    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView rankTextView;
        TextView nameTextView;
        TextView scoreTextView;
        CircleImageView avatarImageView;

        ViewHolder(View itemView) {
            super(itemView);

            this.rankTextView = itemView.findViewById(R.id.rankTextView);
            this.nameTextView = itemView.findViewById(R.id.nameTextView);
            this.scoreTextView = itemView.findViewById(R.id.scoreTextView);
            this.avatarImageView = itemView.findViewById(R.id.avatarImageView);
        }
    }

    public TournamentLeaderBoardAdapter(ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries, Context context) {
        this.leaderBoardEntries = leaderBoardEntries;
        // The context's application object must be a BriririaApplication, or this cast throws
        // ClassCastException. Only the application is kept, and it is used for Glide requests.
        this.application = (BriririaApplication)context.getApplicationContext();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if(viewType == TYPE_LEADERBOARD_ITEM){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_leaderboard, parent, false);
            return new ViewHolder(view);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.info_result_anouncement, parent, false);
            return new FooterVH(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's view type, not the position, picks the cast, so the cast always matches the
        // holder class chosen in onCreateViewHolder.
        if(holder.getItemViewType() == TYPE_LEADERBOARD_ITEM) {
            ViewHolder viewHolder = (ViewHolder)holder;
            TournamentLeaderboardResponse.LeaderboardEntry leaderboardEntry = leaderBoardEntries.get(position);
            viewHolder.rankTextView.setText(String.valueOf(leaderboardEntry.rank));
            viewHolder.nameTextView.setTag(leaderboardEntry.uid);
            viewHolder.nameTextView.setText(leaderboardEntry.username);
            RequestOptions options = new RequestOptions().placeholder(R.drawable.profile_icon).error(R.drawable.profile_icon);
            // Glide is bound to the application, so loads are not tied to an activity lifecycle.
            // profile_icon shows while an avatar loads and when the load fails.
            Glide.with(application).setDefaultRequestOptions(options).load(leaderboardEntry.avatarUrlMin).into(viewHolder.avatarImageView);
            viewHolder.scoreTextView.setText(String.valueOf(leaderboardEntry.score));
        }else{
            FooterVH footerVH = (FooterVH)holder;
            footerVH.tournamentResultTimeTextView.setText(this.tournamentResultTime);
        }



    }

    @Override
    public int getItemCount() {
        // Example: 10 entries with a result time set and isResultProcessed false give 11 items,
        // and position 10 is the footer. A null time or a processed result gives 10 items.
        if(this.tournamentResultTime == null || isResultProcessed){
            return leaderBoardEntries.size();
        }else{
            return leaderBoardEntries.size() + 1;
        }

    }

    @Override
    public int getItemViewType(int position) {

        // Only the index one past the last entry is the footer, and that index is asked for only
        // when getItemCount has counted the footer.
        if (position == leaderBoardEntries.size()) {
            return TYPE_LEADERBOARD_FOOTER;

        } else {
            return TYPE_LEADERBOARD_ITEM;

        }

    }

    /**
     * This only stores the two values and does not notify the RecyclerView. The footer appears or
     * disappears once the adapter is next refreshed.
     */
    public void setTournamentResultTime(String tournamentResultTime,boolean isResultProcessed){
        this.tournamentResultTime = tournamentResultTime;
        this.isResultProcessed = isResultProcessed;
    }
}
