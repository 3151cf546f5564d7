package org.jalrenor.repomd.docker.v2.rest;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What DockerV2AuthUtil learned of a request path: whether it is a V2 resource, the repository
 * name it names and the kind of endpoint.
 */
@Getter
@AllArgsConstructor
public class DockerAuthInfo {
    private final boolean isV2Resource;
    private final String dockerRepoName;
    private final DockerAuthType type;
}
