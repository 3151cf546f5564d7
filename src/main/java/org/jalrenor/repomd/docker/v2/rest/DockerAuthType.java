/*
 * Enumerates the kinds of Docker registry v2 endpoint a request path can be classified as.
 */
package org.jalrenor.repomd.docker.v2.rest;

public enum DockerAuthType {
    NONE,
    PING,
    BLOBS,
    MANIFESTS,
    TAGS,
    CATALOG,
    REPLICATION
}
