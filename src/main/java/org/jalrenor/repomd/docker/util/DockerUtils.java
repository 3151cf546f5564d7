/*
 * Static helpers for a Docker/OCI registry layer. They build storage paths for images,
 * repositories, tags, blobs and manifests, and find config blobs by trying the tag folder, then
 * the image's temp upload folder, then a global search. They also derive architecture-qualified
 * tag names and build Registry v2 HTTP responses with pagination Link headers. Images whose layers
 * use stargz or zstd are counted in a Micrometer counter. The only shared state is the static
 * objectMapper; path helpers build on imagePath, repositoryPath and getBlobPath, and both metric
 * entry points end in emitPartialPullMetric.
 */
package org.jalrenor.repomd.docker.util;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.google.common.base.Joiner;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.manifest.DockerManifest;
import org.jalrenor.repomd.docker.manifest.ManifestListJson;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jalrenor.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jalrenor.repomd.docker.v2.model.DockerBlobInfo;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.model.ManifestMetadata;
import org.jalrenor.repomd.docker.v2.rest.DockerSearcher;
import org.jalrenor.repomd.docker.v2.rest.response.CatalogResponse;
import org.jalrenor.repomd.docker.v2.rest.response.TagsResponse;
import org.jalrenor.repomd.util.CollectionUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The private constructor plus abstract keeps the class from being instantiated, so every member
 * is used statically.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public abstract class DockerUtils {

    @Getter
    public static final ObjectMapper objectMapper = createObjectMapper();

    public static final String IMAGES_DIR = ".images";
    public static final String LAYER_FILENAME = "layer.tar";
    public static final String JSON_FILENAME = "json.json";
    public static final String ANCESTRY_FILENAME = "ancestry.json";
    public static final String CHECKSUM_FILENAME = "_checksum.json";
    public static final String REPOSITORIES_DIR = "repositories";
    public static final String INDEX_IMAGES_FILENAME = "_index_images.json";
    public static final String TAG_FILENAME = "tag.json";
    //Properties related
    public static final String IMAGE_ID_PROP = "docker.imageId";
    public static final String SIZE_PROP = "docker.size";
    public static final String REPO_NAME_PROP = "docker.repoName";
    public static final String MANIFEST_PROP = "docker.manifest";
    public static final String MANIFEST_TYPE_PROP = "docker.manifest.type";
    public static final String CONFIG_MEDIA_TYPE = "docker.config.media.type";
    public static final String MANIFEST_DIGEST_PROP = "docker.manifest.digest";
    public static final String MANIFEST_ORIGINAL_DIGEST_PROP = "docker.manifest.original.digest";
    public static final String DESCRIPTION_PROP = "docker.description";
    public static final String TAG_NAME_PROP = "docker.tag.name";
    public static final String TAG_CONTENT_PROP = "docker.tag.content";
    public static final String OCI_ARTIFACT_TYPE = "oci.artifact.type";
    public static final String LABEL_PROP_PREFIX = "docker.label.";
    // Replacement character for special characters in label property names
    public static final String LABEL_PROP_DEFAULT_CHAR = "-";
    public static final String PATH_DELIMITER = "/";
    private static final String UNKNOWN = "Unknown";
    // architecture of the image (arm64/amd64...)
    public static final String ARCH_PROP = "docker.architecture";
    public static final String OS_PROP = "docker.os";

    private static final Logger log = LoggerFactory.getLogger(DockerUtils.class);
    public static final String SHA2_FILENAME_PREFIX = "sha256__";
    public static final String SHA2_PREFIX = "sha256:";
    public static final String OCI_URI = "/api/oci/";
    public static final String DOCKER_URI = "/api/docker/";
    /**
     * The first character must be a letter, digit or underscore, followed by at most 127 of
     * letters, digits, dot, underscore or dash, so a tag has at most 128 characters; callers use
     * matches(), so the whole string must fit.
     */
    public static final Pattern TAG_PATTERN = Pattern.compile("\\w[a-zA-Z0-9._-]{0,127}");
    private static final String ZSTD_MEDIA_TYPE = "application/vnd.oci.image.layer.v1.tar+zstd";
    private static final String STARGZ_ANNOTATION = "containerd.io/snapshot/stargz/toc.digest";

    public static String imagePath(String imageId) {
        // Images are sharded by the first two characters of the id, e.g. "abcdef" gives
        // ".images/ab/abcdef"; an id shorter than two characters throws
        // StringIndexOutOfBoundsException.
        return IMAGES_DIR + "/" + imageId.substring(0, 2) + "/" + imageId;
    }

    public static String imageBinaryPath(String imageId) {
        return imagePath(imageId) + "/" + LAYER_FILENAME;
    }

    public static String imageJsonPath(String imageId) {
        return imagePath(imageId) + "/" + JSON_FILENAME;
    }

    public static String imageAncestryPath(String imageId) {
        return imagePath(imageId) + "/" + ANCESTRY_FILENAME;
    }

    public static String imageChecksumPath(String imageId) {
        return imagePath(imageId) + "/" + CHECKSUM_FILENAME;
    }

    public static String repositoryPath(String namespace, String repoName) {
        // For namespace "library" and repoName "ubuntu" this gives "repositories/library/ubuntu".
        return DockerUtils.REPOSITORIES_DIR + "/" + repositoryName(namespace, repoName);
    }

    public static String repositoryName(String namespace, String repoName) {
        return namespace + "/" + repoName;
    }

    public static String repositoryPath(String repository) {
        return DockerUtils.REPOSITORIES_DIR + "/" + repository;
    }

    public static String repoIndexImagesPath(String namespace, String repoName) {
        return repositoryPath(namespace, repoName) + "/" + INDEX_IMAGES_FILENAME;
    }

    public static String repoIndexImagesPath(String repository) {
        return repositoryPath(repository) + "/" + INDEX_IMAGES_FILENAME;
    }

    public static String tagJsonPath(String namespace, String repoName, String tagName) {
        // For "library", "ubuntu" and "latest" this gives
        // "repositories/library/ubuntu/latest/tag.json".
        return repositoryPath(namespace, repoName) + "/" + tagName + "/" + TAG_FILENAME;
    }

    public static String tagJsonPath(String repository, String tagName) {
        return repositoryPath(repository) + "/" + tagName + "/" + TAG_FILENAME;
    }

    public static String extractChecksumFromFilename(String digestFileName) {
        // replaceFirst takes a regex, but the prefix holds no metacharacters, so it acts
        // literally; only the first occurrence is removed, e.g. "sha256__abc" gives "abc".
        return digestFileName.replaceFirst(SHA2_FILENAME_PREFIX, "");
    }

    public static Artifact getManifestConfigBlob(Repo<DockerWorkContext> repo, String blobFilename,
                                                          String dockerRepoPath, String tag) {
        // The tag folder is tried first. A hit only counts when it exists, resolves to an artifact
        // and the work context reports it readable.
        String configPath = getBlobPath(dockerRepoPath, tag, blobFilename);
        log.debug("Searching manifest config blob in: '{}'", configPath);
        if (repo.exists(configPath)) {
            log.debug("Manifest config blob found in: '{}'", configPath);
            Artifact config = repo.artifact(configPath);
            if(config != null && repo.getWorkContext().isBlobReadable(config)){
                return config;
            }
        }
        // Otherwise the search falls back to the image's temp upload folder and then a global
        // lookup, so the result may be null.
        return findReadableBlob(repo, dockerRepoPath, blobFilename);
    }

    @NotNull
    public static String getBlobPath(@NotNull String dockerRepoPath, @NotNull String tag,
                                     @NotNull String blobFileName) {
        // Guava's Joiner throws NullPointerException on a null part; e.g. "lib/ubuntu", "latest",
        // "manifest.json" gives "lib/ubuntu/latest/manifest.json".
        return Joiner.on(PATH_DELIMITER).join(dockerRepoPath, tag, blobFileName);
    }

    /**
     * To read a blob that might not be uploaded yet, from the same image, We search within the temp uploads path under the same image.
     * If not found there, the blob is searched globally.
     * @param repo - The repository to search in.
     * @param dockerImage - The image whose temp uploads path is searched first.
     * @param blobFilename - The name of the blob to search for.
     * @return Artifact representing the found blob, or null if not found.
     */
    @Nullable
    public static Artifact findReadableBlob(Repo<DockerWorkContext> repo, String dockerImage, String blobFilename) {
        Artifact blob = null;
        //Search first in the targeted image tmp upload directory.
        String tempUploadBlobPath = getTempUploadBlobPath(dockerImage, blobFilename);
        // The temp path is only resolved when the repo reports it readable; a null artifact there
        // still leads on to the global search.
        if (repo.canRead(tempUploadBlobPath)) {
            log.debug("Searching blob in temp upload path: '{}'", tempUploadBlobPath);
            blob = repo.artifact(tempUploadBlobPath);
        }

        if (blob == null) {
            log.debug("Searching blob '{}' globally", blobFilename);
            // The global lookup is delegated to the work context with this repo's id, so its
            // result depends on that context's blob index.
            blob = repo.getWorkContext().findBlob(repo.getId(), blobFilename, DockerSearchBlobPolicy.EITHER);
        }
        return blob;
    }

    public static String getFullPath(Artifact artifact, DockerWorkContext workContext) {
        // The repo id is translated by the work context before the artifact path is appended after
        // a slash.
        return workContext.translateRepoId(artifact.getRepoId()) + PATH_DELIMITER + artifact.getPath();
    }

    public static String getTempUploadBlobPath(String dockerImage, String fileName) {
        // For "lib/ubuntu" and "sha256__abc" this gives "lib/ubuntu/_uploads/sha256__abc";
        // getTempManifestPath uses the same _uploads folder.
        return dockerImage + "/_uploads/" + fileName;
    }

    public static String replaceLabelPropSpecialChars(String labelKey) {
        // Pattern.quote makes every listed character literal inside the class, and \s adds
        // whitespace. Each matching character becomes one dash, e.g. "com.example/ver 1" gives
        // "com.example-ver-1", while dots are kept.
        return labelKey.replaceAll("[\\s" + Pattern.quote(")(}{][*+^$\\/~`!@#%&<>;,±§") + "]", DockerUtils.LABEL_PROP_DEFAULT_CHAR);
    }

    @NotNull
    public static String getSha256Value(String sha256) {
        // Never returns null: a missing checksum becomes "Unknown".
        return sha256 != null ? sha256 : UNKNOWN;
    }

    /**
     * The expected manifest path is [path to the image]/[image-tag]/manifest.json'
     */
    @NotNull
    public static String getManifestRelativePath(@NotNull String imageName, @NotNull String tag) {
        // Builds the path through getBlobPath, so a null argument fails there.
        return getBlobPath(imageName, tag, "manifest.json");
    }

    /**
     * @param manifestListItem The {@link ManifestListJson.ManifestJson} of one of the manifests inside the ``Manifest List``.
     *
     * @return Example for returned values based on possible ``Manifest List platform section``:
     *                 {                     <p/>
     *                 "architecture": "arm",  --> ``arm``
     *                 "os": "linux",  --> ``linux-arm``
     *                 "variant": "v7"  --> ``linux-armv7``
     * @param digest The digest of the Manifest List, used for logging in case that the platform field is invalid/empty.
     */
    @Nullable
    public static String getImageArchitecture(ManifestListJson.ManifestJson manifestListItem, DockerDigest digest) {
        // Only a platform node with an architecture field yields a value. Otherwise the miss is
        // logged at debug and null is returned.
        if(manifestListItem.getPlatform() != null && manifestListItem.getPlatform().has("architecture")){
            String arch = manifestListItem.getPlatform().get("architecture").textValue();
            // The "unknown" check is case-sensitive and runs before the os prefix is added, so
            // such entries never get a platform string.
            if ("unknown".equals(arch)) {
                return null;
            }
            if(manifestListItem.getPlatform().has("os")){
                // The os goes in front with a dash and the variant is appended with no separator:
                // arm, linux and v7 give "linux-armv7", and amd64 with linux gives "linux-amd64".
                arch = manifestListItem.getPlatform().get("os").textValue() + "-" + arch;
            }
            if(manifestListItem.getPlatform().has("variant")){
                arch += manifestListItem.getPlatform().get("variant").textValue();
            }
            return arch;
        } else {
            log.debug("Manifest list ({}) is missing architecture value for manifest digest: {}",digest, manifestListItem.getDigest());
        }
        return null;
    }

    public static String getArchTag(@NotNull String tag, @Nullable String arch) {
        // A null or empty arch returns the tag unchanged, so images with no platform keep their
        // plain tag.
        if (StringUtils.isEmpty(arch)) {
            return tag;
        }
        // "latest" with "linux-arm64" gives "latest-linux-arm64".
        String archTag = tag + "-" + arch;
        // Tags are limited to 128 characters; keep the trailing part.
        if (archTag.length() > 128) {
            // When too long, the leading characters are dropped so the arch suffix survives: a
            // 140-character result becomes substring(12, 140), exactly 128 characters; because len
            // exceeds 128 here, the abs value equals len minus 128.
            int len = archTag.length();
            archTag = archTag.substring(
                    Math.abs(128 - len), len);
        }
        return archTag;
    }

    public static boolean isManifestListContainsOnlyManifestsBlobs(ManifestListJson manifestList) {
        // An empty manifest list returns true. Otherwise the first entry whose media type is not a
        // known manifest type returns false.
        for (ManifestListJson.ManifestJson manifest : manifestList.getManifests()) {
            if (!isManifestMediaType(manifest.getMediaType())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isManifestMediaType(@Nullable String mediaType){
        // Compares against each enum constant's toString; a null media type matches none and gives
        // false.
        for (ManifestType manifestType : ManifestType.values()){
            if (manifestType.toString().equals(mediaType)){
                return true;
            }
        }
        return false;
    }

    public static String getManifestSha2FilenameFromDigest(String digest){
        String fileName = null;
        if (digest != null) {
            // Only the first colon is replaced, e.g. "sha256:abc" gives "sha256__abc"; a null
            // digest returns null.
            fileName = digest.replaceFirst(":", "__");
        }
        return fileName;
    }

    public static String getReferrersIndexFilePath(String dockerRepo){
        // Builds a hidden top folder, then the repo, then "v1/referrers.json".
        return "%s%s/%s/%s".formatted(".jfrog/",dockerRepo,"v1","referrers.json");
    }

    private static ObjectMapper createObjectMapper() {
        // INCLUDE_SOURCE_IN_LOCATION makes parse error locations carry a snippet of the source
        // content.
        JsonMapper mapper = JsonMapper.builder()
                .enable(
                        StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION
                )
                .build();

        // Lift the default string length limit so that large metadata entries can be read.
        StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
                .maxStringLength(Integer.MAX_VALUE)
                .build();
        // The constraints are set on the mapper's factory after build, so every parser this mapper
        // creates accepts string tokens up to Integer.MAX_VALUE characters.
        mapper.getFactory().setStreamReadConstraints(streamReadConstraints);

        return mapper;
    }

    public static Response getTagsResponse(int maxEntries, DockerPaginationElementsHolder<String> dockerReposElementsHolder,
                                           String dockerRepo, String repoKey, boolean repoPathRequest){
        // Whether a Link header is added depends only on hasMoreElements. When it is true the
        // elements must be non-empty, since last() is called without the emptiness check that
        // getCatalogResponse makes.
        final boolean shouldAddLinkHeader = dockerReposElementsHolder.hasMoreElements();
        TagsResponse tagsResponse = new TagsResponse(dockerReposElementsHolder, dockerRepo);
        Response.ResponseBuilder builder = Response.ok(tagsResponse)
                .header("Docker-Distribution-Api-Version", "registry/2.0");
        if (shouldAddLinkHeader) {
            String nextLast = dockerReposElementsHolder.getElements().last();
            // With repoKey "docker-local", dockerRepo "lib/ubuntu", last "v2" and n 50 this gives
            // "</v2/docker-local/lib/ubuntu/tags/list?last=v2&n=50>; rel=\"next\""; without a repo
            // path request the repoKey segment is left out.
            String nextPageLink = String.format("</v2/%s%s/tags/list?last=%s&n=%d>; rel=\"next\"",
                    repoPathRequest ? repoKey + "/" : "", dockerRepo, nextLast, maxEntries);
            builder.header("Link", nextPageLink);
        }
        return builder.build();
    }

    public static Response getCatalogResponse(int maxEntries, DockerPaginationElementsHolder<String> dockerReposElementsHolder,
                                           String repoKey, boolean repoPathRequest){
        // A Link header is only added when there are elements and more remain, so last() is never
        // called on an empty set here.
        final boolean shouldAddLinkHeader = !dockerReposElementsHolder.getElements().isEmpty()
                && dockerReposElementsHolder.hasMoreElements();
        CatalogResponse catalogResponse = new CatalogResponse(dockerReposElementsHolder);
        Response.ResponseBuilder builder = Response.ok(catalogResponse).header("Docker-Distribution-Api-Version", "registry/2.0");

        if (shouldAddLinkHeader) {
            String nextLast = dockerReposElementsHolder.getElements().last();
            // Without a repo path request, last "lib/ubuntu" and n 100 give
            // "</v2/_catalog?last=lib/ubuntu&n=100>; rel=\"next\"".
            String nextPageLink = String.format("</v2/%s_catalog?last=%s&n=%s>; rel=\"next\"",
                    (repoPathRequest ? repoKey + "/" : ""),
                    nextLast, maxEntries);
            builder.header("Link", nextPageLink);
        }
        return builder.build();
    }

    public static TagsResponse getTagsResponseFromDb(String repoKey, String imageName, DockerSearcher artifactSearcher,
                                                     boolean shouldFilterDigestsFromTagsList) {
        // Unlike getTagsResponse, the result carries no pagination header: it wraps every tag
        // found.
        DockerPaginationElementsHolder<String> manifestsTagsHolder = manifestsSearchTags(repoKey, imageName, artifactSearcher,
                shouldFilterDigestsFromTagsList);
        return new TagsResponse(manifestsTagsHolder, imageName);
    }

    private static DockerPaginationElementsHolder<String> manifestsSearchTags(
            String repoKey, String imageName, DockerSearcher dockerSearcher, boolean shouldFilterDigestsFromTagsList) {
        Set<Artifact> manifests = dockerSearcher.getManifests(repoKey, imageName, true, true);
        DockerPaginationElementsHolder<String> elementsHolder = new DockerPaginationElementsHolder<>();
        for (Artifact manifest : manifests) {
            // For "lib/ubuntu/latest/manifest.json" the tag folder is "lib/ubuntu/latest", the tag
            // is "latest" and the repo folder is "lib/ubuntu".
            String tagFolder = PathUtils.getParent(manifest.getPath());
            String tagName = PathUtils.getLastPathElement(tagFolder);
            String dockerRepoFolder = PathUtils.getParent(tagFolder);
            // Manifests of nested images are skipped because their repo folder differs, e.g.
            // "lib/ubuntu/sub/1.0/manifest.json" yields "lib/ubuntu/sub". When filtering is on,
            // names failing TAG_PATTERN are dropped too.
            if (imageName.equals(dockerRepoFolder) && isValidTag(tagName, shouldFilterDigestsFromTagsList)) {
                elementsHolder.getElements().add(tagName);
            } else {
                log.trace("Skipping tag '{}' in '{}'", tagName, imageName);
            }
        }
        log.trace("Found {} tags in '{}'", elementsHolder.getElements().size(), imageName);
        return elementsHolder;
    }

    public static String getManifestFileName(boolean isList) {
        // Manifest lists and single manifests are stored under different file names in the tag
        // folder.
        return isList ? "list.manifest.json" : "manifest.json";
    }

    @NotNull
    public static String getTempManifestPath(String image, DockerManifest dockerManifest) {
        // For image "lib/ubuntu" this gives "lib/ubuntu/_uploads/manifest-" plus the digest's
        // filename form plus ".json".
        return image + "/_uploads/manifest-" + dockerManifest.getDigest().filename() + ".json";
    }

    @NonNull
    public static ManifestListJson buildEmptyListManifest() {
        // Only schemaVersion and the OCI index media type are set, so the list holds no manifests
        // yet.
        ManifestListJson manifestListResponse = new ManifestListJson();
        manifestListResponse.schemaVersion = 2;
        manifestListResponse.mediaType = ManifestType.OciIndex.toString();
        return manifestListResponse;
    }
    public static boolean isValidTag(String tag, boolean shouldFilterTags) {
        // A null tag is always invalid. With filtering off any non-null string passes, including
        // an empty one.
        if (tag == null) {
            return false;
        }
        return !shouldFilterTags || TAG_PATTERN.matcher(tag).matches();
    }

    public static Response buildReferrersResponse(ManifestListJson manifestListResponse, String artifactType) {
        // A missing list is answered with a 500 response.
        if (manifestListResponse == null)
            return Response.serverError().build();

        Response.ResponseBuilder responseBuilder = Response.ok(manifestListResponse).header("Content-Type", ManifestType.OciIndex);
        // The header only reports that an artifactType filter was requested; this method does not
        // filter the list itself.
        boolean filterApplied = artifactType != null && !artifactType.isEmpty();
        if (filterApplied)
            responseBuilder.header("OCI-Filters-Applied", "artifactType");

        return responseBuilder.build();
    }

    /**
     * Returns the tag name stored in the parent folder of a manifest artifact.
     */
    @Nullable
    public static String extractTagNameFromManifestPath(String manifestPath) {
        // For "lib/ubuntu/latest/manifest.json" the parent is "lib/ubuntu/latest" and the result
        // is "latest".
        return PathUtils.getLastPathElement(PathUtils.getParent(manifestPath));
    }

    public static Response buildHeadManifestSuccessfulResponse(Artifact manifestArtifact, ManifestType manifestType) {
        // The headers come from the stored artifact: modification time as a Date from epoch
        // milliseconds, the digest built from its stored sha256, and its length; the Content-Type
        // header takes the manifest type object.
        return Response.ok()
                .header("Last-Modified", new Date(manifestArtifact.getLastModified()))
                .header("Docker-Content-Digest", DockerDigest.fromSha2(manifestArtifact.getSha256()))
                .header("Content-Length", manifestArtifact.getLength())
                .header("Content-Type", manifestType)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .build();
    }

    /**
     * Reports manifest metrics for image upload.
     *
     * <p>
     * This method extracts and analyzes manifest metadata to provision partial-pull related metrics to monitor images uploaded with stargz/zstd support.
     * Does nothing if blobsInfo is null or empty.
     * </p>
     *
     * @param metadata the ManifestMetadata containing blobsInfo
     * @param manifest the DockerManifest containing bytes
     */
    public static void reportManifestMetrics(ManifestMetadata metadata, DockerManifest manifest) {
        // The whole body is inside try/catch, so any failure while computing or emitting the
        // metric is only logged at debug and never reaches the caller.
        try {
            List<DockerBlobInfo> blobsInfo = metadata.blobsInfo;
            if (CollectionUtils.isNullOrEmpty(blobsInfo)) {
                return;
            }

            // Images with neither stargz nor zstd produce no metric.
            Optional<String> algorithmType = detectAlgorithm(manifest, blobsInfo);
            if (algorithmType.isEmpty()) {
                return;
            }

            long totalImageSize = 0L;
            long biggestLayerSize = 0L;

            int layersNumber = blobsInfo.size();
            // Sizes 10, 30 and 20 give a total of 60, a biggest layer of 30 and 3 layers.
            for (DockerBlobInfo blobInfo : blobsInfo) {
                long size = blobInfo.size;
                totalImageSize += size;
                biggestLayerSize = Math.max(biggestLayerSize, size);
            }

            emitPartialPullMetric(algorithmType.get(), layersNumber, totalImageSize, biggestLayerSize);
        } catch (Exception e) {
            log.debug("Failed to record Docker manifest metrics", e);
        }
    }

    /**
     * Detects compression algorithm from manifest content or blob media types.
     * Checks for the stargz annotation in the manifest content, then for the zstd media type in the layers.
     */
    private static Optional<String> detectAlgorithm(DockerManifest manifest, List<DockerBlobInfo> blobsInfo) {
        try {
            // The bytes are decoded with the platform default charset. The stargz check is a plain
            // substring search over the whole manifest text, so the annotation counts wherever it
            // appears.
            String manifestJson = new String(manifest.getBytes());

            // stargz takes precedence: a manifest with both stargz and zstd is reported as stargz.
            if (manifestJson.contains(STARGZ_ANNOTATION)) {
                return Optional.of("stargz");
            }

            for (DockerBlobInfo blob : blobsInfo) {
                // The zstd check is an exact media type match on each blob.
                if (ZSTD_MEDIA_TYPE.equals(blob.mediaType)) {
                    return Optional.of("zstd");
                }
            }
        } catch (Exception e) {
            log.debug("Error while detecting compression algorithm (ignored)", e);
        }
        return Optional.empty();
    }

    /**
     * Extract metrics for uploaded image
     * Send metrics about image size, number of layers and biggest layer.
     * Detect Algorithm type : stargz, zstd or none (do nothing).
     */
    public static void extractAndReportLayerMetrics(byte[] manifestBytes) {
        try {
            // A fresh default mapper parses here, not the shared objectMapper, so the lifted
            // string limit set in createObjectMapper does not apply.
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(manifestBytes);
            // Only the top-level "layers" array is read; a missing or non-array value ends the
            // method without a metric.
            JsonNode layers = root.get("layers");

            if (layers == null || !layers.isArray()) {
                return;
            }

            long totalSize = 0L;
            long largestLayerSize = 0L;
            boolean hasStargz = false;
            boolean hasZstd = false;

            for (JsonNode layer : layers) {
                // path() yields a missing node instead of null, so a layer without a size counts
                // as 0 and one without a media type as an empty string.
                long size = layer.path("size").asLong(0L);
                totalSize += size;
                largestLayerSize = Math.max(largestLayerSize, size);

                String mediaType = layer.path("mediaType").asText("");
                // Unlike detectAlgorithm, this is a substring match, and stargz is found only in
                // per-layer annotations, not anywhere in the manifest.
                if (mediaType.contains(ZSTD_MEDIA_TYPE)) {
                    hasZstd = true;
                }

                JsonNode annotations = layer.path("annotations");
                if (annotations.has(STARGZ_ANNOTATION)) {
                    hasStargz = true;
                }
            }

            String algorithm = null;
            // As in detectAlgorithm, stargz wins when both kinds of layer are present.
            if (hasStargz) {
                algorithm = "stargz";
            } else if (hasZstd) {
                algorithm = "zstd";
            }
            if (algorithm == null) {
                return;
            }
            int layersNumber = layers.size();
            emitPartialPullMetric(algorithm, layersNumber, totalSize, largestLayerSize);
        } catch (Exception e) {
            log.debug("Failed parsing manifest for layer metrics", e);
        }
    }

    /**
     * Each distinct combination of algorithm, layer count, image size and biggest layer is a
     * separate counter in the global registry. Registering the same name and tags again returns
     * the existing counter, which is then increased by one; failures are swallowed with a debug
     * log.
     */
    private static void emitPartialPullMetric(String algorithm, int layersCount, long totalSize, long biggestLayer) {
        try {
            Counter.builder("docker.image.partial.pull.uploaded")
                    .description("Tracks images uploaded with stargz / zstd partial-pull support")
                    .tag("algorithm", algorithm)
                    .tag("number_of_layers", String.valueOf(layersCount))
                    .tag("image_size", String.valueOf(totalSize))
                    .tag("biggest_layer", String.valueOf(biggestLayer))
                    .register(Metrics.globalRegistry)
                    .increment();
        } catch (Exception e) {
            log.debug("Failed to emit partial pull metric", e);
        }
    }
}
