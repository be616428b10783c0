package vchat.common.event;

import vchat.common.voice.Adventure;

/**
 * An adventure game round starts: its countdown, or its question.
 */
public class StartAdventureEvent {
    private Adventure adventure;
    private boolean countdown;

    public Adventure getAdventure() {
        return adventure;
    }

    public boolean isCountdown() {
        return countdown;
    }
}
