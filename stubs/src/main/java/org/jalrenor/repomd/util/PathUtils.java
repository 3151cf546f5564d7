// Stand-in for the host program that loads this module: the host's path helpers.
package org.jalrenor.repomd.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Paths are '/'-separated and relative to a repository, e.g. "lib/app/1.0/manifest.json".
 */
public abstract class PathUtils {

    /**
     * "lib/app/1.0" gives "lib/app"; a path of one element gives "".
     */
    public static String getParent(String path) {
        int index = StringUtils.stripEnd(path, "/").lastIndexOf('/');
        return index < 0 ? "" : path.substring(0, index);
    }

    public static String getLastPathElement(String path) {
        String stripped = StringUtils.stripEnd(path, "/");
        return stripped.substring(stripped.lastIndexOf('/') + 1);
    }

    /**
     * The folder n levels up: "lib/app/1.0/manifest.json" with 2 gives "lib/app".
     */
    public static String getAncesstor(String path, int levels) {
        String ancestor = path;
        for (int i = 0; i < levels; i++) {
            ancestor = getParent(ancestor);
        }
        return ancestor;
    }

    public static String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * "repo/lib/app" gives "lib/app".
     */
    public static String stripFirstPathElement(String path) {
        int index = StringUtils.stripStart(path, "/").indexOf('/');
        return index < 0 ? "" : StringUtils.stripStart(path, "/").substring(index + 1);
    }

    /**
     * "layer.tar" gives "tar"; null when the last element has no dot.
     */
    public static String getExtension(String path) {
        String name = getLastPathElement(path);
        int index = name.lastIndexOf('.');
        return index < 0 ? null : name.substring(index + 1);
    }
}
