package vchat.common.voice;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Random;

/**
 * Settings of the room's truth-or-dare game, from the room's game config: the diamonds a round
 * costs per chosen user, the seconds counted down before the question shows and the seconds given
 * to answer, the rules, and the questions one of which is put to the chosen users.
 */
public class AdventureConfig {

    @SerializedName("price")
    private int price;
    @SerializedName("countdown")
    private int countdown;
    @SerializedName("answer_seconds")
    private int answerSeconds;
    @SerializedName("rules")
    private String rules;
    @SerializedName("questions")
    private List<String> questions;

    /**
     * Transient, so Gson neither reads nor writes it. It stays null until getQuestion or refresh
     * picks one.
     */
    private transient String question;
    private final transient Random random = new Random();

    public int getPrice() {
        return price;
    }

    public int getCountdown() {
        return countdown;
    }

    public int getAnswerSeconds() {
        return answerSeconds;
    }

    public String getRules() {
        return rules;
    }

    /** The question picked for the next round; the first one until refresh picks another. */
    public synchronized String getQuestion() {
        // With no questions this stays null, and the caller gets null.
        if (question == null && questions != null && !questions.isEmpty()) {
            question = questions.get(0);
        }
        return question;
    }

    /** Picks another question at random, never the one shown now when there is a choice. */
    public synchronized void refresh() {
        if (questions == null || questions.isEmpty()) {
            return;
        }
        // Read through getQuestion, so the first question counts as shown when refresh comes
        // before any read.
        String current = getQuestion();
        String next = current;
        // With a single question the loop is skipped and that question stays. With several, it
        // draws until the text differs.
        while (questions.size() > 1 && next.equals(current)) {
            next = questions.get(random.nextInt(questions.size()));
        }
        question = next;
    }
}
