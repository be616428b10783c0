package vchat.common.util;

import java.util.ArrayList;
import java.util.List;

import vchat.common.entity.ChatTag;
import vchat.common.entity.response.ConfigInfo;
import vchat.common.manager.ConfigManager;

/**
 * Looks tags up by id in the config: the interest tags of a profile and the chat tags of a voice
 * intro.
 */
public final class TagUtils {

    private TagUtils() {
    }

    /**
     * The names of the interest tags with these ids, in the ids' order; ids the config does not
     * know are skipped. Null when no id is known (the profile screens join the names with "/"
     * and show a "no interests" text for null).
     */
    public static String[] getTagNames(Integer[] ids) {
        ConfigInfo config = ConfigManager.getInstance().getConfig();
        // Returns null when there are no ids or no config.
        if (ids == null || config == null || config.interests == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Integer id : ids) {
            // Null ids are skipped.
            if (id == null) {
                continue;
            }
            for (ConfigInfo.UserTags tag : config.interests) {
                if (tag.id == id) {
                    names.add(tag.name);
                    // The first tag with the id wins. An id listed twice yields its name twice.
                    break;
                }
            }
        }
        // An empty result becomes null, which the profile screens show as "no interests".
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    /** The chat tag with this id, or null when the config has none. */
    public static ChatTag getChatTag(int id) {
        ConfigInfo config = ConfigManager.getInstance().getConfig();
        if (config == null || config.chatTags == null) {
            return null;
        }
        // Returns the first chat tag with this id.
        for (ChatTag tag : config.chatTags) {
            if (tag.getId() == id) {
                return tag;
            }
        }
        return null;
    }
}
