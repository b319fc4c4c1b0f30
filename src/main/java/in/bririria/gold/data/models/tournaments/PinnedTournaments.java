/*
 * Wraps a list of pinned tournaments typed as Object, so callers must cast elements; it starts as
 * an empty list rather than null.
 */
package in.bririria.gold.data.models.tournaments;

import java.util.ArrayList;

public class PinnedTournaments {
    private ArrayList<Object> pinnedTournaments = new ArrayList<>();

    public ArrayList<Object> getPinnedTournaments() {
        return pinnedTournaments;
    }

    public void setPinnedTournaments(ArrayList<Object> pinnedTournaments) {
        this.pinnedTournaments = pinnedTournaments;
    }
}
