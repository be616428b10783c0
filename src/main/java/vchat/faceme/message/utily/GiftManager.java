package vchat.faceme.message.utily;

/**
 * The gift chosen in the open gift panel, as an index into the panel's whole gift list (pages
 * hold 8 gifts: position p on page n is n * 8 + p). The pages' adapters mark the gift at this
 * index; the send button sends it.
 */
public class GiftManager {

    private static final GiftManager INSTANCE = new GiftManager();

    /**
     * Starts at 0, the first gift. There is one instance for the process, and this class never
     * resets the value, so the choice stays between panel openings.
     */
    private int selectedIndex = 0;

    private GiftManager() {
    }

    public static GiftManager getInstance() {
        return INSTANCE;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
