/*
 * String keys shared by the Docker REST resources: names of path and query parameters, names of
 * Docker registry headers, and a JSON error body template that takes one message.
 */
package org.jalrenor.repomd.docker.rest;

public interface DockerSubResourceConstants {

    String REPO_KEY = "repoKey";
    String IMAGE_ID = "imageId";
    String NAMESPACE = "namespace";
    String REPO_NAME = "repoName";
    String TAG_NAME = "tagName";
    String SEARCH_QUERY = "q";
    String ERROR = "{\"error\": \"%s\"}";
    String LIBRARY = "library";
    String STANDALONE_HEADER = "X-Docker-Registry-Standalone";
    String TOKEN_HEADER = "X-Docker-Token";
    String ENDPOINTS_HEADER = "X-Docker-Endpoints";
    String CHECKSUM_PAYLOAD = "X-Docker-Checksum-Payload";

}
