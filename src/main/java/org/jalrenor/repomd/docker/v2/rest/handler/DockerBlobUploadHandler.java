/*
 * Stores Docker blob uploads at the temporary path dockerRepo/_uploads/uuid and reports upload
 * progress. patchBlobUpload checks write permission, then either stores the whole stream at once
 * (nothing stored yet and no Content-Range) or checks the range against the stored length and
 * writes the first chunk or rewrites the artifact as old content followed by the new stream.
 * getPatchedBlob reports the bytes stored so far. Success replies from both share
 * buildPatchBlobUploadResponse, which gives the client the Location for the next PATCH and a Range
 * header ending at the last byte held.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.LongRange;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.v2.helpers.DockerLocationUriHelper;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;

/**
 * Handles blob upload operations for Docker registry v2 API.
 */
@Slf4j
public class DockerBlobUploadHandler {
    private final Repo<DockerWorkContext> repo;
    HttpHeaders httpHeaders;
    @SuppressWarnings("squid:S1450")
    private final DockerLocationUriHelper locationUriHelper;

    /**
     * The location helper is built from the same repo and headers, so the Location URIs it returns
     * reflect this request.
     */
    public DockerBlobUploadHandler(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
        this.locationUriHelper = new DockerLocationUriHelper(repo, httpHeaders);
    }

    /**
     * @param dockerRepo The full repo name of the image to start push.
     * @param uuid       identify the blob being upload.
     * @return info sent to the client to upload the blob to the server
     */
    public Response getPatchedBlob(String dockerRepo, String uuid) {
        // The path must match the one patchBlobUpload writes to, or progress queries would never
        // find the upload.
        String uuidPath = String.join("/", dockerRepo, "_uploads", uuid);

        // Permission is checked before existence, so a caller without read access gets 403 even
        // when no upload exists.
        if (!repo.canRead(uuidPath)) {
            log.debug("Unauthorized get from '{}'", uuidPath);
            return DockerV2Errors.buildUnauthorizedResponse(DockerV2Errors.NOT_PERMITTED_GET_BLOB_MESSAGE);
        }

        Artifact artifact = repo.artifact(uuidPath);
        if (artifact == null) {
            log.debug("blob '{}' not found", uuid);
            return DockerV2Errors.blobUnknown(uuid);
        }

        // The range covers the bytes stored so far: a 100-byte artifact gives 0..99 and a Range
        // header of "0-99".
        return buildPatchBlobUploadResponse(dockerRepo, uuid, LongRange.of(0, artifact.getLength() - 1), 204, locationUriHelper);
    }

    /**
     * Start or continue a patch blob upload. This (and PUT) can be called many times in sequence
     * until the entire blob is uploaded. Subsequent patches can be done from the Location header
     * provided.
     */
    public Response patchBlobUpload(String dockerRepo, String uuid, InputStream stream, String contentRange) {
        String uuidPath = String.join("/", dockerRepo, "_uploads", uuid);

        if (!repo.canWrite(uuidPath)) {
            log.debug("Unauthorized upload to '{}'", uuidPath);
            // On the unauthorized path the request stream is passed to the handler along with the
            // 403 message rather than simply dropped.
            return handleUnauthorizedUpload(repo.getId(), dockerRepo, uuid, stream);
        }

        Artifact artifact = repo.artifact(uuidPath);

        // A missing Content-Range with an existing artifact does not count as a full upload; it
        // falls through to getContentRange, which rejects a null range and so yields 416.
        if (isFullBlobUpload(artifact, contentRange)) {
            log.debug("Executing full blob upload flow to '{}'", uuidPath);
            return handleFullBlobUpload(uuidPath, dockerRepo, uuid, stream);
        } else {
            LongRange range = getContentRange(artifact, contentRange);
            if (range == null) {
                log.warn("Invalid content range for '{}'", uuidPath);
                // status 416: Requested Range Not Satisfiable.
                return Response.status(416).build();
            }
            return handleSubsequentUpload(uuidPath, artifact, dockerRepo, uuid, stream, range);
        }
    }

