package vchat.common.voice;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A voice room's coin ranking (GetRoomCoinList): the rows sent, how many rows there are in all,
 * and the current user's own row when they are ranked.
 */
public class CoinList {

    @SerializedName("items")
    private List<CoinListItem> items;
    /**
     * Can exceed getItems().size() when only part of the ranking is sent.
     */
    @SerializedName("total")
    private int total;
    @SerializedName("my_item")
    private CoinListItem myItem;

    /** Never null. */
    public List<CoinListItem> getItems() {
        // A fresh empty list when absent, so adding to it changes nothing held here.
        return items != null ? items : new ArrayList<>();
    }

    public int getTotal() {
        return total;
    }

    /**
     * Null when the current user has no row.
     */
    public CoinListItem getMyItem() {
        return myItem;
    }
}
