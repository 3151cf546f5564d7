package org.jalrenor.repomd.docker;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.docker.model.OciSummeryBackofficeMetricsInfo;
import org.jalrenor.repomd.docker.util.cache.DockerCache;
import org.jalrenor.repomd.docker.v2.helpers.DockerSearchBlobPolicy;
import org.jalrenor.repomd.docker.v2.rest.DockerSearcher;

/**
 * Docker-specific operations and feature flags that registry code asks of the hosting environment.
 * Default methods give the behavior when an implementation does not override them.
 */
public interface DockerWorkContext extends WorkContext
{
    void syncCatalogIndex(String repoKey);

    boolean shouldFilterCatalogByUserPermission();

    boolean dockerIsOciReferrersApiEnabled();

    boolean dockerGetBlobFromUploadEnabled();

    boolean dockerCopyBlobToUploadsEnabled();

    boolean dockerCompleteManifestOverrideEnabled();

    boolean dockerEnforceSearchForBlobUnderImage();

    /**
     * Cleans up data under the given base path.
     *
     * @param basePath     the base folder to traverse
     * @param cleanupScope the scope of the cleanup process ( see DockerCleanupScope)
     */
    void cleanup(String basePath, String cleanupScope);

    boolean shouldPushByBlobExistenceCheck();

    KeyPair getKeyPair();

    /**
     * Search Artifact by blob digest. Also return artifact if
     * the artifact is located in all Child virtual repos.
     *
     * @param repo       the docker repository or Virtual repo
     * @param digest     Artifact blob digest (sha256 value)
     * @param searchType DockerSearchBlobPolicy
     * @return the Artifact
     */
    Artifact findBlob(String repo, String digest, DockerSearchBlobPolicy searchType);

    /**
     * Check validation of Artifact and if use has permission to read the artifact.
     *
     * @param blobArtifact the Artifact object that should be read
     * @return true if the blob artifact is readable
     */
    boolean isBlobReadable(Artifact blobArtifact);

    /**
     * May return null, so callers must check before reading.
     */
    @Nullable
    InputStream readGlobal(String path);

    /**
     * Checks if the blob is located one of repositories.
     *
     * @param digest path to blob
     * @return repo path include the blob or null if the blob not exists.
     */
    String getBlobRepoPathFromCache(String digest);

    /**
     * update the local blob cache store with latest repo path.
     * Store other repo only if current repo type is VIRTUAL or CACHE.
     *
     * @param repoPath     location of blob
     * @param blobArtifact the blob artifact
     */
    void updateBlobsRepoPathsCache(String repoPath, Artifact blobArtifact);

    /**
     * Removes only the given repoPath entry recorded under dockerRepo in the blob location cache.
     */
    void removePathFromBlobsRepoPathsCache(String dockerRepo, String repoPath);

    /**
     * Copy file from one path to other.
     *
     * @param from source path
     * @param to   destination path
     * @return true if the path was copied
     */
    boolean copy(String from, String to);

    /**
     * Default reports that nothing was copied. Implementations without a cache copy keep returning
     * false.
     */
    default boolean copyToCache(String sourcePath, String targetPath)
    {
        return false;
    }

    /**
     * Default returns the URI unchanged and ignores repoKey and headers.
     */
    default URI rewriteRepoURI(String repoKey, URI uri, Set<Map.Entry<String, List<String>>> headers)
    {
        return uri;
    }

    /**
     * Translate from repository url_id passed in backoffice request to
     * repository key of form repository@docker-head to which registry operations apply.
     * Repository url_id is a configuration property of the repository that can be provided to uniquely identify
     * repository configuration. This is mainly introduced for docker registries to eliminate multiple sub-domain or any
     * extra infrastructure required for supporting multiple Docker registries from single Artifactory installation.
     * Url id is supposed to be repository key minus prefix defining docker registry.
     *
     * @param registryName Url_id of registry or docker repository key.
     * @return docker registry repository key the call applies to.
     */
    String translateRepoId(String registryName);