    /**
     * based on full blob upload flow
     * <p>
     * When Artifact is null and content range is null
     */
    private Response handleFullBlobUpload(String uuidPath, String dockerRepo, String uuid, InputStream stream) {
        // With no client range, the reply range is taken from the stored artifact's length.
        DockerV2BlobUploadResult uploadResult = uploadBlobToUuidPath(uuidPath, stream);
        if (isUploadBlobToUuidSuccessful(uploadResult)) {
            return buildAcceptedResponse(dockerRepo, uuid, LongRange.of(0, uploadResult.getArtifact().getLength() - 1));
        }
        return handleUploadError(uuid, uploadResult);
    }

    /**
     * should be POST /v2/<name>/blobs/uploads/ and then to PATCH (as much as needed) /v2/<name>/blobs/uploads/<uuid>
     * When a valid content range is given; the first chunk is uploaded as is, later chunks are appended
     */
    private Response handleSubsequentUpload(String uuidPath, Artifact artifact, String dockerRepo, String uuid, InputStream stream, LongRange contentRange) {
        // No stored artifact means this is the first chunk; getContentRange has already required
        // its range to start at 0, so it is written as is.
        if (isFirstChunk(artifact)) {
            log.trace("First chunk upload to '{}'", uuidPath);
            DockerV2BlobUploadResult uploadResult = uploadBlobToUuidPath(uuidPath, stream);
            if (isUploadBlobToUuidSuccessful(uploadResult)) {
                return buildAcceptedResponse(dockerRepo, uuid, contentRange);
            }
            return handleUploadError(uuid, uploadResult);
        }
        return concatenateNewContentToCurrentBlobContent(uuidPath, dockerRepo, uuid, stream, contentRange);
    }

    private Response concatenateNewContentToCurrentBlobContent(String uuidPath, String dockerRepo, String uuid, InputStream stream, LongRange contentRange) {
        // Without the current bytes the chunk cannot be appended, so the request fails with 500
        // instead of storing only the new part.
        Optional<InputStream> optionalCurrentArtifact = repo.artifactStream(uuidPath);
        if (optionalCurrentArtifact.isEmpty()) {
            return buildInternalServerErrorResponse("Couldn't get blob data");
        }
        // The stored bytes are read first and then the new stream, and the whole blob is uploaded
        // again to the same path. For example, 100 stored bytes plus a chunk "100-149" write 150
        // bytes and reply with Range 0-149. Both streams are closed by try-with-resources.
        try (InputStream currentContent = optionalCurrentArtifact.get();
             SequenceInputStream sequenceInputStream = new SequenceInputStream(currentContent, stream)) {
            log.debug("Appending stream to '{}'", uuidPath);
            DockerV2BlobUploadResult uploadResult = uploadBlobToUuidPath(uuidPath, sequenceInputStream);
            if (isUploadBlobToUuidSuccessful(uploadResult)) {
                return buildAcceptedResponse(dockerRepo, uuid, contentRange);
            }
            return handleUploadError(uuid, uploadResult);
        } catch (IOException e) {
            // This catch covers IOException thrown while closing either stream.
            log.error("Error uploading blob to '{}'", uuid, e);
            return buildInternalServerErrorResponse("Couldn't upload blob data");
        }
    }

    private static boolean isFirstChunk(Artifact artifact) {
        return artifact == null;
    }

    /**
     * Success needs both a successful upload response and an artifact that can be read back
     * afterwards.
     */
    private boolean isUploadBlobToUuidSuccessful(DockerV2BlobUploadResult uploadItem) {
        return DockerV2LocalRepoHandler.uploadSuccessful(uploadItem.getResponse()) && uploadItem.getArtifact() != null;
    }

    private DockerV2BlobUploadResult uploadBlobToUuidPath(String uuidPath, InputStream stream) {
        log.debug("Deploying temp (UUID) blob: '{}/{}'", repo.getId(), uuidPath);
        // The artifact is read back after the upload, so its length is what was actually stored,
        // not what the client claimed.
        Response uploadResponse = repo.upload(new UploadContext(uuidPath).setContent(stream));
        Artifact artifact = repo.artifact(uuidPath);
        return new DockerV2BlobUploadResult(uploadResponse, artifact, uuidPath);
    }

