// Stand-in for the host program that loads this module: its DockerWorkContext, over every
// repository of one storage root. It grants every permission, keeps no thread-local cache, and the
// host's back office is not rebuilt.
package org.jalrenor.repomd.host;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.UriBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerJsonStream;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.model.CatalogIndex;
import org.jalrenor.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.docker.util.cache.DockerCache;
import org.jalrenor.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jalrenor.repomd.docker.v2.migration.DockerSigningUtils;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.DockerSearcher;
import org.jalrenor.repomd.docker.v2.rest.DockerV2ResourceConstants;
import org.jalrenor.repomd.docker.v2.rest.handler.OciReferrersHandler;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repositories are folders of the storage root, made on first use. Index files (catalog, tags,
 * referrers) are written in the formats the module's handlers read, and dropped whenever a
 * manifest is stored or deleted. Feature flags are plain fields a test can change.
 */
public class HostDockerWorkContext implements DockerWorkContext {
    private static final Logger log = LoggerFactory.getLogger(HostDockerWorkContext.class);
    private static final String INDEX_FOLDER = PathUtils.getParent(DockerV2ResourceConstants.CATALOG_FILENAME_PATH) + "/";

    private final Path storageRoot;
    private final Map<String, Repo<DockerWorkContext>> repos = new ConcurrentHashMap<>();
    private final Map<String, String> blobPaths = new ConcurrentHashMap<>();
    private final HostDockerCache dockerCache = new HostDockerCache(this);
    private final HostDockerSearcher dockerSearcher = new HostDockerSearcher(this);
    private KeyPair keyPair;

    public int tagRetention = 1;
    public boolean verifyBlobChecksum = true;
    public boolean pushByBlobExistenceCheck = true;
    public boolean getBlobFromUpload = true;
    public boolean ociReferrersApi = true;
    public boolean filterCatalogByPermission = true;
    public boolean copyBlobToUploads = false;
    public boolean completeManifestOverride = false;
    public boolean enforceSearchForBlobUnderImage = false;
    public boolean overrideAcceptHeaders = false;
    public List<String> orphanLayersCleanupExcludeExtensions = new ArrayList<>();

    public HostDockerWorkContext(Path storageRoot) {
        this.storageRoot = storageRoot;
    }

    public Repo<DockerWorkContext> repo(String repoKey) {
        return repos.computeIfAbsent(repoKey,
                key -> new Repo<>(key, storageRoot.resolve(key), this, paths -> onChange(key, paths)));
    }

    private void onChange(String repoKey, List<String> paths) {
        boolean manifestChanged = paths.stream().anyMatch(path -> !path.startsWith(INDEX_FOLDER)
                && HostDockerSearcher.isManifestName(PathUtils.getLastPathElement(path)));
        if (manifestChanged) {
            Repo<DockerWorkContext> repo = repo(repoKey);
            repo.files(INDEX_FOLDER, Integer.MAX_VALUE, index -> List.of(PathUtils.getLastPathElement(getDockerCatalogFilePath()),
                    DockerV2ResourceConstants.TAGS_FILENAME, DockerV2ResourceConstants.REFERRERS_INDEX_FILENAME).contains(index.getName()))
                    .forEach(index -> repo.delete(index.getPath()));
        }
    }

    @Override
    public void syncCatalogIndex(String repoKey) {
        Repo<DockerWorkContext> repo = repo(repoKey);
        TreeSet<String> manifests = repo.files("", Integer.MAX_VALUE,
                        manifest -> HostDockerSearcher.isManifest(manifest) && !manifest.getPath().startsWith(INDEX_FOLDER))
                .stream().map(Artifact::getPath).collect(Collectors.toCollection(TreeSet::new));
        repo.write(getDockerCatalogFilePath(), new DockerJsonStream(new CatalogIndex(manifests)));
    }

    @Override
    public void syncTagsIndex(String repoName, String imageName) {
        repo(repoName).write(getDockerTagsListFilePath(imageName), new DockerJsonStream(
                DockerUtils.getTagsResponseFromDb(repoName, imageName, dockerSearcher, shouldFilterDigestsFromTagsList())));
    }

