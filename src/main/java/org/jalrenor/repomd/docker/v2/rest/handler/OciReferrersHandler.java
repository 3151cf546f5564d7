/*
 * Serves OCI referrers lookups for a Docker repository from a per-repository index file in which
 * each line is one JSON object pairing a subject digest with its set of referrer descriptors.
 * getReferrers checks path access and repository existence, then getReferrersModel either resolves
 * a tag to its sha256 digest or uses a digest as given. getReferrersByDigest builds the index when
 * it is missing, scans it for the first line whose subject matches, and filterAndBuildResponse
 * turns that entry's descriptors into the manifests of an OCI index, optionally filtered by
 * artifact type. The static helpers parse the same line format, either searching for one subject
 * or loading every entry into a ReferrersIndex.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.manifest.ManifestListJson;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.model.ReferrersIndex;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;

/**
 * Holds one repository and the shared Docker object mapper; access checks, existence checks,
 * storage reads and manifest searches all go through repo.
 */
@Slf4j
public class OciReferrersHandler {
    private final Repo<DockerWorkContext> repo;
    private final ObjectMapper objectMapper;

    public OciReferrersHandler(Repo<DockerWorkContext> repo) {
        this.repo = repo;
        this.objectMapper = DockerUtils.getObjectMapper();
    }

    /**
     * Answers 403 when the work context rejects the path built from repository and reference, for
     * example app and latest giving app/latest. A missing repository yields an empty index rather
     * than an error status, and artifactType is passed to the response builder as well as used for
     * filtering.
     */
    public Response getReferrers(String dockerRepo, String reference, String artifactType) {
        if (!repo.getWorkContext().isRepoPathAccepted(repo.toRepoPath(String.join("/", dockerRepo, reference)))) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (!repo.exists(dockerRepo)) {
            log.debug("Repository {} does not exist", dockerRepo);
            return DockerUtils.buildReferrersResponse(buildEmptyListManifest(), artifactType);
        }
        return DockerUtils.buildReferrersResponse(getReferrersModel(dockerRepo, reference, artifactType), artifactType);
    }

    /**
     * A reference is treated as a digest only when DockerDigest accepts it; anything else is
     * looked up as a tag. The result can be null when the index file cannot be opened or read.
     */
    public ManifestListJson getReferrersModel(String dockerRepo, String reference, String artifactType) {
        ManifestListJson listJson;
        if (DockerDigest.isValidDigest(reference)) {
            listJson = getReferrersByDigest(dockerRepo, reference, artifactType);
        } else {
            listJson = getReferrersByTag(dockerRepo, reference, artifactType);
        }
        return listJson;
    }

    private ManifestListJson getReferrersByDigest(String dockerRepo, String subject, String artifactType) {
        log.debug("Getting referrers by digest: {}, repo: {}, artifactType: {}", subject, dockerRepo, artifactType);
        final String referrersIndexFilePath = DockerUtils.getReferrersIndexFilePath(dockerRepo);

        // The index file is synced on demand whenever it is missing; invalidating afterwards keeps
        // this thread from reusing state cached before the sync.
        if (!repo.exists(referrersIndexFilePath)) {
            log.info("referrals index file does not exists. starting creation process");
            repo.getWorkContext().syncReferrersIndex(repo.getId(), dockerRepo);
            // Invalidate thread local cache after syncing the index.
            repo.getWorkContext().invalidateThreadLocalCache(repo.getId());
        }

        Optional<InputStream> referrersInputStreamOpt = repo.artifactStream(referrersIndexFilePath);
        // If the file is still unavailable after the sync attempt, null is returned instead of an
        // empty index, so callers get null for a storage failure but an empty index for an unknown
        // subject.
        if (referrersInputStreamOpt.isEmpty()) {
            log.error("Failed to read referrers cached file from path: '{}'", referrersIndexFilePath);
            return null;
        }
        // Closing the stream and reader here is fine because findFirst consumes the lazy line
        // stream before the block exits.
        try (InputStream ref = referrersInputStreamOpt.get();
             BufferedReader reader = getBufferedReader(ref)) {

            return filterAndBuildResponse(getOciReferrerItem(subject, objectMapper, reader), artifactType);

        } catch (IOException e) {
            log.error("Failed to read referrers cached file: " + e.getMessage());
            return null;
        }
    }

    /**
     * An absent entry leaves the empty index untouched; a present one replaces its manifests list,
     * which can still be empty after filtering.
     */
    private ManifestListJson filterAndBuildResponse(Optional<OciReferrerItem> ociReferrerItem, String artifactType) {
        ManifestListJson manifestListResponse = buildEmptyListManifest();
        return ociReferrerItem.map(obj -> {
                    manifestListResponse.manifests = filterAndConvertToManifest(obj, artifactType);
                    return manifestListResponse;
                }
        ).orElse(manifestListResponse);

    }

