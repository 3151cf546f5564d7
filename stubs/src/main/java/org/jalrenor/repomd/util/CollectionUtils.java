// Stand-in for the host program that loads this module: the host's collection helpers.
package org.jalrenor.repomd.util;

import java.util.Collection;
import java.util.Map;

public abstract class CollectionUtils {

    /**
     * Puts the value's text under the key, unless the value is null.
     */
    public static void addNotNullPropertyToMap(Map<String, String> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
