package vchat.common.entity.response;

import java.io.Serializable;

/**
 * An interest tag that groups are recommended by.
 */
public class TagLabel implements Serializable {
    /**
     * Serializable, so any field added here must be serializable or transient too.
     */
    public int id;
    public String name;
}
