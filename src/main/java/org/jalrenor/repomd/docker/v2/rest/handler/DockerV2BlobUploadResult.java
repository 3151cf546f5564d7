/*
 * Holds the outcome of a blob upload step: the response, a possibly null artifact and a non-null
 * temp upload path.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.jalrenor.repomd.Artifact;

@Data
@AllArgsConstructor
public class DockerV2BlobUploadResult {
    @NonNull
    private Response response;
    private Artifact artifact;
    @NonNull
    private String uuidPath;
}