    DockerCache getDockerCache();

    boolean isRepoPathAccepted(String blobPath);

    /**
     * Returns the docker tag retention.
     *
     * @return the docker tag retention
     */
    int getDockerTagRetention();

    /**
     * Copy properties as artifactory system user.
     *
     * @param fromPath from path
     * @param toPath   to path
     */
    void copyPropertiesAsSystem(String fromPath, String toPath);

    boolean shouldOverrideAcceptHeadersForClient(HttpHeaders headers);

    boolean shouldVerifyBlobChecksumBeforeCopy();

    void syncTagsIndex(String repoName, String imageName);

    void syncReferrersIndex(String repoName, String imageName);

    /**
     * Indicates if paging should accept entries as number id or as path value.
     *
     * @return If true, pagination count correctly, return false if paging assumes last entry is path
     */
    default boolean paginationLastEntryAsInt()
    {
        // Default false, so paging treats the last entry as a path, not as a number.
        return false;
    }

    DockerSearcher getDockerSearcher();

    void invalidateThreadLocalCache(String repoKey);

    /**
     * Default false; an implementation must override to report support.
     */
    default boolean isListOfListSupported()
    {
        return false;
    }

    /**
     * Indicates whether the Referrers API is enabled.
     *
     * @return `true` if the Referrers API is enabled, `false` otherwise.
     */
    default boolean isReferrersApiEnabled()
    {
        // Enabled by default. This is separate from the abstract dockerIsOciReferrersApiEnabled
        // flag, and the two are not tied together here.
        return true;
    }

    default boolean shouldFilterDigestsFromTagsList()
    {
        // Default true; implementations override to return false.
        return true;
    }

    default boolean isHeadManifestEnabled()
    {
        // Default true; implementations override to return false.
        return true;
    }

    /**
     * Returns a list of extensions to be excluded in cleanup blob process (no clear action)
     *
     * @return list of strings which includes extension which should be excluded.
     */
    @Nonnull
    List<String> getDockerOrphanLayersCleanupExcludeExtensionList();

    /**
     * Returns the path location of the catalog file of the relevant package type. (ex: ~/docker/info/{repo_key}/catalog.json)
     * @return The path location of the catalog file
     */
    @Nonnull
    String getDockerCatalogFilePath();

    /**
     * Returns the path location of the tags file of the relevant package type. (ex: ~/docker/info/{repo_key}/{image}/tags/list.json)
     * @return - The path location of the tags file of the relevant package type.
     */
    @Nonnull
    String getDockerTagsListFilePath(String imagePath);

    /**
     * Write backoffice logs
     *
     * @param repoKey             Repository key
     * @param metricsInfo         OciSummeryBackofficeMetricsInfo
     * @param updateLatestVersion updateLatestVersion
     */
    void logOciSummeryBackofficeMetrics(String repoKey, OciSummeryBackofficeMetricsInfo metricsInfo, String updateLatestVersion);

    /**
     * Search for artifacts that have a relation to the input artifact within the words of oci 1_1 rest api
     * such as `subject artifact` or '`referrer`'.
     *
     * @param repoPath       Repository key
     * @param imagePath      Docker image name - only images under this path will be checked
     * @param manifestDigest Docker manifest digest that is a subject of the dependent manifests that will be searched
     * @return a set of artifacts that have a metadata.subject value exactly matching the manifestDigest input value.
     */
    Set<Artifact> findManifestParentsInRepo(String repoPath, String imagePath, String manifestDigest);

    /**
     * Download manifest from specific docker repository
     *
     * @param repoPath     Repository key
     * @param imageName    Docker image name
     * @param desiredParam Docker tag or digest value
     * @return the manifest content
     */
    byte[] downloadManifestContent(String repoPath, String imageName, String desiredParam);
}
