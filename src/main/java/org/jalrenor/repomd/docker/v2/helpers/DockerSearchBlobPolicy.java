/*
 * Lists the three blob search policies: by SHA-256, by node name, or either.
 */
package org.jalrenor.repomd.docker.v2.helpers;

public enum DockerSearchBlobPolicy {

    SHA_256,
    NODE_NAME,
    EITHER

}
