package vchat.common.voice;

import com.google.gson.annotations.SerializedName;

/**
 * The game a voice room offers, as the room info carries it ("game_config"); a room without one
 * shows no game entrance. Its settings are read by the game screens.
 */
public class RoomGameConfig {

    @SerializedName("adventure")
    private AdventureConfig adventureConfig;

    /** Never null. */
    public AdventureConfig getAdventureConfig() {
        // Created once and kept, so a question picked on it survives later calls.
        if (adventureConfig == null) {
            adventureConfig = new AdventureConfig();
        }
        return adventureConfig;
    }
}
