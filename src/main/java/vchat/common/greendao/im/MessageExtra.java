package vchat.common.greendao.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Local state attached to a stored message through the library's message extra: a type (1 marks a
 * voice remind as accepted) and a JSON payload. toString() gives the JSON that is stored, the same
 * as Gson's.
 */
public class MessageExtra {
    /**
     * Gson reads and writes the private fields directly, so the names type and data are the stored
     * JSON keys; renaming one makes earlier extras read with defaults.
     */
    private static final Gson GSON = new Gson();

    private int type;
    private String data;

    public MessageExtra(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    /**
     * Reads a stored extra; empty or foreign text (not this JSON) gives null.
     */
    public static MessageExtra fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, MessageExtra.class);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }
}
