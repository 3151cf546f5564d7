/*
 * Serves the Docker Registry v2 API for a local repository. Each endpoint either hands off to a
 * helper handler built per request, or works directly on the repo through its permission, upload,
 * copy, delete and attribute calls. A blob upload ends as a digest-named file under
 * '<image>/_uploads'. That file comes either straight from a PUT body or from a copy of a temp
 * '<uuid>' file that earlier PATCH calls filled. A manifest delete takes a reference that is used
 * as a digest if it parses as one, and as a tag otherwise. Every success response built here
 * carries the 'Docker-Distribution-Api-Version: registry/2.0' header, and temp files are removed
 * with the work context's system flag set only for the length of the delete.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.helpers.DockerLocationUriHelper;
import org.jalrenor.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerV2LocalRepoHandler implements DockerV2RepoHandler {

    private static final Logger log = LoggerFactory.getLogger(DockerV2LocalRepoHandler.class);

    /**
     * Prefix match on the User-Agent. It accepts strings that begin with 'Go ', or with
     * 'docker/1.' followed by 3 to 7, except a 7 followed by '.<digit>-dev'. For example,
     * 'docker/1.6.2' and 'docker/1.7.1' match, while 'docker/1.7.1-dev' and 'docker/1.8.0' do not.
     */
    private static final Pattern OLD_USER_AGENT_PATTERN =
        Pattern.compile("^(?:docker/1\\.(?:3|4|5|6|7(?!\\.[0-9]-dev))|Go ).*$");

    /**
     * Every operation reads and writes through this repo; its work context holds the feature
     * switches and the system flag.
     */
    private final Repo<DockerWorkContext> repo;
    private final HttpHeaders httpHeaders;
    /**
     * Goes only to the manifest PUT handler and may be null.
     */
    private final String foreignLayersRemoteRepoBaseUrl;
    /**
     * Builds the absolute Location URIs for upload and mount responses from the repo and the
     * request headers.
     */
    private final DockerLocationUriHelper locationUriHelper;

    /**
     * Same as the three-argument constructor, with no foreign-layers base URL.
     */
    public DockerV2LocalRepoHandler(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders) {
        this(repo, httpHeaders, null);
    }

    public DockerV2LocalRepoHandler(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders, String foreignLayersRemoteRepoBaseUrl) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
        this.foreignLayersRemoteRepoBaseUrl = foreignLayersRemoteRepoBaseUrl;
        locationUriHelper = new DockerLocationUriHelper(repo, httpHeaders);
    }

    @Override
    public Response ping() {
        // Answers the API version check with an empty JSON object body.
        return Response.ok("{}").header("Docker-Distribution-Api-Version", "registry/2.0").build();
    }

    @Override
    public Response isBlobExists(String dockerRepo, DockerDigest digest) {
        return new DockerBlobExistsHandler().isBlobExists(dockerRepo, digest, repo);
    }

    @Override
    public Response getBlob(String dockerRepo, DockerDigest digest) {
        return new DockerGetBlobHandler().getBlob(repo, dockerRepo, digest, httpHeaders);
    }

    @Override
    public Response getReferrers(String dockerRepo, String reference, String artifactType) {
        // Check if Referrers API is enabled in the work context
        if (!repo.getWorkContext().isReferrersApiEnabled()) {
            log.debug("Referrers API is disabled");
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        
        OciReferrersHandler referrersHandler = new OciReferrersHandler(repo);
        return referrersHandler.getReferrers(dockerRepo, reference, artifactType);
    }

    @Override
    public Response getParentManifests(String dockerRepo, String tag) {
        DockerGetParentManifestsHandler parentHandler = new DockerGetParentManifestsHandler(repo);
        return parentHandler.getParentManifests(dockerRepo, tag);
    }

    @Override
    public Response getBlobStream(String dockerRepo, DockerDigest digest) {
        // Blob stream download is not supported in a local repository
        throw new BadRequestException("Method should not be used in local repository");
    }

    /**
     * Starts a blob upload. It returns 201 when a blob with the given digest can already be found,
     * and otherwise 202 with a new '<uuid>.patch' upload location. A null digest always leads to
     * the 202 path.
     */
    @Override
    public Response startBlobUpload(String dockerImage, DockerDigest digest) {
        // Check user has permissions to write to the temp folder
        String uploadDir = dockerImage + "/_uploads";
        // Write permission is checked on the image's '_uploads' folder first, so even a mountable
        // blob is refused without it.
        if (!repo.canWrite(uploadDir)) {
            return DockerV2Errors
                .buildUnauthorizedResponse("User is unauthorized to upload to " + repo.toRepoPath(uploadDir));
        }

        // Check if the blob exists in the repo and return 201 if it exists
        Response successfullyMount = tryToReuseExistingBlob(dockerImage, digest);
        if (successfullyMount != null) {
            return successfullyMount;
        }

        // Generate upload UUID and return a 202 containing the upload location.
        String uuid = UUID.randomUUID() + ".patch";
        URI location = locationUriHelper.getDockerURI(dockerImage + "/blobs/uploads/" + uuid);
        log.debug("Generated UUID {} for digest {}. Expected Location URI: {}", uuid, digest, location);
        return Response.status(202)
            .header("Docker-Distribution-Api-Version", "registry/2.0")
            .header("Docker-Upload-UUID", uuid)
            .header(HttpHeaders.CONTENT_LENGTH, 0)
            .header(HttpHeaders.LOCATION, location)
            .build();
    }

    @Override
    public Response getPatchedBlob(String dockerRepo, String uuid) {
        return new DockerBlobUploadHandler(repo, httpHeaders).getPatchedBlob(dockerRepo, uuid);
    }

    @Override
    public Response patchBlobUpload(String dockerRepo, String uuid, InputStream stream, String contentRange) {
        return new DockerBlobUploadHandler(repo, httpHeaders)
            .patchBlobUpload(dockerRepo, uuid, stream, contentRange);
    }

    /**
     * Completes a blob upload for the client's digest. After the write check on the final path, it
     * either stores the PUT body directly or promotes the PATCHed temp file.
     */
    @Override
    public Response putBlobUploadComplete(String dockerRepo, DockerDigest digest, String uuid, InputStream stream) {
        String blobPath = String.join("/", dockerRepo, "_uploads", digest.filename());
        // On refusal, the body is still read to its end and closed before the unauthorized
        // response is returned.
        if (!repo.canWrite(blobPath)) {
            return consumeStreamAndReturnUnauthorized(repo.getId(), dockerRepo, digest.toString(), stream,
                "Not Permitted to upload blob");
        }
        if (putHasStream(dockerRepo, uuid)) {
            return uploadBlobFromPut(dockerRepo, blobPath, digest, stream);
        }
        return finishPatchUpload(dockerRepo, digest, uuid);
    }

    /**
     * Decides whether the PUT itself carries the blob data, rather than closing an upload that
     * PATCH calls filled.
     */
    private boolean putHasStream(String dockerRepo, String uuid) {
        // With existence checking on, a missing temp file for the uuid means no PATCH data
        // arrived, so the body is taken as the blob. For example, a PUT with uuid 'x.patch' and no
        // '<repo>/_uploads/x.patch' returns true.
        if (repo.getWorkContext().shouldPushByBlobExistenceCheck()) {
            String uuidPath = dockerRepo + "/_uploads/" + uuid;
            return !repo.exists(uuidPath);
        }

        // Old Docker v1.3-1.7 clients and Go clients do direct puts
        List<String> headerValues = httpHeaders.getRequestHeader("User-Agent");
        if (headerValues != null) {
            for (String userAgent : headerValues) {
                log.debug("User agent header: {}", userAgent);
                if (OLD_USER_AGENT_PATTERN.matcher(userAgent).matches()) {
                    return true;
                }
            }
        }
        // A missing User-Agent header, or no matching value, selects the PATCH path.
        return false;
    }

    /**
     * Stores the PUT body at the digest-named path, checks the stored checksum against the digest,
     * then tags the file with the digest attribute.
     */
    private Response uploadBlobFromPut(String dockerRepo, String blobPath, DockerDigest digest, InputStream stream) {
        log.info("Deploying blob '{}' into repo '{}'", blobPath, repo.getId());
        UploadContext uploadContext = new UploadContext(blobPath).setContent(stream);

        if (httpHeaders != null) {
            String contentLength = httpHeaders.getHeaderString("Content-Length");
            // A length of "0" is not forwarded, the same as a missing header; both cases log the
            // length as 'unknown'.
            if ((contentLength != null) && !contentLength.equals("0")) {
                uploadContext.header("Content-Length", contentLength);
            }
            log.trace("Uploading blob '{}' with content length '{}'", blobPath,
                (contentLength != null && !contentLength.equals("0")) ? contentLength : "unknown");
        }
        Response response = repo.upload(uploadContext);
        // The repo's response entity becomes the detail of the error returned to the client.
        if (!uploadSuccessful(response)) {
            log.warn("Error uploading blob '{}' got status '{}' and message: '{}'", blobPath,
                response.getStatus(), response.getEntity());
            return DockerV2Errors.blobUploadInvalid(response.getEntity());
        }
        // Check if Sha256 matches
        String artifactChecksum = getChecksumFromResponse(response);
        if (!Strings.isNullOrEmpty(artifactChecksum) && isInvalidChecksum(artifactChecksum, digest)) {
            // The mismatching file is deleted with the system flag set before the error is
            // returned.
            deleteAsSystem(blobPath);
            return DockerV2Errors.blobUploadInvalid(String
                .format("Uploading of temp blob '%s' failed - checksum 'sha256:%s' does not match the expected digest '%s", blobPath, artifactChecksum,
                    digest));
        }

        // Records the digest as an attribute keyed by its algorithm, with its hex as the value.
        repo.setAttribute(blobPath, digest.getAlg(), digest.getHex());

        // 201 - Resource created successfully
        URI location = locationUriHelper.getDockerURI(dockerRepo + "/blobs/" + digest);
        return Response.created(location).
            header("Docker-Distribution-Api-Version", "registry/2.0")
            .header("Docker-Content-Digest", digest)
            .build();
    }

    /**
     * Reads the first X-Checksum-Sha256 value of the upload response. A missing header or an empty
     * value throws inside the try and yields "", which callers treat as no checksum.
     */
    private static String getChecksumFromResponse(Response response) {
        try {
            return response.getHeaders().get("X-Checksum-Sha256").getFirst().toString();
        } catch (Exception e) {
            log.warn("Docker blob upload - failed to get checksum from response", e);
            return "";
        }
    }

    /**
     * Promotes the temp upload file to the digest-named path after checking its sha256. With no
     * temp file, the blob is reported unknown.
     */
    private Response finishPatchUpload(String dockerRepo, DockerDigest digest, String uuid) {
        String uuidPath = String.join("/", dockerRepo, "_uploads", uuid);
        if (repo.exists(uuidPath)) {
            Artifact artifact = repo.artifact(uuidPath);
            if (artifact == null) {
                return DockerV2Errors.blobUploadInvalid(String
                    .format("Didn't found specified temp blob '%s' in repo '%s'", uuidPath, repo.getId()));
            }
            String realSha256 = artifact.getSha256();
            // On failure the temp file is deleted, so a retry with the same uuid finds nothing and
            // gets blob unknown. A null checksum appears as 'Invalid-artifact-checksum' in the
            // message.
            if (isInvalidChecksum(realSha256, digest)) {
                deleteAsSystem(uuidPath);
                String artifactChecksum = realSha256 != null ? realSha256 : "Invalid-artifact-checksum";
                String msg = String
                    .format("Uploading of temp blob '%s' failed - checksum '%s' does not match the expected digest '%s",
                        uuidPath,
                        artifactChecksum, digest);
                log.warn(msg);
                return DockerV2Errors.blobUploadInvalid(msg);
            }

            // Copy the blob from the temp upload file to its digest-named path
            String blobPath = String.join("/", dockerRepo, "_uploads", digest.filename());
            // The copy runs before the temp delete, so the temp file is removed only after the
            // copy call returns.
            repo.copy(uuidPath, blobPath);
            deleteAsSystem(uuidPath);

            // The attribute goes on the copy, because the temp file has already been deleted.
            repo.setAttribute(blobPath, digest.getAlg(), digest.getHex());

            URI location = locationUriHelper.getDockerURI(dockerRepo + "/blobs/" + digest);
            return Response.created(location)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header(HttpHeaders.CONTENT_LENGTH, 0)
                .header("Docker-Content-Digest", digest)
                .build();
        } else {
            return DockerV2Errors.blobUnknown(digest.toString());
        }
    }

    @Override
    public Response uploadManifest(String dockerRepo, String tag, InputStream stream) {
        return new DockerManifestPutHandler(repo, foreignLayersRemoteRepoBaseUrl)
            .uploadManifest(dockerRepo, tag, httpHeaders, stream);
    }

    @Override
    public Response getManifest(String dockerRepo, String reference) {
        return new DockerManifestGetHandler().getManifest(repo, dockerRepo, reference, httpHeaders);
    }

    /**
     * When HEAD support is off in the work context, a HEAD request gets the full GET response.
     */
    @Override
    public Response headManifest(String dockerRepo, String reference) {
        DockerManifestGetHandler handler = new DockerManifestGetHandler();

        if (repo.getWorkContext().isHeadManifestEnabled()) {
            return handler.headManifest(repo, dockerRepo, reference, httpHeaders);
        } else {
            return handler.getManifest(repo, dockerRepo, reference, httpHeaders);
        }
    }

    @Override
    public Response deleteManifest(String dockerRepo, String reference) {
        // A reference that parses as a digest is deleted by digest. Any exception, whether from
        // parsing or from the digest delete itself, falls back to a tag delete with the same
        // string.
        try {
            DockerDigest digest = new DockerDigest(reference);
            return deleteManifestByDigest(dockerRepo, digest);
        } catch (Exception e) {
            log.trace("Unable to parse digest, deleting manifest by tag '{}'", reference);
            return deleteManifestByTag(dockerRepo, reference);
        }
    }

    @Override
    public Response getTags(String dockerRepo, int maxEntries, String lastEntry, boolean repoPathRequest) {
        return DockerLocalTagsHandler.getTags(repo, dockerRepo, maxEntries, lastEntry, repoPathRequest);
    }

    @Override
    public Response catalog(int maxEntries, String lastEntry, boolean repoPathRequest) {
        return DockerLocalCatalogHandler.catalog(repo, maxEntries, lastEntry, repoPathRequest);
    }

    @Override
    public String repoKey() {
        return repo.getId();
    }

    /**
     * Delete by digest only deletes the specific manifest in the docker repo and
     * looks for the digest in all childs
     *
     * @param dockerRepo - Docker repository name for reference
     * @param digest     - Digest to delete the docker manifest from the repository
     * @return 202 if manifest delete successfully or HTTPError in case we tried delete the manifest but failed
     */
    private Response deleteManifestByDigest(String dockerRepo, DockerDigest digest) {
        log.info("Deleting manifest for repo '{}' and digest '{}' in repo '{}'", dockerRepo, digest, repo.getId());

        // 1. Collect all the manifests which include the wanted digest in their path
        Set<Artifact> manifestsWithGivenDigest = repo.getWorkContext().getDockerSearcher()
            .findReadableGrandchildrenBySha256(repo.getId(), dockerRepo, digest.getHex());

        // 2. If not found return manifest unknown 404
        if (manifestsWithGivenDigest.isEmpty()) {
            log.info("The manifest with digest '{}' is not known to the repo '{}'", digest, repo.getId());
            return DockerV2Errors.manifestUnknown(digest.toString());
        }

        // 3. Filter only manifests that the user have delete permissions for
        List<Artifact> manifestsWithPermissionToDelete = manifestsWithGivenDigest.stream().filter(manifest -> {
            boolean canDelete = repo.canDelete(manifest.getPath());
            if (!canDelete) {
                log.trace("User has no permissions to delete '{}'", manifest.getPath());
            }
            return canDelete;
        }).toList();

        // 4. If the user don't have permissions to delete any of the manifest return Unauthorized
        if (manifestsWithPermissionToDelete.isEmpty()) {
            log.trace("User has no permissions to delete non of the manifests with digest '{}' in the repo '{}'",
                digest, repo.getId());
            return DockerV2Errors.unauthorizedManifest(digest.getHex(), null);
        }

        // 5. Delete all the manifests that the user has permissions to delete
        List<String> failedManifestsToDeletePaths = new ArrayList<>();
        for (Artifact manifest : manifestsWithPermissionToDelete) {
            String manifestPath = manifest.getPath();
            // Deletes the folder that holds the manifest, not only the file. For example, manifest
            // 'app/1.0/manifest.json' removes 'app/1.0'.
            boolean isSuccessfulDelete = repo.delete(PathUtils.getParent(manifestPath));
            if (!isSuccessfulDelete) {
                failedManifestsToDeletePaths.add(manifestPath);
                log.warn("Manifest '{}' was failed to delete due to internal error", manifestPath);
                // A failure does not stop the loop, so the error response can follow successful
                // deletes of other manifests.
                continue;
            }
            log.trace("Manifest '{}' was successfully delete", manifestPath);
        }

        // And 6.1. Return InternalErrorDelete on all the manifest that failed to delete
        if (!failedManifestsToDeletePaths.isEmpty()) {
            return DockerV2Errors.internalErrorDelete(failedManifestsToDeletePaths);
        }

        // And 6.2. Return 202 if all the manifests wanted to be delete successfully deleted
        log.info("Successfully delete all the manifests with digest '{}' from repo '{}'", digest, repo.getId());
        return Response.status(202)
            .header("Docker-Distribution-Api-Version", "registry/2.0")
            .build();
    }

    /**
     * Deleting by tag means deleting the folder that the tag points to.
     *
     * @param dockerRepo - Docker repository name for reference
     * @param tag        - Tag to delete the folder that it point to
     * @return 202 if manifest delete successfully or HTTPError in case we tried delete the manifest but failed
     */
    private Response deleteManifestByTag(String dockerRepo, String tag) {
        // A tag delete needs '<repo>/<tag>/manifest.json' to exist, then removes the whole
        // '<repo>/<tag>' folder. For example, 'app' and '1.0' delete 'app/1.0'.
        String tagPath = dockerRepo + "/" + tag;
        String manifestPath = tagPath + "/manifest.json";
        if (!repo.exists(manifestPath)) {
            return DockerV2Errors.manifestUnknown(manifestPath);
        }
        if (!repo.canDelete(tagPath)) {
            log.trace("User has no permissions to delete '{}'", tagPath);
            return DockerV2Errors.unauthorizedManifest(tag, null);
        }
        if (repo.delete(tagPath)) {
            return Response.status(202)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .build();
        }
        log.warn("Unable to delete tag '{}'", manifestPath);
        // A failed delete is reported as manifest unknown, with the manifest path as its detail.
        return DockerV2Errors.manifestUnknown(manifestPath);
    }

    /**
     * Only 200 and 201 count as a successful upload; any other status, such as 204, is treated as
     * a failure.
     */
    protected static boolean uploadSuccessful(Response response) {
        int status = response.getStatus();
        return status == Response.Status.OK.getStatusCode() || status == Response.Status.CREATED.getStatusCode();
    }

    /**
     * Check if the blob exists in the given repo and return 201 if it exists
     *
     * @param dockerImage - Docker image to check for existence of the given digest
     * @param digest      - Digest used to check for existence of the blob
     * @return 201 if blob exists in the given path or null if it doesn't exist or no digest is given
     */
    private Response tryToReuseExistingBlob(String dockerImage, DockerDigest digest) {
        // Stays null when no digest is given or no blob is found, which tells startBlobUpload to
        // open a new upload.
        Response res = null;
        if (digest != null) {
            // Nothing is copied here. A found blob only produces a 201 whose Location is this
            // image's blob URL, and repoPath is built just for the log line.
            Artifact mountableBlob = repo.getWorkContext().findBlob(
                repo.getId(), digest.filename(), DockerSearchBlobPolicy.EITHER);
            if (mountableBlob != null) {
                URI location = locationUriHelper.getDockerURI(dockerImage + "/blobs/" + digest);

                String repoPath = repo.toRepoPath(dockerImage + "/" + digest);
                log.debug("Found accessible blob at {}/{} to mount onto {}", mountableBlob.getRepoId(),
                    mountableBlob.getPath(), repoPath);
                res = Response.status(201)
                    .header("Docker-Distribution-Api-Version", "registry/2.0")
                    .header("Docker-Content-Digest", digest)
                    .header(HttpHeaders.CONTENT_LENGTH, 0)
                    .header(HttpHeaders.LOCATION, location)
                    .build();
            }
        }
        return res;
    }

    protected static String buildManifestPathFromType(String dockerRepo, String tag, ManifestType manifestType) {
        return buildManifestPathFromType(dockerRepo, tag, manifestType.isList());
    }

    protected static String buildManifestPathFromType(String dockerRepo, String tag, boolean isList) {
        String fileName = DockerUtils.getManifestFileName(isList);
        return Joiner.on("/").join(dockerRepo, tag, fileName);
    }

    /**
     * Drains the request body into a null sink and closes it in finally, then returns the
     * unauthorized response with the message. A read failure is only logged.
     */
    protected static Response consumeStreamAndReturnUnauthorized(String repoId, String dockerRepo,
        String identifier, InputStream stream, String message) {
        try (NullOutputStream output = NullOutputStream.NULL_OUTPUT_STREAM) {
            IOUtils.copy(stream, output);
        } catch (IOException e) {
            log.debug("Failed to consume incoming stream for {}: {}", repoId, (dockerRepo + "/" + identifier), e);
        } finally {
            Closeables.closeQuietly(stream);
        }
        return DockerV2Errors.buildUnauthorizedResponse(message);
    }

    /**
     * False whenever verification is off in the work context. When it is on, a null checksum, or
     * one not equal as a string to the digest's hex, counts as invalid.
     */
    private boolean isInvalidChecksum(String sha256, DockerDigest digest) {
        return repo.getWorkContext().shouldVerifyBlobChecksumBeforeCopy() &&
                (sha256 == null || !sha256.equals(digest.getHex()));
    }

    /**
     * Runs the delete with the work context's system flag set and clears the flag in finally, so
     * an exception from delete never leaves it on for later calls on this context.
     */
    private void deleteAsSystem(String uuidPath) {
        repo.getWorkContext().setSystem();
        try {
            repo.delete(uuidPath);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }
}