    private boolean isFullBlobUpload(Artifact artifact, String contentRange)  {
        return artifact == null && contentRange == null;
    }

    private LongRange getContentRange(Artifact artifact, String contentRange) {
        if (contentRange == null) {
            log.warn("contentRange is null");
            return null;
        }

        // "0-99" splits into two parts and is accepted; "0-99-1" splits into three and a leading
        // minus sign also adds a part, so both are rejected here.
        String[] rangeStr = contentRange.split("-");
        if (rangeStr.length != 2) {
            log.warn("invalid range format, split length: {}", rangeStr.length);
            return null;
        }

        // Non-numeric parts, such as a unit prefix or spaces, are an invalid range as well.
        LongRange range;
        try {
            range = LongRange.of(Long.parseLong(rangeStr[0]), Long.parseLong(rangeStr[1]));
        } catch (NumberFormatException e) {
            log.warn("invalid range format: '{}'", contentRange);
            return null;
        }
        long contentRangeStart = range.getMinimum();
        boolean isFirstChunk = isFirstChunk(artifact);
        log.debug("parsed range: [{}-{}], isFirstChunk: {}", range.getMinimum(), range.getMaximum(), isFirstChunk);

        // A first chunk must start at byte 0.
        if (isFirstChunk && contentRangeStart != 0) {
            log.warn("First chunk but content range start is not 0 (start = {})", contentRangeStart);
            return null;
        }
        // Later chunks must start exactly where stored data ends: with 100 bytes stored, only a
        // start of 100 is accepted. Gaps and overlaps both return null, which the caller turns
        // into 416.
        if (!isFirstChunk && contentRangeStart != artifact.getLength()) {
            log.warn("Artifact size dont match content range start: {} != {}, upload not in order", contentRangeStart, artifact.getLength());
            return null;
        }

        // Only the start is checked; the end is not compared with the size of the incoming stream.
        return range;
    }

    private Response handleUnauthorizedUpload(String repoId, String dockerRepo, String uuid, InputStream stream) {
        return DockerV2LocalRepoHandler.consumeStreamAndReturnUnauthorized(repoId, dockerRepo, uuid, stream, DockerV2Errors.NOT_PERMITTED_UPLOAD_BLOB_MESSAGE);
    }

    /**
     * @return accepted response holding the range of the current uploaded artifact
     */
    private Response buildAcceptedResponse(String dockerRepo, String uuid, LongRange contentRange) {
        return buildPatchBlobUploadResponse(dockerRepo, uuid, contentRange, 202, locationUriHelper);
    }

    private Response buildInternalServerErrorResponse(String message) {
        return Response.status(500).entity(message).build();
    }

    /**
     * The failed upload's entity becomes the description of a 400 BLOB_UPLOAD_INVALID error.
     */
    private Response handleUploadError(String uuid, DockerV2BlobUploadResult uploadResult) {
        Response response = uploadResult.getResponse();
        log.warn("Error uploading blob to '{}' got status '{}' and message: '{}'", uuid, response.getStatus(), response.getEntity());
        return DockerV2Errors.blobUploadInvalid(response.getEntity());
    }

    /**
     * The Range header always starts at 0 and uses only the range maximum, and Content-Length is 0
     * because these replies have no body.
     */
    private static Response buildPatchBlobUploadResponse(String dockerRepo, String uuid, @NonNull LongRange range, int status, DockerLocationUriHelper locationUriHelper) {
        URI location = locationUriHelper.getDockerURI(dockerRepo + "/blobs/uploads/" + uuid);
        log.trace("Patch Blob Upload Response - location: {} , range: {}", location, range);
        return Response.status(status).
                header("Content-Length", 0).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                header("Docker-Upload-UUID", uuid).
                header("Location", location).
                header("Range", "0-" + range.getMaximum()).
                build();
    }
}
