/*
 * Serves a Docker V2 blob GET for one image in a repo. The empty-blob digest is answered directly
 * without any lookup. Otherwise the blob path is searched for under the image. A found path is
 * downloaded through the repo with Docker registry headers added, and a missing path becomes a
 * blob-unknown error. getBlob is the entry point, and the private builders only choose and shape
 * the response.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerGetBlobHandler {
    private static final Logger log = LoggerFactory.getLogger(DockerGetBlobHandler.class);

    /**
     * The empty-blob check comes first, so that digest never reaches the search helper or the repo
     * download.
     */
    Response getBlob(final Repo<DockerWorkContext> repo, String dockerImage, DockerDigest digest, final HttpHeaders httpHeaders) {
        log.debug("Fetching docker blob '{}' from image '{}' at repo '{}'", digest, dockerImage, repo.getId());
        if (DockerSchemaUtils.isEmptyBlob(digest)) {
            return DockerSchemaUtils.emptyBlobGetResponse();
        }

        String blobPath = DockerSearchHelper.searchDockerImageBlob(repo, dockerImage, digest);
        return buildResponse(digest, blobPath, repo, httpHeaders);
    }

    private Response buildResponse(DockerDigest digest, String blobPath, final Repo<DockerWorkContext> repo, final HttpHeaders httpHeaders) {
        // A null path from the search means no blob matched, and it maps to the blob-unknown error
        // rather than to an attempted download.
        return (blobPath != null) ?
                buildBlobExistsResponse(digest, blobPath, repo, httpHeaders) :
                buildBlobUnknownResponse(digest);
    }

    private Response buildBlobExistsResponse(DockerDigest digest, String blobPath, final Repo<DockerWorkContext> repo,
                                             final HttpHeaders httpHeaders) {
        // The download context carries the caller's headers and sets the redirect-disable header
        // to false. The returned response is copied so the API version and Docker-Content-Digest
        // headers are added on top of whatever status and entity the download produced.
        Response response = repo.download(new DownloadContext(blobPath, httpHeaders).header("artifactory.disableRedirect", "false"));
        return Response.fromResponse(response)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header("Docker-Content-Digest", digest)
                .build();
    }

    private Response buildBlobUnknownResponse(DockerDigest digest) {
        return DockerV2Errors.blobUnknown(digest.toString());
    }
}
