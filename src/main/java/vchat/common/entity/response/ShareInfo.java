package vchat.common.entity.response;

import java.util.List;

/**
 * Texts for sharing the app, one per share line.
 */
public class ShareInfo {

    public List<BaseShare> list;

    public static class BaseShare {
        /** Which share line this is; "default" is the one used by the settings screen. */
        public String lineName;
        /**
         * Unannotated, so Gson reads the keys lineName, desc and link by these names.
         */
        public String desc;
        public String link;
    }
}
