package vchat.common.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GetNightClubConfig: diamonds charged per price stage, free experience time (seconds)
 * and the product sold to speed up the queue.
 */
public class NightClubConfig {

    /**
     * Each field stays 0 when the answer leaves it out.
     */
    @SerializedName("price_stage")
    private long priceStage;
    @SerializedName("experience_duration")
    private int experienceDuration;
    /**
     * 0 when the answer names no speed-up product.
     */
    @SerializedName("speedup_product_id")
    private long speedupProductId;

    public long getPriceStage() {
        return priceStage;
    }

    public int getExperienceDuration() {
        return experienceDuration;
    }

    public long getSpeedupProductId() {
        return speedupProductId;
    }
}
