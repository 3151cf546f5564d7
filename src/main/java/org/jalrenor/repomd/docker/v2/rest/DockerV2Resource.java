/*
 * Exposes Docker registry v2 HTTP endpoints (ping, blobs, uploads, manifests, tags, catalog,
 * referrers) for a single repository. Each endpoint logs the call, delegates to the
 * DockerV2RepoHandler and returns its Response. Some add their own work: a POST upload with a
 * digest is completed in the same request, and manifest reads pass through handleManifestRequest
 * for a null check and analytics. Manifest HEAD responses gain a registry header, and a manifest
 * PUT answered with 201 is reported as a package upload. Access is limited to the admin and user
 * roles.
 */
package org.jalrenor.repomd.docker.v2.rest;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.artifactory.activity.ActivityDetails;
import org.jalrenor.repomd.AnalyticsProvider;
import org.jalrenor.repomd.docker.model.ManifestParentsPayload;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.handler.DockerV2RepoHandler;

@RolesAllowed({"admin", "user"})
@Slf4j
public class DockerV2Resource {
    // Does all registry work; its repoKey() also feeds log lines and the registry header.
    private final DockerV2RepoHandler handler;
    private final AnalyticsProvider analyticsProvider;
    // Used only as the prefix of log messages.
    private final String repoType;
    // Passed unchanged to the handler for tag listing and catalog requests.
    private final boolean repoPathRequest;

    public DockerV2Resource(DockerV2RepoHandler handler, AnalyticsProvider analyticsProvider, boolean repoPathRequest,
                            String repoType) {
        this.handler = handler;
        this.analyticsProvider = analyticsProvider;
        this.repoPathRequest = repoPathRequest;
        this.repoType = repoType;
    }

