/*
 * Answers Docker registry v2 GET and HEAD manifest requests for one repo, where the reference is
 * either a digest or a tag. The public entry points store the repo and request headers in instance
 * fields, and every private method reads them, so an instance holds per-request state between
 * calls. Digest references are resolved through DockerSearchHelper's sha256 search. Tag references
 * go through chooseManifestType, which matches the client's Accept media types first against a
 * list manifest and then against a plain manifest. A new-style manifest may be converted to schema
 * 1 for clients that did not ask for Schema2, and a failed conversion falls back to the stored
 * form.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.manifest.DockerManifest;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.docker.v2.convertion.provider.DockerSchemaProvider;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerManifestGetHandler {
    private static final Logger log = LoggerFactory.getLogger(DockerManifestGetHandler.class);
    /**
     * Set by getManifest or headManifest before any other method runs; the private helpers depend
     * on these two fields.
     */
    private Repo<DockerWorkContext> repo;
    private HttpHeaders httpHeaders;


    /**
     * Any reference that DockerDigest.isValidDigest rejects is treated as a tag.
     */
    public Response getManifest(Repo<DockerWorkContext> repo, String dockerRepo, String reference, HttpHeaders httpHeaders) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
        if (DockerDigest.isValidDigest(reference)) {
            return getManifestByDigest(dockerRepo, reference);
        } else {
            return getManifestByTag(dockerRepo, reference);
        }
    }

    private Response getManifestByDigest(String dockerRepo, String reference) {
        log.debug("Fetching docker manifest for image '{}' and digest '{}' in repo '{}'", dockerRepo, reference, repo.getId());
        DockerDigest digest = new DockerDigest(reference);
        // With includeUploads false, the database search matches only files named manifest.json or
        // list.manifest.json.
        Optional<Artifact> manifest = DockerSearchHelper.searchManifestBySha256(repo, dockerRepo, digest, false);
        if (manifest.isEmpty()) {
            log.trace("Could not locate manifest '{}', returning manifest not found", reference);
            return DockerV2Errors.manifestUnknown(digest.toString());
        }
        // The content type is derived from the found artifact's path through DockerSchemaUtils,
        // not from the requested digest.
        ManifestType manifestContentType = getManifestContentType(manifest.get().getPath());
        Response response = buildManifestByDigestResponse(digest, manifest.get(), manifestContentType);

        // Downloads are built with package usage tracking skipped, so this is where a successful
        // OCI manifest fetch is counted.
        if (manifestContentType.isOci() && 200 == response.getStatus()) {
            repo.trackLocalDownloadPackage();
        }

        return response;
    }

    private Response getManifestByTag(String dockerRepo, String tag) {
        // Never null: a list manifest is tried first, and the plain manifest lookup always returns
        // a holder.
        Manifest manifest = chooseManifestType(dockerRepo, tag);
        ManifestType useManifestType = manifest.getType();
        String manifestPath = manifest.getPath();

        // Not accepted means the stored plain manifest's type is outside the Accept set and is
        // either OCI, or the client accepts only OCI types.
        if (!manifest.isAccepted()) {
            return DockerV2Errors.manifestUnknown(manifestPath);
        }
        if (!repo.canRead(manifestPath)) {
            return DockerV2Errors.unauthorizedManifest(manifestPath, null);
        }
        Optional<InputStream> manifestIs = repo.artifactStream(manifestPath);
        if (manifestIs.isEmpty()) {
            return DockerV2Errors.manifestUnknown(manifestPath);
        }

        // An OCI type is handed to the parser as a hint; for every other chosen type, null is
        // passed.
        ManifestType type = useManifestType.isOci() ? useManifestType : null;
        Response response;
        // The stream is parsed only to learn the stored manifest's type and digest; the response
        // body comes from a separate repo.download. Try-with-resources closes the stream even when
        // parsing fails.
        try (InputStream stream = manifestIs.get()) {
            DockerManifest dockerManifest = DockerManifest.fromStream(stream, type);
            if (isSchemaRequiresConversion(useManifestType, dockerManifest.getManifestType())) {
                response = convertAndCreateGetManifestTagResponse(dockerRepo, tag, manifestPath, dockerManifest);
            } else {
                response = buildManifestByTagResponse(dockerRepo, tag, manifestPath, dockerManifest);
            }
        } catch (RuntimeException | IOException e) {
            // Runtime and I/O failures both become error responses, and createErrorResponse
            // chooses between unauthorized and invalid.
            return createErrorResponse("Error reading manifest", manifestPath, e);
        }

        // A non-null type is always OCI here, so only successful OCI tag fetches are counted.
        if (null != type && type.isOci() && 200 == response.getStatus()) {
            repo.trackLocalDownloadPackage();
        }
        return response;
    }

    /**
     * Serves the stored file with the client's headers, redirects disabled and usage tracking
     * skipped, then stamps Docker headers using the parsed manifest's own type and digest.
     */
    private Response buildManifestByTagResponse(String dockerRepo, String tag, String manifestPath, DockerManifest manifest) {
        log.debug("Fetching docker manifest for repo '{}' and tag '{}' in repo '{}'", dockerRepo, tag, repo.getId());
        DownloadContext downloadContext = new DownloadContext(manifestPath, httpHeaders);
        downloadContext.header("artifactory.disableRedirect", "true");
        downloadContext.setSkipPackageUsageTrack(true);
        Response response = repo.download(downloadContext);
        addStandardDockerHeaders(manifest.getManifestType(), manifest.getDigest(), response.getHeaders());
        return response;
    }
    private Response convertAndCreateGetManifestTagResponse(String dockerRepo, String tag, String manifestPath, DockerManifest manifest) {
        // The bytes to convert are fetched by tag through the work context, not taken from the
        // already parsed manifest.
        byte[] manifestBytes = repo.getWorkContext().downloadManifestContent(repo.getId(), dockerRepo, tag);
        try {
            return new DockerSchemaProvider(repo).convertSchema2To1(dockerRepo, tag, manifestBytes, manifestPath);
        } catch (RuntimeException | IOException e) {
            log.warn("Failed to convert manifest '{}' because of the following: {}, returning schema version 2",
                    manifestPath, e.getMessage());
            return buildManifestByTagResponse(dockerRepo, tag, manifestPath, manifest);
        }
    }

    /**
     * HEAD variant of the conversion path. manifestContentType is used only by the fallback, which
     * answers with the stored artifact when conversion throws.
     */
    private Response convertAndCreateHeadManifestTagResponse(String dockerRepo, String tag, String manifestPath,
                                                             Artifact manifestArtifact, ManifestType manifestContentType) {
        byte[] manifestBytes = repo.getWorkContext().downloadManifestContent(repo.getId(), dockerRepo, tag);
        try {
            return new DockerSchemaProvider(repo).convertSchema2To1(dockerRepo, tag, manifestBytes, manifestPath);
        } catch (RuntimeException | IOException e) {
            log.warn("Failed to convert manifest '{}' because of the following: {}, returning schema version 2",
                    manifestPath, e.getMessage());
            return DockerUtils.buildHeadManifestSuccessfulResponse(manifestArtifact, manifestContentType);
        }
    }

    /**
     * Conversion applies only when the chosen type is neither OCI nor a list, no Accept entry maps
     * to Schema2, and the stored manifest reports itself as new. Example: chosen Schema1Signed,
     * Accept without Schema2, stored manifest new, so the result is true.
     */
    private boolean isSchemaRequiresConversion(ManifestType useManifestType, ManifestType actualManifestType) {
        return !useManifestType.isOci() && !useManifestType.isList() && !acceptHeadersContainSchema2() && actualManifestType.isNewManifest();
    }

    private boolean acceptHeadersContainSchema2() {
        // Each Accept media type is mapped through ManifestType.from, and the loop stops at the
        // first one that equals Schema2.
        for (MediaType acceptableMediaType : httpHeaders.getAcceptableMediaTypes()) {
            ManifestType mediaType = ManifestType.from(acceptableMediaType);
            if (ManifestType.Schema2.equals(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Docker-Content-Digest header echoes the digest the client asked for rather than one read
     * from the artifact.
     */
    private Response buildManifestByDigestResponse(DockerDigest digest, Artifact manifest, ManifestType manifestContentType) {
        String manifestPath = manifest.getPath();
        if (log.isTraceEnabled()) {
            log.trace("Returning found manifest '{}' under path: '{}' with type: '{}' for client received digest: '{}'",
                    DockerUtils.getSha256Value(manifest.getSha256()), manifestPath, manifestContentType, digest.getHex());
        }
        Response response = repo.download(new DownloadContext(manifestPath, httpHeaders).
                header("artifactory.disableRedirect", "true").setSkipPackageUsageTrack(true));
        addStandardDockerHeaders(manifestContentType, digest, response.getHeaders());
        return response;
    }

    /**
     * add appends to any values the download response already carries, while putSingle replaces
     * Content-Type so it reflects the manifest type.
     */
    private void addStandardDockerHeaders(ManifestType currentManifestType, DockerDigest digest, MultivaluedMap<String, Object> headers) {
        headers.add("Docker-Distribution-Api-Version", "registry/2.0");
        headers.add("Docker-Content-Digest", digest);
        headers.putSingle(HttpHeaders.CONTENT_TYPE, currentManifestType);
    }

    private ManifestType getManifestContentType(String manifestPath) {
        return DockerSchemaUtils.getManifestType(manifestPath, repo);
    }

    private Response createErrorResponse(String logMessage, String manifestPath, Exception e) {
        log.warn(logMessage, e);
        // StringUtils.startsWith returns false for a null message, so exceptions without a message
        // map to manifestInvalid.
        if (StringUtils.startsWith(e.getMessage(), "Unauthorized:")) {
            return DockerV2Errors.unauthorizedManifest(manifestPath, e.getMessage());
        } else {
            return DockerV2Errors.manifestInvalid(e.getMessage());
        }
    }

    @Nonnull
    private Manifest chooseManifestType(String dockerRepo, String tag) {
        Set<ManifestType> acceptable = getAcceptableManifestTypes();
        Manifest manifest = chooseListIfAcceptableAndExists(dockerRepo, tag, acceptable);
        if (manifest != null) {
            return manifest;
        }
        manifest = chooseManifestIfAcceptable(dockerRepo, tag, acceptable);
        if (manifest.isAccepted() && manifest.getType() == null) {
            for (ManifestType manifestType : ImmutableList.of(ManifestType.Schema2, ManifestType.Schema1Signed, ManifestType.Schema1)) {
                if (acceptable.contains(manifestType)) {
                    return new Manifest(manifestType, manifest.getPath());
                }
            }
            return new Manifest(ManifestType.Schema1Signed, manifest.getPath());
        }
        return manifest;
    }

    @Nullable
    private Manifest chooseListIfAcceptableAndExists(String dockerRepo, String tag, Set<ManifestType> acceptable) {
        // The list path is only considered when at least one acceptable type is a list type.
        boolean acceptList = acceptable.stream().anyMatch(ManifestType::isList);
        if (acceptList) {
            String manifestPath = DockerV2LocalRepoHandler.buildManifestPathFromType(dockerRepo, tag, true);
            if (repo.exists(manifestPath)) {
                ManifestType manifestType;
                // The stored docker.manifest.type attribute is preferred; when it is blank, the
                // type is extracted from the file, and a null result abandons the list.
                String manifestTypeProp = repo.getAttribute(manifestPath, "docker.manifest.type");
                if (StringUtils.isNotBlank(manifestTypeProp)) {
                    manifestType = ManifestType.from(manifestTypeProp);
                } else {
                    manifestType = DockerSchemaUtils.extractManifestType(manifestPath, repo);
                    if (manifestType == null) {
                        return null;
                    }
                }
                // A stored file that is not a list, or a list type the client does not accept,
                // yields null so the caller falls back to the plain manifest.
                if (manifestType.isList()) {
                    if (acceptable.contains(manifestType)) {
                        return new Manifest(manifestType, manifestPath);
                    }
                }
            }
        }
        return null;
    }

    @Nonnull
    private Manifest chooseManifestIfAcceptable(String dockerRepo, String tag, Set<ManifestType> acceptable) {
        String manifestPath = DockerV2LocalRepoHandler.buildManifestPathFromType(dockerRepo, tag, false);
        if (repo.exists(manifestPath)) {
            ManifestType manifestType = ManifestType.from((String) repo.getAttribute(manifestPath, "docker.manifest.type"));
            // The work context can override the Accept headers for some clients, in which case the
            // stored type is returned whatever the client asked for.
            if (acceptable.contains(manifestType) || repo.getWorkContext().shouldOverrideAcceptHeadersForClient(httpHeaders)) {
                return new Manifest(manifestType, manifestPath);
            } else if (manifestType.isOci() || acceptHeadersContainOciOnly(acceptable)) {
                return new Manifest(null, manifestPath, false);
            }
        }
        // Reached when the path does not exist, or the type is unacceptable without the OCI
        // conditions; the holder is accepted with a null type, and chooseManifestType fills the
        // type in.
        return new Manifest(null, manifestPath);
    }

    private boolean acceptHeadersContainOciOnly(Set<ManifestType> acceptable) {
        for (ManifestType manifestType : acceptable) {
            if (!manifestType.isOci()) {
                return false;
            }
        }
        return true;
    }

    private Set<ManifestType> getAcceptableManifestTypes() {
        // Collecting into a Set drops the Accept header's order, so preference is set only by
        // chooseManifestType's fixed order. Null media types are filtered out before mapping.
        return httpHeaders.getAcceptableMediaTypes().stream().filter(Objects::nonNull).map(ManifestType::from).collect(Collectors.toSet());
    }

    /**
     * Sets the shared fields exactly as getManifest does; HEAD responses never call
     * trackLocalDownloadPackage.
     */
    public Response headManifest(Repo<DockerWorkContext> repo, String dockerRepo, String reference, HttpHeaders httpHeaders) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
        if (DockerDigest.isValidDigest(reference)) {
            return headManifestByDigest(dockerRepo, reference);
        } else {
            return headManifestByTag(dockerRepo, reference);
        }
    }

    /**
     * Unlike the GET path, the manifest is not parsed: the content type comes from the path, and
     * any exception is logged and reported as manifest unknown.
     */
    private Response headManifestByTag(String dockerRepo, String tag) {
        Manifest manifest = chooseManifestType(dockerRepo, tag);
        String manifestPath = manifest.getPath();

        if (!manifest.isAccepted()) {
            return DockerV2Errors.manifestUnknown(manifestPath);
        }
        if (!repo.canRead(manifestPath)) {
            return DockerV2Errors.unauthorizedManifest(manifestPath, null);
        }

        try {
            Artifact manifestArtifact = repo.artifact(manifestPath);
            if (manifestArtifact != null) {

                ManifestType manifestContentType = getManifestContentType(manifestPath);
                // Here the actual type comes from the path-based lookup instead of the parsed
                // content used on GET.
                if (isSchemaRequiresConversion(manifest.getType(), manifestContentType)) {
                    return convertAndCreateHeadManifestTagResponse(dockerRepo, tag, manifestPath, manifestArtifact, manifestContentType);
                }
                return DockerUtils.buildHeadManifestSuccessfulResponse(manifestArtifact, manifestContentType);
            }
        } catch (Exception e) {
            log.error("Could not perform head manifest by tag because of the following: {}", e.getMessage());
        }
        return DockerV2Errors.manifestUnknown(manifestPath);

    }

    private Response headManifestByDigest(String dockerRepo, String reference) {
        DockerDigest digest = new DockerDigest(reference);
        Optional<Artifact> manifest = DockerSearchHelper.searchManifestBySha256(repo, dockerRepo, digest, false);
        // The result is built from the artifact's metadata alone, and a failed search reports the
        // digest as unknown.
        return manifest.map(manifestArtifact -> {
            ManifestType manifestContentType = getManifestContentType(manifestArtifact.getPath());
            return DockerUtils.buildHeadManifestSuccessfulResponse(manifestArtifact, manifestContentType);
        }).orElseGet(() -> DockerV2Errors.manifestUnknown(digest.toString()));
    }

    @Getter
    @AllArgsConstructor
    private static class Manifest {
        private final ManifestType type;
        private final String path;
        private final boolean accepted;

        public Manifest(ManifestType type, String path) {
            this.type = type;
            this.path = path;
            this.accepted = true;
        }
    }

    @Nullable
    public static String getSubjectFromManifestBytes(byte[] manifestBytes) {
        JsonNode manifest = null;
        try {
            manifest = JsonUtil.readTree(manifestBytes);
        } catch (IOException e) {
            log.debug("Couldn't convert manifest bytes to JsonNode {}", manifestBytes);
        }
        // Covers both a parse exception and a null tree returned by the reader.
        if (manifest == null) return null;

        JsonNode subjectDescriptor = manifest.get("subject");
        if (subjectDescriptor == null) {
            log.trace("No subject on {}", manifestBytes);
            return null;
        }
        JsonNode subjectDigest = subjectDescriptor.get("digest");
        if (subjectDigest == null) {
            log.info("Illegal Manifest. No digest field on subject. Manifest: {}", manifestBytes);
            return null;
        }
        return subjectDigest.asText();
    }
}
