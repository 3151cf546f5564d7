/*
 * Strips a leading "library/" from repository names, so "library/ubuntu" becomes "ubuntu", while
 * other names and null pass through unchanged.
 */
package org.jalrenor.repomd.docker.v2.migration;

import org.apache.commons.lang3.StringUtils;

public abstract class MigrationUtils {

    public static String formatRepoName(String repoName) {
        if (StringUtils.startsWith(repoName, "library/")) {
            return StringUtils.removeStart(repoName, "library/");
        } else {
            return repoName;
        }
    }
}
