/* Stand-in for the maker's in-house library com.kevin.core (not served): SLHashMap, a Serializable
 * holder of a String-keyed map that can travel in a Bundle. */
package com.kevin.core.utils;

import java.io.Serializable;
import java.util.HashMap;

public class SLHashMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> map = new HashMap<>();

    public HashMap<String, Object> getMap() {
        return map;
    }
}
