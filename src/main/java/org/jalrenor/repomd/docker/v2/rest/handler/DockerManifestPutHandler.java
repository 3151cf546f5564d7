/*
 * Handles a registry v2 manifest PUT for one image and tag: it checks schema-1 blocking and write
 * permission, parses the body into a DockerManifest, and may keep a copy of the manifest being
 * overridden according to tag retention. It then takes one of two paths. A single image manifest
 * has its blobs synced, its foreign-layer URLs optionally rewritten, its properties built, and is
 * uploaded and copied to a temp path. A manifest list has each child manifest verified or imported
 * next to the image, its child digests optionally rewritten, and is uploaded, after which the
 * sibling manifest.json is removed. uploadManifest maps the exceptions thrown along either path to
 * registry error responses, and its finally block always closes the stream and cleans the image's
 * _uploads area. The repo and the optional foreign-layers base URL are the only state, and a
 * non-null URL turns on every rewrite and original-digest step.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.io.Closeables;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.exception.DockerManifestSyncException;
import org.jalrenor.repomd.docker.exception.DockerNotFoundException;
import org.jalrenor.repomd.docker.manifest.DockerManifest;
import org.jalrenor.repomd.docker.manifest.ManifestDeserializer;
import org.jalrenor.repomd.docker.manifest.ManifestListJson;
import org.jalrenor.repomd.docker.manifest.ManifestSchema2Deserializer;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.helpers.DockerLocationUriHelper;
import org.jalrenor.repomd.docker.v2.helpers.DockerManifestSyncer;
import org.jalrenor.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jalrenor.repomd.docker.v2.model.DockerBlobInfo;
import org.jalrenor.repomd.docker.v2.model.DockerBlobInfoV2;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.model.ManifestMetadata;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unchecked warnings are suppressed for the whole class; the two final fields are the only state
 * kept between calls.
 */
@SuppressWarnings("unchecked")
public class DockerManifestPutHandler {
    private static final Logger log = LoggerFactory.getLogger(DockerManifestPutHandler.class);
    /**
     * Used as the message for expected failures; the exception is passed as the sole argument, so
     * SLF4J logs it as the throwable with its stack trace.
     */
    private static final String ERR_MANIFEST_UPLOAD = "Error uploading manifest: ";

    private final Repo<DockerWorkContext> repo;
    /**
     * When non-null, this enables three things: rewriting of foreign-layer URLs, the
     * docker.manifest.original.digest property, and the fallback search for child manifests by
     * that property. Null disables all of them.
     */
    private final String foreignLayersRemoteRepoBaseUrl;

    /**
     * deploy manifest resource
     *
     * @param repo                        repo context
     * @param foreignLayersRemoteRepoBaseUrl remote repo url
     */

    public DockerManifestPutHandler(Repo<DockerWorkContext> repo, final String foreignLayersRemoteRepoBaseUrl) {
        this.repo = repo;
        this.foreignLayersRemoteRepoBaseUrl = foreignLayersRemoteRepoBaseUrl;
    }

    /**
     * Both rejection checks run before the try, so their early returns hand the unread stream to a
     * helper and skip the finally block. Exceptions are caught from most to least specific:
     * Forbidden becomes unauthorized, not-found becomes manifest unknown, and sync or any other
     * failure becomes manifest invalid with the exception message.
     */
    public Response uploadManifest(String dockerRepo, String tag, HttpHeaders httpHeaders, InputStream stream) {
        log.info("Deploying manifest for image '{}' and tag '{}' in repo '{}'", dockerRepo, tag, repo.getId());
        // Credentials are left out of the logged headers
        log.debug("Manifest deployment headers: {}", httpHeaders.getRequestHeaders().entrySet().stream()
                .filter(header -> !HttpHeaders.AUTHORIZATION.equalsIgnoreCase(header.getKey())).toList());
        // The request Content-Type decides the manifest type, and the type in turn chooses the
        // storage path, so a list and a single manifest for the same tag land at different file
        // names.
        ManifestType manifestType = ManifestType.from(httpHeaders.getMediaType());
        String manifestPath = DockerV2LocalRepoHandler.buildManifestPathFromType(dockerRepo, tag, manifestType);
        // The schema-1 check comes before the permission check, so a blocked schema-1 push gets
        // the blocking message even from a user who lacks write access.
        if (shouldBlockSchemaV1Deployment(manifestType)) {
            return buildSchemaV1BlockedResponse(dockerRepo, tag, manifestPath, stream);
        }
        if (!repo.canWrite(manifestPath)) {
            return buildPermissionsDeniedResponse(dockerRepo, tag, stream, manifestPath);
        }
        try {
            DockerManifest manifest = doUploadedManifest(dockerRepo, tag, manifestType, manifestPath, stream);
            return buildManifestDeploymentSuccessfulResponse(dockerRepo, httpHeaders, manifest);
        } catch (ForbiddenException forbiddenException) {
            log.warn(ERR_MANIFEST_UPLOAD, forbiddenException);
            return DockerV2Errors.unauthorizedManifest(manifestPath, forbiddenException.getMessage());
        } catch (DockerNotFoundException notFoundException) {
            log.warn(ERR_MANIFEST_UPLOAD, notFoundException);
            return DockerV2Errors.manifestUnknown(manifestPath);
        } catch (DockerManifestSyncException manifestSyncException) {
            log.warn(ERR_MANIFEST_UPLOAD, manifestSyncException);
            return DockerV2Errors.manifestInvalid(manifestSyncException.getMessage());
        } catch (Exception e) {
            // Unlisted exceptions are logged with the message at error level and the full stack
            // only at debug.
            logException(e);
            return DockerV2Errors.manifestInvalid(e.getMessage());
        } finally {
            // Runs on success and on every caught failure, so the stream is closed and upload temp
            // data is removed for whichever outcome reached the try.
            Closeables.closeQuietly(stream);
            // For dockerRepo "app" this cleans "app/_uploads" under the repo id.
            repo.getWorkContext().cleanup(repo.getId(), dockerRepo + "/_uploads");
        }
    }

