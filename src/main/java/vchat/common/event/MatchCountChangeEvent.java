package vchat.common.event;

/**
 * The number of free video matches left today changed.
 */
public class MatchCountChangeEvent {
    /**
     * Free matches left today, fixed at construction.
     */
    private final int matchCounts;

    public MatchCountChangeEvent(int matchCounts) {
        this.matchCounts = matchCounts;
    }

    public int getMatchCounts() {
        return matchCounts;
    }
}
