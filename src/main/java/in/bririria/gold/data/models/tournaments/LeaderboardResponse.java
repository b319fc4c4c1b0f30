/*
 * Response holding a leaderboard list; each entry carries an int rank, avatar url, username, Long
 * uid and Integer coins earned.
 */
package in.bririria.gold.data.models.tournaments;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.util.ArrayList;

public class LeaderboardResponse extends BaseResponse {

    public class LeaderboardEntry {
        public int rank;
        public String avatarUrlMin;
        public String username;
        public Long uid;
        public Integer coinsEarned;
    }

    private ArrayList<LeaderboardEntry> leaderboard;

    public ArrayList<LeaderboardEntry> getLeaderboard() {
        return leaderboard;
    }
}
