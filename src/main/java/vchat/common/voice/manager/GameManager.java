package vchat.common.voice.manager;

import org.greenrobot.eventbus.EventBus;

import vchat.common.event.CloseAdventureEvent;
import vchat.common.event.RoomInfoChangeEvent;
import vchat.common.voice.Adventure;
import vchat.common.voice.RoomGameConfig;
import vchat.common.voice.RoomInfo;

/**
 * Keeps the game of the voice room joined: the game the room offers and the adventure round that
 * runs. Showing a game asks the room page to redraw (RoomInfoChangeEvent); hiding a shown game or
 * stopping a running round closes the adventure views (CloseAdventureEvent).
 */
public class GameManager {

    private RoomGameConfig gameConfig;
    private Adventure adventure;

    private GameManager() {
    }

    public static GameManager getInstance() {
        return Holder.INSTANCE;
    }

    /** Shows the room's game, taking over the round the room reports; notify redraws the page. */
    public void showGame(RoomGameConfig config, RoomInfo room, boolean notify) {
        // The fields are swapped under the lock but the event is posted after it is released, so
        // subscribers never run while this manager is locked.
        synchronized (this) {
            gameConfig = config;
            adventure = room != null ? room.getAdventure() : null;
        }
        if (notify) {
            EventBus.getDefault().post(new RoomInfoChangeEvent());
        }
    }

    /** Hides the game and drops its round; notify closes the adventure views if one was shown. */
    public void hideGame(boolean notify) {
        boolean shown;
        synchronized (this) {
            // shown is read before the fields are cleared, so a second hideGame finds nothing
            // shown and posts no CloseAdventureEvent.
            shown = gameConfig != null || adventure != null;
            gameConfig = null;
            adventure = null;
        }
        if (notify && shown) {
            EventBus.getDefault().post(new CloseAdventureEvent());
        }
    }

    /** Takes over the round the refreshed room reports. */
    public synchronized void updateAdventure(Adventure adventure, RoomInfo room) {
        this.adventure = adventure;
    }

    /** The round is over. */
    public synchronized void clearAdventure() {
        adventure = null;
    }

    /** Ends the running round, closing its views. */
    public void stopGame() {
        boolean running;
        synchronized (this) {
            // Only the call that finds a round posts the close event; gameConfig is kept, so the
            // game itself stays shown.
            running = adventure != null;
            adventure = null;
        }
        if (running) {
            EventBus.getDefault().post(new CloseAdventureEvent());
        }
    }

    /** Drops all game state, as when the room is left or the round ended on the server. */
    public synchronized void clear() {
        gameConfig = null;
        adventure = null;
    }

    /**
     * The instance is built on the first getInstance call, by class initialisation, which the JVM
     * runs once even across threads.
     */
    private static final class Holder {
        static final GameManager INSTANCE = new GameManager();
    }
}