    /**
     * The helper is given the stream so the request body is consumed before the unauthorized
     * response is returned.
     */
    private Response buildSchemaV1BlockedResponse(String dockerRepo, String tag, String manifestPath,
                                                  InputStream stream) {
        log.debug("Attempt to write manifest to {} failed - pushing manifest schema1 is blocked.", manifestPath);
        return DockerV2LocalRepoHandler.consumeStreamAndReturnUnauthorized(repo.getId(), dockerRepo, tag, stream,
            "Pushing Docker images with manifest v2 schema 1 to this repository is blocked. For more information visit " +
                "https://www.vendor.example/confluence/display/RTF/Advanced+Topics#AdvancedTopics-DockerManifestV2Schema1Deprecation");
    }

    private Response buildPermissionsDeniedResponse(String dockerRepo, String tag, InputStream stream,
                                                    String manifestPath) {
        log.debug("Attempt to write manifest to {} failed the permission check.", manifestPath);
        return DockerV2LocalRepoHandler.consumeStreamAndReturnUnauthorized(repo.getId(), dockerRepo, tag, stream, "No permission to write manifest");
    }

    private Response buildManifestDeploymentSuccessfulResponse(String dockerRepo, HttpHeaders httpHeaders, DockerManifest manifest) {
        // For dockerRepo "app" and digest "sha256:ab12" this points at
        // "app/manifests/sha256:ab12".
        URI location = new DockerLocationUriHelper(repo, httpHeaders).getDockerURI(dockerRepo +
                "/manifests/" + manifest.getDigest());
        // Reply is 201 Created; Docker-Content-Digest carries the digest of the stored bytes,
        // which differs from the pushed digest when foreign URLs or child digests were rewritten.
        Response.ResponseBuilder response = Response
                .status(Response.Status.CREATED.getStatusCode())
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header("Docker-Content-Digest", manifest.getDigest())
                .header("Location", location);
        // Add the OCI-Subject header when the manifest has a subject
        if (manifest.getSubjectDigest() != null &&
                repo.getWorkContext().dockerIsOciReferrersApiEnabled()) {
            // Only sent when the manifest declared a subject and the work context has the OCI
            // referrers API turned on; either missing skips the header.
            response.header("OCI-Subject", manifest.getSubjectDigest());
        }

        return response.build();
    }

    private boolean shouldBlockSchemaV1Deployment(ManifestType manifestType) {
        // Blocking needs both a schema-1 media type and the repo setting; a schema-1 push to a
        // non-blocking repo proceeds normally.
        return manifestType.isSchema1() && repo.isRepoBlockingSchema1();
    }