    @NonNull
    public static BufferedReader getBufferedReader(InputStream inputStream) {
        return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    /**
     * A null artifactType keeps every descriptor; otherwise only exact matches remain, so
     * descriptors with a null artifactType are dropped whenever a filter is given. Duplicates are
     * removed after conversion, using ManifestJson equality.
     */
    private static List<ManifestListJson.ManifestJson> filterAndConvertToManifest(OciReferrerItem obj, String artifactType) {
        return obj.referrers.stream()
                .filter(referrer -> artifactType == null || artifactType.equals(referrer.artifactType))
                .map(OciReferrersDescriptor::toManifestJson)
                .distinct()
                .toList();
    }

    /**
     * Lines are parsed one at a time and the scan stops at the first matching subject; a malformed
     * line is logged and skipped rather than ending the scan. Matching is exact string equality
     * with the full digest, including its sha256: prefix.
     */
    @NonNull
    private static Optional<OciReferrerItem> getOciReferrerItem(String subject, ObjectMapper objectMapper, BufferedReader reader) {
        return reader.lines()
                .map(line -> {
                    try {
                        return objectMapper.readValue(line, OciReferrerItem.class);
                    } catch (IOException e) {
                        log.error("Failed to parse JSON line: {}", e.getMessage(), e);
                        return null;
                    }
                })
                .filter(obj -> obj != null && subject.equals(obj.getSubject()))
                .findFirst();
    }

    /**
     * Loads the whole index into memory keyed by subject; unparseable lines are skipped, and when
     * two lines share a subject the earlier one is kept by the merge function.
     */
    public static ReferrersIndex getAllOciReferrerItems(ObjectMapper objectMapper, BufferedReader reader, Class<OciReferrerItem> clazz) {
        HashMap<String, OciReferrerItem> referrerItems = reader.lines()
                .map(line -> {
                    try {
                        return objectMapper.readValue(line, clazz);
                    } catch (IOException e) {
                        log.error("Failed to parse JSON line: {}", e.getMessage(), e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                        OciReferrerItem::getSubject, item -> item, (a, b) -> a, HashMap::new
                ));
        return new ReferrersIndex(referrerItems);
    }


    /**
     * Returns a new schema-version-2 OCI index on each call with an immutable empty manifests
     * list, so callers replace the list rather than adding to it.
     */
    @NonNull
    public static ManifestListJson buildEmptyListManifest() {
        ManifestListJson manifestListResponse = new ManifestListJson();
        manifestListResponse.schemaVersion = 2;
        manifestListResponse.mediaType = ManifestType.OciIndex.toString();
        manifestListResponse.manifests = List.of();
        return manifestListResponse;
    }

    /**
     * Tag resolution looks up the manifest stored at repo/tag, such as app/latest, and prefixes
     * its bare sha256 with sha256: so it matches the subject format in the index. An unknown tag
     * gives an empty index, not null.
     */
    private ManifestListJson getReferrersByTag(String dockerRepo, String tag, String artifactType) {
        // get digest from tag
        Optional<String> digest = repo
                .getWorkContext()
                .getDockerSearcher()
                .getManifestByExactPath(repo.getId(), String.join("/", dockerRepo, tag))
                .map(Artifact::getSha256);
        if (digest.isPresent()) {
            log.debug("Getting referrers by tags digest: {}, repo: {}, tag: {}", digest.get(), dockerRepo, tag);
            return getReferrersByDigest(dockerRepo, "sha256:" + digest.get(), artifactType);
        }
        log.info("Failed to find tag: {} in repo: {}", tag, dockerRepo);
        return buildEmptyListManifest();
    }

    /**
     * Equality and hashing use only tag, so within a referrers Set two descriptors with the same
     * tag count as one even if their digests differ. Unknown JSON properties are ignored when
     * reading.
     */
    @Getter
    @ToString
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OciReferrersDescriptor {
        @Setter
        @EqualsAndHashCode.Include
        public String tag;
        @Setter
        public String mediaType;
        @Setter
        public Map<String, String> config;
        /**
         * artifactType and annotations are left out of serialized output when null.
         */
        @Setter
        public @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        String artifactType;
        @Setter
        public @Nullable
        String digest;
        @Setter
        public long size;
        public @Nullable
        @JsonInclude(JsonInclude.Include.NON_NULL)
        Map<String, String> annotations;
        /**
         * subject is read from JSON but never written back out, and its setter rejects any
         * non-null map without a digest key, which makes parsing fail for such entries.
         */
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
        public @Nullable
        Map<String, String> subject;

        @JsonProperty("subject")
        public void setSubject(Map<String, String> subject) {
            if (subject != null && !subject.containsKey("digest")) {
                throw new IllegalArgumentException("The 'subject' map must contain a 'digest' key.");
            }
            this.subject = subject;
        }

        /**
         * Returns the mediaType entry of config, throwing when config or that entry is missing.
         */
        @JsonIgnore
        public String getConfigDigest() {
            if (config == null) {
                throw new IllegalArgumentException("config is mandatory field, should not be null");
            }
            String mediaType = config.get("mediaType");
            if (mediaType == null) {
                throw new IllegalArgumentException("mediaType is mandatory field in config, should not be null");
            }
            return mediaType;
        }

        /**
         * Copies only the fields an index entry carries; tag, config and subject are not carried
         * over.
         */
        @JsonIgnore
        ManifestListJson.ManifestJson toManifestJson() {
            ManifestListJson.ManifestJson manifestJson = new ManifestListJson.ManifestJson();
            manifestJson.mediaType = mediaType;
            manifestJson.size = size;
            manifestJson.digest = digest;
            manifestJson.artifactType = artifactType;
            manifestJson.annotations = annotations;
            return manifestJson;
        }
    }

    /**
     * Represents one index line; equality covers only subject, matching how getAllOciReferrerItems
     * keys entries by subject.
     */
    @Getter
    @ToString
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class OciReferrerItem {
        @EqualsAndHashCode.Include
        public String subject;
        public Set<OciReferrersDescriptor> referrers;
    }

}
