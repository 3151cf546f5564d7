package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.jalrenor.repomd.docker.v2.model.DockerDigest;

/**
 * Each method answers one Docker Registry v2 endpoint and returns the complete HTTP response for
 * it.
 */
public interface DockerV2RepoHandler {

    Response ping();

    Response isBlobExists(String dockerRepo, DockerDigest digest);

    Response getBlob(String dockerRepo, DockerDigest digest);

    Response getPatchedBlob(String dockerRepo, String uuid);

    /**
     * The local implementation always rejects this call with a bad request.
     */
    Response getBlobStream(String dockerRepo, DockerDigest digest);

    /**
     * A null digest skips the search for an existing blob and always starts a fresh upload.
     */
    Response startBlobUpload(String dockerImage, DockerDigest digest);

    Response patchBlobUpload(String dockerRepo, String uuid, InputStream stream, String contentRange);

    Response putBlobUploadComplete(String dockerRepo, DockerDigest digest, String uuid, InputStream stream);

    Response uploadManifest(String dockerRepo, String tag, InputStream stream);

    Response getManifest(String dockerRepo, String reference);

    Response headManifest(String dockerRepo, String reference);

    Response deleteManifest(String dockerRepo, String reference);

    Response getTags(String dockerRepo, int maxEntries, String lastEntry, boolean repoPathRequest);

    Response catalog(int maxEntries, String lastEntry, boolean repoPathRequest);

    /**
     * Handles OCI Referrers API requests.
     * Returns artifacts that reference the specified subject.
     *
     * @param dockerRepo   Repository name
     * @param reference    Subject reference
     * @param artifactType Optional filter by artifact type
     * @return Response with referrers index or error
     */
    Response getReferrers(String dockerRepo, String reference, String artifactType);

    /**
     * Handles parent manifest requests - returns the image indices that reference a given manifest.
     *
     * @param dockerRepo Repository name
     * @param tag        Tag to get parent manifests for
     * @return Response with parent manifest index or error
     */
    Response getParentManifests(String dockerRepo, String tag);

    /**
     * This is the identifier of the backing repository.
     */
    String repoKey();
}