    /**
     * Existence is checked before the new manifest is parsed, so the retention copy targets the
     * manifest that is about to be replaced.
     */
    private DockerManifest doUploadedManifest(String dockerRepo, String tag, ManifestType manifestType,
                                              String manifestPath, InputStream stream) throws IOException, DockerManifestSyncException, ForbiddenException {
        boolean isManifestExists = repo.exists(manifestPath);
        DockerManifest dockerManifest = DockerManifest.fromStream(stream, manifestType);
        String oldManifestTargetPath = StringUtils.EMPTY;
        if (isManifestExists) {
            // Worked cases for the copy: retention 3 always copies the old manifest to a sha256__
            // folder; retention 1 copies only for a list with complete override on, and then into
            // a temp area; retention 1 for a single manifest copies nothing.
            int retention = repo.getWorkContext().getDockerTagRetention();
            boolean fullOverrideOn = repo.getWorkContext().dockerCompleteManifestOverrideEnabled();
            boolean shouldApplyCopyOnOverride = manifestType.isList() && retention == 1 && fullOverrideOn;
            if (retention > 1 || shouldApplyCopyOnOverride) { // Keep a copy of the overridden manifest
                oldManifestTargetPath = applyRetentionPolicy(dockerRepo, tag, manifestPath, dockerManifest,
                        shouldApplyCopyOnOverride);
            }
        }
        dockerManifest = manifestType.isList() ?
                processManifestList(dockerRepo, tag, manifestPath, dockerManifest) :
                processSimpleManifest(dockerRepo, tag, manifestPath, dockerManifest);
        // The retention copy is removed when processing yields no manifest, so a failed push
        // leaves no stray copy.
        if (dockerManifest == null && !Strings.isNullOrEmpty(oldManifestTargetPath)) {
            // Processing failed, remove the copy made by the retention policy
            repo.delete(oldManifestTargetPath);
        }
        return dockerManifest;
    }

    /**
     * Blobs are synced before the manifest is uploaded, and the pushed digest is captured before
     * rewriting, because rewriteForeignUrls replaces tagInfo.digest with the digest of the
     * rewritten bytes.
     */
    private DockerManifest processSimpleManifest(String image, String tag, String manifestPath, DockerManifest dockerManifest)
            throws IOException, ForbiddenException {
        ManifestMetadata manifestMetadata = ManifestDeserializer.deserialize(repo, image, tag, dockerManifest);
        new DockerManifestSyncer().sync(repo, manifestMetadata, image, tag);
        String originalManifestDigest = manifestMetadata.tagInfo.digest.toString();
        boolean needRewriteForeignUrls = foreignLayersRemoteRepoBaseUrl != null;
        if (needRewriteForeignUrls) {
            dockerManifest = rewriteForeignUrls(manifestMetadata, dockerManifest);

        }
        // Properties are built from the possibly rewritten manifest, so the sha256 and
        // docker.manifest.digest values match the stored bytes, while
        // docker.manifest.original.digest keeps the pushed digest.
        SetMultimap<String, String> props = buildManifestPropertyMap(image, tag, dockerManifest);
        addOciProps(manifestMetadata, props);
        // Add the subject of the manifest to the metadata of the manifest
        dockerManifest.setSubjectDigest(manifestMetadata.getSubject());
        if (needRewriteForeignUrls) {
            addOriginalDigest(originalManifestDigest, props);
        }
        addTagLabels(manifestMetadata, props);
        markDsseEnvelopeBlobType(manifestMetadata);
        DockerUtils.reportManifestMetrics(manifestMetadata, dockerManifest);
        Response response = repo.upload(manifestUploadContext(manifestPath, dockerManifest, manifestMetadata, props));
        // handleUnsuccessfulUpload always throws, so a failed upload never reaches the temp copy
        // below.
        if (!DockerV2LocalRepoHandler.uploadSuccessful(response)) {
            handleUnsuccessfulUpload(response);
        }
        // Runs only after a successful upload; a failed copy is only logged and does not fail the
        // push.
        copyManifestIntoUploads(image, manifestPath, dockerManifest);
        return dockerManifest;
    }

    /**
     * Null blobsInfo is treated as empty and null entries are skipped. Either the DSSE envelope or
     * the sigstore bundle media type marks the context with the same DSSE key, and findAny marks
     * it at most once per manifest.
     */
    private void markDsseEnvelopeBlobType(ManifestMetadata manifestMetadata) {
        // Check if the manifest includes a DSSE envelope and marks the work context if any
        Optional.ofNullable(manifestMetadata.blobsInfo).orElse(Collections.emptyList())
                .stream()
                .filter(blobInfo -> blobInfo != null && !Strings.isNullOrEmpty(blobInfo.mediaType) &&
                        List.of("application/vnd.dsse.envelope.v1+json", "application/vnd.dev.sigstore.bundle.v0.3+json").contains(blobInfo.mediaType))
                .findAny()
                .ifPresent(b -> repo.getWorkContext().mark("application/vnd.dsse.envelope.v1+json"));
    }

