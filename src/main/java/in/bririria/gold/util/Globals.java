/*
 * Holds process-wide state in static fields that callers read and change directly. It keeps caches
 * keyed by Long ids, the user's tournaments both as ordered lists and as id sets, banners, coin
 * info, insurance packs and the result of the update check. clearAllGlobals resets only part of
 * this state.
 */
package in.bririria.gold.util;

import in.bririria.gold.data.models.misc.BannerResponse;
import in.bririria.gold.data.models.tournaments.MiniTournament.MiniTournamentMin;
import in.bririria.gold.data.models.tournaments.OnTournament.OnTournamentMin;
import in.bririria.gold.data.models.tournaments.TournamentLeaderboardResponse;
import in.bririria.gold.data.models.tournaments.UserStatusResponse;
import in.bririria.gold.data.models.wallet.CoinsInfoResponse;
import in.bririria.gold.data.models.wallet.InsuranceResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class Globals {
    /**
     * A new LeaderBoardCache starts with an empty list and lastUpdatedOn 0L, so any real timestamp
     * is newer.
     */
    public static HashMap<Long, LeaderBoardCache> leaderboardCache = new HashMap<>();
    public static UpdateRegistrations updateRegistrationsMiniTournament = new UpdateRegistrations();
    public static UpdateRegistrations updateRegistrationsOnTournament = new UpdateRegistrations();
    public static HashMap<Long, Boolean> tournamentFinishedCache = new HashMap<>();
    public static HashMap<Long, UserStatusCache> userStatusCache = new HashMap<>();
    public static ArrayList<MiniTournamentMin> myMiniTournamentListForLobby = new ArrayList<>();
    public static ArrayList<OnTournamentMin> myOnTournamentListForLobby = new ArrayList<>();
    /**
     * The id sets hold the same tournaments as the lobby lists, but allow constant-time membership
     * checks; clearAllGlobals empties both together.
     */
    public static HashSet<Long> myMiniTournamentsSet= new HashSet<>();
    public static HashSet<Long> myOnTournamentsSet= new HashSet<>();
    public static ArrayList<BannerResponse.BannerEntry> bannersArrayList = new ArrayList<>();
    public static ArrayList<OnTournamentMin> onTournamentMinArrayList = new ArrayList<>();
    public static UpdateCache updateCache = new UpdateCache();
    public static CoinsInfoResponse.CoinsInfo coinsInfo;
    public static ArrayList<InsuranceResponse.InsurancePack> insurancePacks = new ArrayList<>();


    public static class LeaderBoardCache {
        public ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderboard;
        public Long lastUpdatedOn;

        public LeaderBoardCache() {
            leaderboard = new ArrayList<>();
            lastUpdatedOn = 0L;
        }
    }

    /**
     * Starts at id 0 with zero registrations and attempts.
     */
    public static class UpdateRegistrations {
        public long id;
        public int numRegistrations;
        public int numAttempts;

        public UpdateRegistrations() {
            id = 0;
            numRegistrations = 0;
            numAttempts = 0;
        }
    }

    public static class UserStatusCache {
        public UserStatusResponse userStatus;
        public long lastUpdatedOn;

        public UserStatusCache() {
            userStatus = new UserStatusResponse();
            lastUpdatedOn = 0L;
        }
    }

    /**
     * Starts unchecked with version code 0 and an empty name, and setValues replaces all three
     * values at once.
     */
    public static class UpdateCache{
        public boolean checkedForUpdate = false;
        public int versionCode = 0;
        public String versionName = "";

        public void setValues(boolean checkedForUpdate, int versionCode, String versionName) {
            this.checkedForUpdate = checkedForUpdate;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }

    /**
     * Empties the caches, the user's tournament lists and sets, and the banners, and gives both
     * registration trackers fresh zeroed objects. onTournamentMinArrayList, updateCache, coinsInfo
     * and insurancePacks keep their values through this reset.
     */
    public static void clearAllGlobals() {
        leaderboardCache.clear();
        tournamentFinishedCache.clear();
        // These are replaced rather than zeroed in place, so code still holding the old object
        // keeps the old counts.
        updateRegistrationsMiniTournament = new UpdateRegistrations();
        updateRegistrationsOnTournament = new UpdateRegistrations();
        userStatusCache.clear();
        myOnTournamentsSet.clear();
        myMiniTournamentsSet.clear();
        myOnTournamentListForLobby.clear();
        myMiniTournamentListForLobby.clear();
        bannersArrayList.clear();
    }

}
