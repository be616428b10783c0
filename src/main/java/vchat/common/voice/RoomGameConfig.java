package vchat.common.voice;

/**
 * The game a voice room offers, as the room info carries it ("game_config"); a room without one
 * shows no game entrance. Its settings are read by the game screens.
 */
public class RoomGameConfig {
}
