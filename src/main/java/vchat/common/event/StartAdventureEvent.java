/*
 * Holds the round's Adventure and a flag that chooses countdown or question; with no setters,
 * values come only from the constructors.
 */
package vchat.common.event;

import vchat.common.voice.Adventure;

/**
 * An adventure game round starts: its countdown, or its question.
 */
public class StartAdventureEvent {
    private Adventure adventure;
    private boolean countdown;

    /**
     * Leaves adventure null and countdown false.
     */
    public StartAdventureEvent() {
    }

    public StartAdventureEvent(Adventure adventure, boolean countdown) {
        this.adventure = adventure;
        this.countdown = countdown;
    }

    public Adventure getAdventure() {
        return adventure;
    }

    public boolean isCountdown() {
        return countdown;
    }
}