    // With no @Path, this GET answers the resource's own root path.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response ping() {
        log.trace("{}:Calling ping api for repo '{}'", repoType, handler.repoKey());
        return handler.ping();
    }

    /**
     * This api checks if blob exists by sha256.
     */
    @HEAD
    @Path("{dockerRepo: .+}/blobs/{digest}")
    @ActivityDetails(group = "download")
    public Response isBlobExists(
            @PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.DIGEST) DockerDigest digest) {
        log.trace("{}:Calling isBlobExists api for artifact '{}' with digest '{}' for repo '{}'",
                repoType, dockerRepo, digest, handler.repoKey());
        return handler.isBlobExists(dockerRepo, digest);
    }

    /**
     * This api returns the blob by its digest.
     */
    @GET
    @Path("{dockerRepo: .+}/blobs/{digest}")
    @ActivityDetails(group = "download")
    public Response getBlob(
            @PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.DIGEST) DockerDigest digest) {
        log.trace("{}:Calling getBlob api for artifact '{}' with digest '{}' for repo '{}'",
                repoType, dockerRepo, digest, handler.repoKey());
        return handler.getBlob(dockerRepo, digest);
    }

    // Starts an upload session, optionally mounting an existing blob by the mount digest. If a
    // digest query parameter is present and the start returns 202, the upload is finished at once.
    // That step uses the session id from the start response's Docker-Upload-UUID header and the
    // request body. Otherwise the start response is returned as is.
    @POST
    @Path("{dockerImage: .+}/blobs/uploads")
    @Produces(MediaType.TEXT_PLAIN)
    @ActivityDetails(group = "upload")
    public Response startBlobUploadOrCompleteUpload(
            @PathParam(DockerV2ResourceConstants.DOCKER_IMAGE) String dockerImage,
            @QueryParam(DockerV2ResourceConstants.MOUNT) DockerDigest mount,
            @QueryParam(DockerV2ResourceConstants.DIGEST) DockerDigest digest,
            InputStream stream, @HeaderParam("Content-Length") Long contentLength
    ) {
        log.trace("{}:Calling startBlobUpload api for artifact '{}' with digest '{}' for repo '{}'",
                repoType, dockerImage, mount, handler.repoKey());
        Response startUploadResponse = handler.startBlobUpload(dockerImage, mount);
        if (digest != null && startUploadResponse.getStatus() == 202) {
            log.trace("{}:Starting blobUpload for artifact '{}' with digest '{}' for repo '{}'",
                    repoType, dockerImage, digest, handler.repoKey());
            return handler.putBlobUploadComplete(dockerImage, digest,
                    startUploadResponse.getHeaderString(DockerV2ResourceConstants.UUID_HEADER), stream);
        }
        return startUploadResponse;
    }

    // The uuid template stops before ".patch", so the suffix is re-appended:
    // ".../uploads/abc.patch" reaches the handler as "abc.patch".
    @GET
    @Path("{dockerRepo: .+}/blobs/uploads/{uuid}.patch")
    @ActivityDetails(group = "download")
    public Response getPatchedBlob(@PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.UUID) String uuid) {
        return handler.getPatchedBlob(dockerRepo, uuid + ".patch");
    }

    // PATCH is this package's own annotation; the Content-Range header is passed to the handler
    // unparsed and may be null.
    @PATCH
    @Path("{dockerRepo: .+}/blobs/uploads/{uuid}")
    @Produces(MediaType.TEXT_PLAIN)
    @ActivityDetails(group = "upload")
    public Response patchUpload(
            @PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.UUID) String uuid,
            InputStream stream, @HeaderParam("Content-Range") String contentRange
    ) {
        log.trace("{}:Calling patchUpload api for artifact '{}' with uuid '{}' for repo '{}'",
                repoType, dockerRepo, uuid, handler.repoKey());
        return handler.patchBlobUpload(dockerRepo, uuid, stream, contentRange);
    }

    // Closes an upload session, identified by uuid, with the expected digest from the query string
    // and any final bytes in the body.
    @PUT
    @Path("{dockerRepo: .+}/blobs/uploads/{uuid}")
    @Produces(MediaType.TEXT_PLAIN)
    @ActivityDetails(group = "upload")
    public Response uploadBlob(@PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.UUID) String uuid,
            @QueryParam(DockerV2ResourceConstants.DIGEST) DockerDigest digest,
            InputStream stream
    ) {
        log.trace("{}:Calling uploadBlob api for artifact '{}' with uuid '{}' and digest '{}' for repo '{}'",
                repoType, dockerRepo, uuid, digest, handler.repoKey());
        return handler.putBlobUploadComplete(dockerRepo, digest, uuid, stream);
    }

    // The literal "sha256:" gives this template more literal characters than the {tag} one. JAX-RS
    // therefore tries it first for digest references, and the prefix it strips is added back.
    @GET
    @Path("{dockerRepo: .+}/manifests/sha256:{reference}")
    @ActivityDetails(group = "download")
    public Response getManifestByDigest(
            @PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.REFERENCE) String reference) {
        log.trace("{}:Calling getManifest api for artifact '{}' with digest '{}' for repo '{}'",
                repoType, dockerRepo, "sha256:" + reference, handler.repoKey());
        return handleManifestRequest(dockerRepo, "sha256:" + reference, HttpMethod.GET);
    }

    @GET
    @Path("{dockerRepo: .+}/manifests/{tag}")
    @ActivityDetails(group = "download")
    public Response getManifestByTag(@PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.TAG) String tag) {
        log.trace("{}:Calling getManifest by tag api for artifact '{}' with tag '{}' for repo '{}'",
                repoType, dockerRepo, tag, handler.repoKey());
        return handleManifestRequest(dockerRepo, tag, HttpMethod.GET);
    }

    // Response.fromResponse copies the handler's response so that the registry header, set to the
    // repository key, can be added to it.
    @HEAD
    @Path("{dockerRepo: .+}/manifests/sha256:{reference}")
    @ActivityDetails(group = "download")
    public Response headManifestByDigest(@PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.REFERENCE) String reference) {
        log.trace("{}:Calling headManifest by digest api for artifact '{}' with digest '{}' for repo '{}'",
                repoType, dockerRepo, "sha256:" + reference, handler.repoKey());
        Response response = handleManifestRequest(dockerRepo, "sha256:" + reference, HttpMethod.HEAD);
        return Response.fromResponse(response)
                .header(DockerV2ResourceConstants.DOCKER_REGISTRY_HEADER, handler.repoKey()).build();
    }

    @HEAD
    @Path("{dockerRepo: .+}/manifests/{tag}")
    @ActivityDetails(group = "download")
    public Response headManifestByTag(@PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.TAG) String tag) {
        log.trace("{}:Calling headManifest by tag api for artifact '{}' with tag '{}' for repo '{}'",
                repoType, dockerRepo, tag, handler.repoKey());
        Response response = handleManifestRequest(dockerRepo, tag, HttpMethod.HEAD);
        return Response.fromResponse(response)
                .header(DockerV2ResourceConstants.DOCKER_REGISTRY_HEADER, handler.repoKey()).build();
    }

    // Analytics records an upload only for a non-null response with status 201.
    @PUT
    @Path("{dockerRepo: .+}/manifests/{tag}")
    @ActivityDetails(group = "upload")
    public Response uploadManifest(
            @PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.TAG) String tag,
            InputStream stream) {
        log.trace("{}:Calling uploadManifest api for artifact '{}' with tag '{}' for repo '{}'",
                repoType, dockerRepo, tag, handler.repoKey());
        Response response = handler.uploadManifest(dockerRepo, tag, stream);
        if (response != null && response.getStatus() == 201) {
            analyticsProvider.onPackageUpload(dockerRepo, tag);
        }
        return response;
    }

    // One template serves both digests and tags; the reference is passed through unchanged.
    @DELETE
    @Path("{dockerRepo: .+}/manifests/{reference}")
    public Response deleteManifest(@PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.REFERENCE) String reference) {
        log.trace("{}:Calling deleteManifest api for artifact '{}' with tag '{}' for repo '{}'",
                repoType, dockerRepo, reference, handler.repoKey());
        return handler.deleteManifest(dockerRepo, reference);
    }

    // n is a primitive, so JAX-RS injects 0 when it is absent; last is null when absent. The
    // handler interprets both.
    @GET
    @Path("{dockerRepo: .+}/tags/list")
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "pkg_info")
    public Response getTags(
            @PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @QueryParam("n") int maxEntries, @QueryParam("last") String lastEntry) {
        log.trace("{}:Calling getTags api for artifact '{}' for repo '{}'", repoType, dockerRepo, handler.repoKey());
        return handler.getTags(dockerRepo, maxEntries, lastEntry, repoPathRequest);
    }

    @GET
    @Path("_catalog")
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "repo_index")
    public Response catalog(@QueryParam("n") int maxEntries, @QueryParam("last") String lastEntry) {
        log.trace("{}:Calling catalog api for repo '{}'", repoType, handler.repoKey());
        return handler.catalog(maxEntries, lastEntry, repoPathRequest);
    }

    // Unlike the blob endpoints, the digest stays a raw String here, and artifactType is null when
    // not given.
    @GET
    @Path("{dockerRepo: .+}/referrers/{digest}")
    @Produces({MediaType.APPLICATION_JSON, "application/vnd.oci.image.index.v1+json"})
    @ActivityDetails(group = "pkg_info")
    public Response getReferrers(@PathParam(DockerV2ResourceConstants.DOCKER_REPO) String dockerRepo,
            @PathParam(DockerV2ResourceConstants.DIGEST) String digest,
            @QueryParam(DockerV2ResourceConstants.ARTIFACT_TYPE) String artifactType) {
        log.debug("{}:Calling getReferrers api for repo '{}' with digest '{}' for repo '{}'",
                repoType, dockerRepo, digest, handler.repoKey());
        return handler.getReferrers(dockerRepo, digest, artifactType);
    }

    // Takes the repository and tag from a JSON body instead of the path, so the body must be
    // present.
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("parentManifests")
    public Response parentManifests(ManifestParentsPayload parentManifestPayload) {
        return handler.getParentManifests(parentManifestPayload.getDockerRepository(), parentManifestPayload.getTag());
    }

    // HEAD calls headManifest and any other method calls getManifest. A null result is turned into
    // a 400 response, so callers always get a Response. Consumption is tracked for every non-null
    // response, but a download is counted only on status 200, for HEAD as well as GET.
    private Response handleManifestRequest(String dockerRepo, String reference, String httpMethod) {
        Response response;
        if (httpMethod.equals(HttpMethod.HEAD)) {
            response = handler.headManifest(dockerRepo, reference);
        } else {
            response = handler.getManifest(dockerRepo, reference);
        }
        if (response == null) {
            log.debug("This shouldn't happen, probably was issue with reading the manifest" +
                    " from remote repoType: {} artifact {} with reference {} for repo {}",
                    repoType, dockerRepo, reference, handler.repoKey());
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Couldn't read the manifest")
                    .type(MediaType.APPLICATION_JSON).build();
        }
        analyticsProvider.trackPackageConsumption(response, httpMethod);
        if (response.getStatus() == 200) {
            analyticsProvider.onPackageDownload(dockerRepo, reference);
        }
        return response;
    }
}