    /**
     * The JSON is parsed only when at least one blob is a foreign layer; otherwise the original
     * instance is returned unchanged. Each foreign layer that has a urls array gets that array
     * replaced by a single URL.
     */
    private DockerManifest rewriteForeignUrls(ManifestMetadata manifestMetadata, DockerManifest dockerManifest) throws IOException {
        boolean needRewrite = manifestMetadata.blobsInfo.stream()
                .anyMatch(DockerBlobInfo::isForeignLayer);
        if (needRewrite) {
            log.info("Rewriting foreign urls in manifest for image {}", manifestMetadata.tagInfo.title);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode manifest = mapper.readTree(dockerManifest.getBytes());
            JsonNode layers = manifest.get("layers");
            for (int i = 0; i < layers.size(); i++) {
                JsonNode layer = layers.get(i);
                if (ManifestSchema2Deserializer.isForeignLayer(layer) && layer.has("urls")) {
                    String layerDigest = layer.get("digest").asText();
                    log.info("Rewriting foreign urls in layer {}", layerDigest);
                    ArrayNode urls = (ArrayNode) layer.get("urls");
                    urls.removeAll();
                    // Only the part of the tag title before the first colon is kept, so "app:1.0"
                    // with base B and layer digest "sha256:ab" gives "B/app/blobs/sha256:ab".
                    String dockerRepo = manifestMetadata.tagInfo.title.split(":")[0];
                    String updatedUrl = foreignLayersRemoteRepoBaseUrl + "/" + dockerRepo + "/blobs/" + layerDigest;
                    urls.add(updatedUrl);
                    log.debug("Rewriting foreign urls into {} in layer {}", updatedUrl, layerDigest);
                }
            }
            ObjectWriter writer = mapper.writer();
            DockerManifest result = new DockerManifest(writer.writeValueAsBytes(manifest));
            // we need to reset the digest because we changed the basic manifest
            manifestMetadata.tagInfo.digest = result.getDigest();
            return result;
        }
        return dockerManifest;
    }

    // Replaces child manifest digests with the digests mapped in digestCorrelationMap
    private DockerManifest rewriteManifestDigests(DockerManifest dockerManifestList, Map<String, String> digestCorrelationMap) throws IOException {
        log.info("Rewriting manifest digests in manifest list");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode manifestList = mapper.readTree(dockerManifestList.getBytes());
        JsonNode manifests = manifestList.get("manifests");
        for (int i = 0; i < manifests.size(); i++) {
            JsonNode manifest = manifests.get(i);
            String digest = manifest.get("digest").asText();
            String newDigest = digestCorrelationMap.get(digest);
            if (newDigest != null) {
                log.debug("Rewriting manifest digest {} into {}", digest, newDigest);
                ((ObjectNode) manifest).put("digest", newDigest);
            }
        }
        ObjectWriter writer = mapper.writer();
        return new DockerManifest(writer.writeValueAsBytes(manifestList));
    }

    /**
     * If the temp path already exists, nothing is done. Write permission is checked first and
     * short-circuits the copy.
     */
    private void copyManifestIntoUploads(String image, String manifestPath, DockerManifest dockerManifest) {
        String tempPath = DockerUtils.getTempManifestPath(image, dockerManifest);
        if (repo.exists(tempPath)) {
            return;
        }
        if(!repo.canWrite(tempPath) || !repo.getWorkContext().copy(repo.toRepoPath(manifestPath), repo.toRepoPath(tempPath))) {
            log.error("Failed to copy manifest from {} into {}", manifestPath, tempPath);
        }
    }