    /**
     * One referrer item a line: a subject digest with the descriptors of the image's manifests
     * whose "subject" names it.
     */
    @Override
    public void syncReferrersIndex(String repoName, String imageName) {
        Repo<DockerWorkContext> repo = repo(repoName);
        Map<String, OciReferrersHandler.OciReferrerItem> items = new LinkedHashMap<>();
        for (Artifact manifest : dockerSearcher.grandchildren(repoName, imageName, HostDockerSearcher::isManifest)) {
            JsonNode json = readJson(repo, manifest.getPath());
            String subject = json.path("subject").path("digest").asText(null);
            if (subject == null) {
                continue;
            }
            OciReferrersHandler.OciReferrersDescriptor descriptor = new OciReferrersHandler.OciReferrersDescriptor();
            JsonNode config = json.path("config");
            descriptor.setTag(DockerUtils.extractTagNameFromManifestPath(manifest.getPath()));
            descriptor.setMediaType(json.path("mediaType").asText(repo.getAttribute(manifest.getPath(), DockerUtils.MANIFEST_TYPE_PROP)));
            descriptor.setArtifactType(json.path("artifactType").asText(config.path("mediaType").asText(null)));
            descriptor.setDigest(DockerDigest.fromSha2(manifest.getSha256()).toString());
            descriptor.setSize(manifest.getLength());
            descriptor.annotations = json.has("annotations") ? textFields(json.get("annotations")) : null;
            descriptor.setConfig(config.isObject() ? textFields(config) : null);
            items.computeIfAbsent(subject, key -> new OciReferrersHandler.OciReferrerItem(key, new LinkedHashSet<>()))
                    .referrers.add(descriptor);
        }
        StringBuilder lines = new StringBuilder();
        for (OciReferrersHandler.OciReferrerItem item : items.values()) {
            try {
                lines.append(DockerUtils.getObjectMapper().writeValueAsString(item)).append('\n');
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        repo.write(DockerUtils.getReferrersIndexFilePath(imageName), new ByteArrayInputStream(lines.toString().getBytes()));
    }

    /**
     * The list manifests of the image whose entries name the digest.
     */
    @Override
    public Set<Artifact> findManifestParentsInRepo(String repoPath, String imagePath, String manifestDigest) {
        Repo<DockerWorkContext> repo = repo(repoPath);
        return dockerSearcher.grandchildren(repoPath, imagePath, list -> list.getName().equals(DockerUtils.getManifestFileName(true))
                && StreamSupport.stream(readJson(repo, list.getPath()).path("manifests").spliterator(), false)
                .anyMatch(entry -> manifestDigest.equals(entry.path("digest").asText())));
    }

    /**
     * The bytes of the tag's manifest (single, else list), or of the image's manifest with that
     * digest; null when there is none.
     */
    @Override
    public byte[] downloadManifestContent(String repoPath, String imageName, String desiredParam) {
        Optional<Artifact> manifest = DockerDigest.isValidDigest(desiredParam)
                ? dockerSearcher.findReadableGrandchildrenBySha256(repoPath, imageName, new DockerDigest(desiredParam).getHex())
                .stream().filter(HostDockerSearcher::isManifest).findFirst()
                : dockerSearcher.getManifestByExactPath(repoPath, imageName + "/" + desiredParam);
        return manifest.map(artifact -> DockerSchemaUtils.fetchSchema2Manifest(repo(repoPath), artifact.getPath())).orElse(null);
    }

    @Override
    public Artifact findBlob(String repo, String digest, DockerSearchBlobPolicy searchType) {
        String hex = StringUtils.removeStart(digest, DockerUtils.SHA2_FILENAME_PREFIX);
        return repo(repo).files("", Integer.MAX_VALUE, blob -> isBlobReadable(blob)
                        && ((searchType != DockerSearchBlobPolicy.SHA_256 && blob.getName().equals(digest))
                        || (searchType != DockerSearchBlobPolicy.NODE_NAME && blob.getSha256().equals(hex))))
                .stream().findFirst().orElse(null);
    }

    @Override
    public boolean isBlobReadable(Artifact blobArtifact) {
        Repo<DockerWorkContext> repo = repo(blobArtifact.getRepoId());
        return repo.exists(blobArtifact.getPath()) && repo.canRead(blobArtifact.getPath());
    }

    @Override
    public InputStream readGlobal(String path) {
        Repo<DockerWorkContext> repo = repo(StringUtils.substringBefore(path, "/"));
        String repoPath = PathUtils.stripFirstPathElement(path);
        return repo.exists(repoPath) ? repo.read(repoPath) : null;
    }

    @Override
    public boolean copy(String from, String to) {
        return repo(StringUtils.substringBefore(from, "/")).copyTo(PathUtils.stripFirstPathElement(from),
                repo(StringUtils.substringBefore(to, "/")), PathUtils.stripFirstPathElement(to));
    }

    @Override
    public void copyPropertiesAsSystem(String fromPath, String toPath) {
        repo(StringUtils.substringBefore(toPath, "/")).setAttributes(PathUtils.stripFirstPathElement(toPath),
                repo(StringUtils.substringBefore(fromPath, "/")).getAttributes(PathUtils.stripFirstPathElement(fromPath)));
    }

    @Override
    public String getBlobRepoPathFromCache(String digest) {
        return blobPaths.get(digest);
    }

    @Override
    public void updateBlobsRepoPathsCache(String repoPath, Artifact blobArtifact) {
        blobPaths.put(repoPath, blobArtifact.getPath());
    }

    @Override
    public void removePathFromBlobsRepoPathsCache(String dockerRepo, String repoPath) {
        blobPaths.remove(repoPath);
    }

    /**
     * The URI with this start's scheme and the repository key after /v2/.
     */
    @Override
    public URI rewriteRepoURI(String repoKey, URI uri, Set<Map.Entry<String, List<String>>> headers) {
        String path = StringUtils.substringAfter(uri.getRawPath(), "v2/");
        return UriBuilder.fromUri(uri).scheme("http").replacePath("/v2/" + repoKey + "/" + path).build();
    }

    @Override
    public synchronized KeyPair getKeyPair() {
        if (keyPair == null) {
            keyPair = DockerSigningUtils.createKeyPair();
        }
        return keyPair;
    }

    @Override
    public String translateRepoId(String registryName) {
        return registryName;
    }

    @Override
    public boolean isRepoPathAccepted(String blobPath) {
        return true;
    }

    @Override
    public DockerCache getDockerCache() {
        return dockerCache;
    }

    @Override
    public DockerSearcher getDockerSearcher() {
        return dockerSearcher;
    }

    @Override
    public String getDockerCatalogFilePath() {
        return DockerV2ResourceConstants.CATALOG_FILENAME_PATH;
    }

    @Override
    public String getDockerTagsListFilePath(String imagePath) {
        return INDEX_FOLDER + imagePath + "/" + DockerV2ResourceConstants.TAGS_FILENAME;
    }

    @Override
    public List<String> getDockerOrphanLayersCleanupExcludeExtensionList() {
        return orphanLayersCleanupExcludeExtensions;
    }

    @Override
    public int getDockerTagRetention() {
        return tagRetention;
    }

    @Override
    public boolean shouldVerifyBlobChecksumBeforeCopy() {
        return verifyBlobChecksum;
    }

    @Override
    public boolean shouldPushByBlobExistenceCheck() {
        return pushByBlobExistenceCheck;
    }

    @Override
    public boolean dockerGetBlobFromUploadEnabled() {
        return getBlobFromUpload;
    }

    @Override
    public boolean dockerIsOciReferrersApiEnabled() {
        return ociReferrersApi;
    }

    @Override
    public boolean shouldFilterCatalogByUserPermission() {
        return filterCatalogByPermission;
    }

    @Override
    public boolean dockerCopyBlobToUploadsEnabled() {
        return copyBlobToUploads;
    }

    @Override
    public boolean dockerCompleteManifestOverrideEnabled() {
        return completeManifestOverride;
    }

    @Override
    public boolean dockerEnforceSearchForBlobUnderImage() {
        return enforceSearchForBlobUnderImage;
    }

    @Override
    public boolean shouldOverrideAcceptHeadersForClient(HttpHeaders headers) {
        return overrideAcceptHeaders;
    }

    @Override
    public void cleanup(String basePath, String cleanupScope) {
        log.debug("Cleanup of '{}' ({}) is left to the host", basePath, cleanupScope);
    }

    @Override
    public void invalidateThreadLocalCache(String repoKey) {
        log.debug("No thread-local cache to invalidate for '{}'", repoKey);
    }

    @Override
    public void logOciSummeryBackofficeMetrics(String repoKey, OciSummeryBackofficeMetricsInfo metricsInfo,
                                               String updateLatestVersion) {
        log.info("Back office metrics of '{}' ({}): {}", repoKey, updateLatestVersion, metricsInfo);
    }

    @Override
    public void setSystem() {
        // Only traces the call: no permission checks are lifted, whereas the host's system mode
        // lifts them for internal work.
        log.trace("System mode set");
    }

    @Override
    public void unsetSystem() {
        log.trace("System mode unset");
    }

    @Override
    public void mark(String feature) {
        // The feature is only logged, not counted as the host counts it.
        log.info("Request marked with '{}'", feature);
    }

    private static JsonNode readJson(Repo<DockerWorkContext> repo, String path) {
        try {
            return JsonUtil.readTree(DockerSchemaUtils.fetchSchema2Manifest(repo, path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> textFields(JsonNode object) {
        Map<String, String> fields = new HashMap<>();
        object.properties().forEach(field -> fields.put(field.getKey(), field.getValue().asText()));
        return fields;
    }
}
