/*
 * Response holding a tournament leaderboard; each entry has an Integer rank, avatar url, username,
 * Long uid and a score that starts at 0 rather than null.
 */
package in.bririria.gold.data.models.tournaments;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class TournamentLeaderboardResponse extends BaseResponse {

    public class LeaderboardEntry {
        public Integer rank;
        public String avatarUrlMin;
        public String username;
        public Long uid;
        public Integer score = 0;
    }

    private ArrayList<LeaderboardEntry> leaderboard;

    public ArrayList<LeaderboardEntry> getLeaderboard() {
        return leaderboard;
    }
}