    /**
     * The old digest comes from the "sha256" attribute that buildManifestPropertyMap stored on the
     * existing manifest. A deletion candidate goes under a temp folder below the repo id instead
     * of the image. Null is returned when no copy was made, including on any exception, which is
     * logged instead of failing the push.
     */
    private String applyRetentionPolicy(String image, String tag, String manifestPath, DockerManifest newManifest, boolean isDeletionCandidate) {
        String digest = repo.getAttribute(manifestPath, "sha256");
        String oldDirPath = repo.toRepoPath(image + "/" + tag);
        String newDirPath = !isDeletionCandidate ? repo.toRepoPath(image + "/sha256__" + digest) :
            String.join("/", repo.getId(), ".jfrog/temp", image, tag, "sha256__" + digest);
        try {
            // Example: pushing digest "bb" over tag "1.0" whose stored sha256 is "aa" copies
            // "image/1.0" to "image/sha256__aa"; pushing "aa" again copies nothing.
            if (digest == null || digest.equals(newManifest.getDigest().getHex())) {
                // Do not apply mechanism when overriding the same image digest
                return null;
            }

            log.debug("About to copy image from {} to {}", oldDirPath, newDirPath);
            if (newManifest.getManifestType().isList()) {
                return applyRetentionOnManifestList(oldDirPath, newDirPath, newManifest);
            }
            return applyRetentionOnSimpleManifest(oldDirPath, newDirPath, newManifest, image, digest);
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "Unable to apply retention policy because of the following:", e);
        }
        return null;
    }

    /**
     * The old list is read through a path with its first element stripped. It is copied, with its
     * properties written as system, only when every entry is a manifest; otherwise null is
     * returned and nothing is retained.
     */
    private String applyRetentionOnManifestList(String oldDirPath, String newDirPath, DockerManifest newManifest) throws IOException {
        String sourcePath = oldDirPath + "/list.manifest.json";
        String targetPath = newDirPath + "/list.manifest.json";
        try (InputStream stream = repo.read(PathUtils.stripFirstPathElement(sourcePath))) {
            DockerManifest oldManifest = DockerManifest.fromStream(stream, newManifest.getManifestType());
            ManifestListJson oldManifestList = oldManifest.toManifestListJsonObject();
            if (oldManifestList == null ||
                    !DockerUtils.isManifestListContainsOnlyManifestsBlobs(oldManifestList)) {
                // Do not copy to sha256 if the manifest list doesn't contain only manifests
                return null;
            }
            repo.getWorkContext().copy(sourcePath, targetPath);
            repo.getWorkContext().copyPropertiesAsSystem(sourcePath, targetPath);
        }
        return targetPath;
    }

    /**
     * The old manifest is copied first and then read back from the copy. It is deserialized under
     * the tag "sha256__<hex>" and synced, so its layers are placed next to the retained copy
     * before its target path is returned.
     */
    private String applyRetentionOnSimpleManifest(String oldDirPath, String newDirPath, DockerManifest newManifest,
                                                  String image, String digest) throws IOException {
        String sourcePath = oldDirPath + "/manifest.json";
        String targetPath = newDirPath + "/manifest.json";
        repo.getWorkContext().copy(sourcePath, targetPath);
        repo.getWorkContext().copyPropertiesAsSystem(sourcePath, targetPath);
        DockerManifest oldManifest;
        try (InputStream stream = repo.read(PathUtils.stripFirstPathElement(targetPath))) {
            oldManifest = DockerManifest.fromStream(stream, newManifest.getManifestType());
        }
        // Copy blobs
        ManifestMetadata manifestMetadata = ManifestDeserializer.deserialize(repo, image, "sha256__" + digest, oldManifest);
        new DockerManifestSyncer().sync(repo, manifestMetadata, image, "sha256__" + digest);
        return targetPath;
    }

    /**
     * Child manifests are verified or imported before the list is uploaded; a missing child throws
     * DockerNotFoundException and nothing is uploaded. The OCI properties and subject come from
     * the parsed original list, which the digest rewrite does not change.
     */
    @Nullable
    private DockerManifest processManifestList(String dockerRepo, String tag, String manifestPath, DockerManifest dockerManifestList)
            throws IOException, ForbiddenException {
        ManifestListJson manifestList = dockerManifestList.toManifestListJsonObject();
        Map<String, String> digestCorrelationMap = verifyAllManifestsExistAndSynced(manifestList, dockerRepo, tag, dockerManifestList.getDigest());
        String originalManifestDigest = dockerManifestList.getDigest().toString();
        boolean needRewriteForeignUrls = foreignLayersRemoteRepoBaseUrl != null;
        // Digest rewriting only runs with a foreign-layers base URL, and it only changes children
        // that were found through their original-digest property.
        if (needRewriteForeignUrls) {
            dockerManifestList = rewriteManifestDigests(dockerManifestList, digestCorrelationMap);
        }
        SetMultimap<String, String> props = buildManifestPropertyMap(dockerRepo, tag, dockerManifestList);
        addOciProps(manifestList, props);
        // Add the subject of the manifest to the metadata of the manifest
        dockerManifestList.setSubjectDigest(getSubject(manifestList));
        if (needRewriteForeignUrls) {
            addOriginalDigest(originalManifestDigest, props);
        }
        Response response = repo.upload(manifestListUploadContext(dockerManifestList, manifestPath, props));
        if (!DockerV2LocalRepoHandler.uploadSuccessful(response)) {
            handleUnsuccessfulUpload(response);
            return null;
        }
        // After the list is stored, a single manifest at the same tag is removed:
        // "app/1.0/list.manifest.json" maps to "app/1.0/manifest.json", so the tag resolves to the
        // list alone.
        if (repo.exists(manifestPath.replace("list.manifest.json", "manifest.json"))) {
            repo.delete(manifestPath.replace("list.manifest.json", "manifest.json"));
        }
        return dockerManifestList;
    }

    /**
     * A null list adds nothing. Only subject and artifact type are set on the temporary metadata
     * before delegating to the shared overload.
     */
    private static void addOciProps(ManifestListJson manifestList, SetMultimap<String, String> props) {
        if (manifestList == null) {
            return;
        }
        ManifestMetadata manifestMetadata = new ManifestMetadata();
        manifestMetadata.setSubject(getSubject(manifestList));
        manifestMetadata.setArtifactType(manifestList.getArtifactType());
        addOciProps(manifestMetadata, props);
    }

    /**
     * Each property is added only when its value is non-blank; the set multimap ignores a repeated
     * key-value pair.
     */
    private static void addOciProps(ManifestMetadata manifestMetadata, SetMultimap<String, String> props) {
        String subject = manifestMetadata.getSubject();
        String artifactType = manifestMetadata.getArtifactType();
        // Set the subject if it's not blank
        if (StringUtils.isNotBlank(subject)) {
            props.put("subject", subject);
        }
        if (StringUtils.isNotBlank(artifactType)) {
            props.put("oci.artifact.type", artifactType);
        }

        DockerBlobInfoV2 configBlobsInfo = manifestMetadata.getConfigBlobsInfo();
        if (configBlobsInfo != null) {
            String configMediaType = configBlobsInfo.getMediaType();
            if (StringUtils.isNotBlank(configMediaType)) {
                props.put("docker.config.media.type", configMediaType);
            }
        }

        String architecture = manifestMetadata.getArchitecture();
        if (StringUtils.isNotBlank(architecture)) {
            props.put("docker.architecture", architecture);
        }
        String os = manifestMetadata.getOs();
        if (StringUtils.isNotBlank(os)) {
            props.put("docker.os", os);
        }
    }

    /**
     * Reads the "digest" entry of the list's subject map; the result is null when the list or its
     * subject is absent.
     */
    private static String getSubject(ManifestListJson manifestList) {
        if (manifestList == null) {
            return null;
        }
        String subject = null;
        if (manifestList.getSubject() != null) {
            subject = manifestList.getSubject().get("digest");
        }
        return subject;
    }

    /**
     * Always throws: 401 or 403 becomes ForbiddenException, 404 becomes DockerNotFoundException,
     * and any other status an IOException, each carrying the response entity as text.
     * uploadManifest maps these to unauthorized, manifest unknown and manifest invalid.
     */
    private void handleUnsuccessfulUpload(Response response) throws IOException, ForbiddenException,
            DockerNotFoundException {
        if (isUploadUnauthorized(response)) {
            throw new ForbiddenException(String.valueOf(response.getEntity()));
        } else if (isUploadFailed(response)) {
            throw new DockerNotFoundException(String.valueOf(response.getEntity()));
        }
        throw new IOException(String.valueOf(response.getEntity()));
    }

    private boolean isUploadUnauthorized(Response response) {
        int status = response.getStatus();
        return status == Response.Status.FORBIDDEN.getStatusCode() || status == Response.Status.UNAUTHORIZED.getStatusCode();
    }

    private boolean isUploadFailed(Response response) {
        int status = response.getStatus();
        return status == Response.Status.NOT_FOUND.getStatusCode();
    }


    /**
     * Verifies that all manifests referenced by the manifest list exist and copies them
     * to the location given by their digest.
     */
    @VisibleForTesting
    Map<String, String> verifyAllManifestsExistAndSynced(ManifestListJson manifestList, String image, String tag,
                                                                DockerDigest dockerDigest) throws IOException {
        // Collects pushed-digest to stored-digest pairs only for children found by their
        // original-digest property; it stays empty otherwise.
        Map<String, String> digestCorrelationMap = new HashMap<>();
        boolean isListOfListSupported = repo.getWorkContext().isListOfListSupported();
        log.debug("Verifying the following manifest list: {}", manifestList);
        log.debug("Is multi level manifest list supported: {}", isListOfListSupported);
        // The metric is reported whenever a child is itself a list, whether or not nested lists
        // are supported.
        reportListOfListAdoption(manifestList);

        // With nested lists supported, child lists are left out of the check. Without support,
        // they are checked like any other entry.
        List<ManifestListJson.ManifestJson> manifestsToCheck = !isListOfListSupported ?
                manifestList.manifests : manifestList.manifests.stream()
                .filter(childManifest -> !childManifest.getManifestType().isList()).toList();

        for (ManifestListJson.ManifestJson manifest : manifestsToCheck) {
            // Entries whose media type is not a manifest type are copied as plain blobs under the
            // image and tag, and they are neither searched for nor rewritten.
            if (!DockerUtils.isManifestMediaType(manifest.mediaType)) {
                // Copy layer to artifact path
                log.debug("Docker list manifest item: {} is not from a manifest media type: {}. Syncing as a layer.",
                        manifest.getDigest(), manifest.getManifestType().name());
                new DockerManifestSyncer().copyImageBlobToTarget(repo, image, tag, manifest.getDigest());
                continue;
            }
            DockerDigest digest = new DockerDigest(manifest.digest);
            // Children are stored under a tag made from their digest, so digest "sha256:ab" is
            // expected at the manifest path for tag "sha256:ab".
            String childManifestTag = "sha256:" + digest.getHex();
            String expectedManifestPath = DockerUtils.getManifestRelativePath(image, childManifestTag);

            if (repo.exists(expectedManifestPath)) {
                log.debug("Found manifest.json at {}:{}", repo.getId(), expectedManifestPath);
                continue;
            }

            // First a global blob search, then a search by sha256, and only then the property
            // search. Failing all three throws and aborts the whole list push.
            Artifact manifestFile = searchChildManifestInDifferentLocation(digest, image);
            if (manifestFile == null) {
                // The architecture manifest may only be found by its 'docker.manifest.original.digest' property
                manifestFile = searchManifestWithSha256PropIfNeeded(digest, image);
                if (manifestFile == null) {
                    log.debug("Failed to find manifest at {}:{} with digest {}", repo.getId(), image, digest.getHex());
                    throw new DockerNotFoundException("Manifest list ("
                            + dockerDigest + ") missing manifest digest "
                            + digest.getHex() + ". ==>" + manifest);
                } else {
                    // if we reached this here we found the manifest by the original digest, need to update
                    // docker.manifest.digest before copying
                    digestCorrelationMap.put(manifest.digest, "sha256:" + manifestFile.getSha256());
                }
            }
            copyAndSyncArchitectureManifest(manifestFile, image, childManifestTag, manifest, expectedManifestPath);
        }

        return digestCorrelationMap;
    }

    /**
     * Checks only direct children; the media type recorded is that of the outer list.
     */
    private void reportListOfListAdoption(ManifestListJson manifestList) {
        boolean isManifestListOfList = manifestList.manifests.stream().anyMatch(
                manifest -> manifest.getManifestType().isList());
        if (isManifestListOfList) {
            OciSummeryBackofficeMetricsInfo ociMetricInfo = OciSummeryBackofficeMetricsInfo.builder()
                    .isListOfListManifest(true)
                    .mediaType(manifestList.getManifestType().toString())
                    .build();
            repo.getWorkContext().logOciSummeryBackofficeMetrics(repo.getId(), ociMetricInfo, "list_of_list_manifest_created");
        }
    }

    /**
     * Searches first by the digest's file name with the SHA_256 policy across what findBlob covers
     * for this repo id, then by sha256 within the image. It returns null when neither finds
     * anything.
     */
    @Nullable
    private Artifact searchChildManifestInDifferentLocation(DockerDigest digest, String image) {
        // We do not know where the child manifest is stored, so we have to search in all repositories using the generic findBlob method.
        log.debug("Trying to find manifest.json with sha256 {} globally", digest.getHex());
        Artifact manifestFile = repo.getWorkContext().findBlob(repo.getId(), digest.filename(), DockerSearchBlobPolicy.SHA_256);

        if (manifestFile == null) {
            // Fall back to searching the manifest by its sha256
            log.debug("Trying to find manifest.json with sha256 {} by sha256", digest.getHex());
            Optional<Artifact> optionalArtifact = DockerSearchHelper.searchManifestBySha256(repo, image, digest, true);
            if (optionalArtifact.isPresent()) {
                manifestFile = optionalArtifact.get();
            }
        }
        return manifestFile;
    }

    /**
     * Only searched when a foreign-layers base URL is set, because only then do stored manifests
     * carry docker.manifest.original.digest; otherwise null.
     */
    @Nullable
    private Artifact searchManifestWithSha256PropIfNeeded(DockerDigest digest, String image) {
        if (foreignLayersRemoteRepoBaseUrl != null) {
            log.debug("Trying to find manifest.json with sha256 {} by props", digest.getHex());
            Optional<Artifact> optionalArtifact = DockerSearchHelper.searchManifestByProperty(repo, image, digest,
                    "docker.manifest.original.digest", true);
            if (optionalArtifact.isPresent()) {
                return optionalArtifact.get();
            }
        }
        return null;
    }

    /**
     * Reads through readGlobal because the found artifact may sit outside this repo. Blobs are
     * synced before the upload, and the upload response is not checked here.
     */
    private void copyAndSyncArchitectureManifest(Artifact manifestFile, String image, String tag, ManifestListJson.ManifestJson manifest, String expectedManifestPath) throws IOException {
        log.debug("Copying and syncing manifest from {} to {}", manifestFile.toRepoPath(), expectedManifestPath);
        try (InputStream manifestStream = repo.getWorkContext().readGlobal(manifestFile.toRepoPath())) {
            // Import the architecture manifest and its blobs into the expected location
            DockerManifest archManifest = DockerManifest.fromStream(manifestStream, manifest.getManifestType());
            ManifestMetadata archManifestMetadata = ManifestDeserializer.deserialize(repo, image, tag, archManifest);
            SetMultimap<String, String> props = buildManifestPropertyMap(image, tag, archManifest);
            addOciProps(archManifestMetadata, props);
            addTagLabels(archManifestMetadata, props);
            new DockerManifestSyncer().sync(repo, archManifestMetadata, image, tag);
            repo.upload(manifestUploadContext(expectedManifestPath, archManifest, archManifestMetadata, props));
            log.debug("Successfully created new image tag: {}/{}:{}", repo.getId(), image, tag);
        }
    }

    /**
     * Package usage tracking is skipped. The checksum is preset only for non-schema-1 manifests
     * whose tag digest uses the sha256 algorithm; otherwise the upload computes its own.
     */
    private UploadContext manifestUploadContext(String manifestPath, DockerManifest manifest,
                                                ManifestMetadata manifestMetadata, SetMultimap<String, String> props) {
        UploadContext context = new UploadContext(manifestPath).setContent(new ByteArrayInputStream(manifest.getBytes()));
        context.setAttributes(props);
        context.setSkipPackageUsageTrack(true);
        if (!manifest.getManifestType().isSchema1() && manifestMetadata.tagInfo != null && manifestMetadata.tagInfo.digest != null
                && "sha256".equals(manifestMetadata.tagInfo.digest.getAlg())) {
            context.setSha256(manifestMetadata.tagInfo.digest.getHex());
        }
        return context;
    }

    /**
     * Unlike the single-manifest context, the checksum here comes from the list's own digest
     * whenever it is SHA-2, and usage tracking is left on.
     */
    private UploadContext manifestListUploadContext(DockerManifest manifest, String manifestPath, SetMultimap<String, String> props) {
        UploadContext context = new UploadContext(manifestPath).setContent(new ByteArrayInputStream(manifest.getBytes()));
        context.setAttributes(props);
        if (manifest.getDigest().isSha2()) {
            context.setSha256(manifest.getDigest().getHex());
        }
        return context;

    }

    /**
     * Example: digest "sha256:ab12", tag "1.0", repo "app" gives sha256=ab12,
     * docker.manifest.digest=sha256:ab12, docker.manifest=1.0 and docker.repoName=app, plus the
     * type. The first key is the algorithm name itself.
     */
    private SetMultimap<String, String> buildManifestPropertyMap(String dockerRepo, String tag, DockerManifest manifest) {
        SetMultimap<String, String> props = LinkedHashMultimap.create();
        props.put(manifest.getDigest().getAlg(), manifest.getDigest().getHex());
        props.put("docker.manifest.digest", manifest.getDigest().toString());
        props.put("docker.manifest", tag);
        props.put("docker.repoName", dockerRepo);
        props.put("docker.manifest.type", manifest.getManifestType().toString());
        return props;
    }

    private void addOriginalDigest(String originalManifestDigest, SetMultimap<String, String> props) {
        props.put("docker.manifest.original.digest", originalManifestDigest);
    }

    /**
     * Each label becomes "docker.label." plus the key with special characters replaced, keeping
     * all its values; tagInfo must be non-null here.
     */
    private void addTagLabels(ManifestMetadata manifestMetadata, SetMultimap<String, String> props) {
        Multimap<String, String> labels = manifestMetadata.tagInfo.labels;
        for (String labelKey : labels.keySet()) {
            props.putAll("docker.label." + DockerUtils.replaceLabelPropSpecialChars(labelKey), labels.get(labelKey));
        }
    }

    /**
     * The message is logged at error level so normal logs stay short, and the stack trace only at
     * debug.
     */
    private void logException(Exception e) {
        log.error("Error uploading manifest: '{}'", e.getMessage());
        log.debug("Error uploading manifest: ", e);
    }
}
