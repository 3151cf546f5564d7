/*
 * Tells manifest entries from blob entries; getFileName gives the lowercase constant name, such as
 * "manifest".
 */
package org.jalrenor.repomd.docker.util.cache;

public enum DockerFileType {
    MANIFEST, BLOB;

    public String getFileName() {
        return name().toLowerCase();
    }
}
