/*
 * Finds blobs and manifests for one Docker image in a repo, trying work-context caches before the
 * searcher's database queries. For blobs, a cached path is used only if it is readable, exists
 * and, when enforcement is on, lies under the image; a stale cached path is evicted. Otherwise the
 * image's grandchildren are searched, preferring files outside _uploads and falling back to
 * _uploads only when that is enabled, and only non-upload hits are cached. Manifest searches by
 * sha256 try DockerCache first, while property searches go straight to the database; both cache
 * any manifest they find.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.Set;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.util.cache.DockerCache;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerSearchHelper {
    private static final Logger log = LoggerFactory.getLogger(DockerSearchHelper.class);

    @Nullable
    static String searchDockerImageBlob(Repo<DockerWorkContext> repo, String dockerImage, DockerDigest digest) {
        // The blob file name is taken from the digest via filename().
        return searchDockerImageFile(repo, dockerImage, digest.filename());
    }

    @Nullable
    static String searchDockerImageFile(Repo<DockerWorkContext> repo, String dockerImage, String fileName) {
        String blob = getFilePathFromCache(repo, dockerImage, fileName);
        if (blob == null) {
            blob = searchBlobUnderImage(repo, dockerImage, fileName);
        }
        return blob;
    }

    /**
     * includeUploads widens the name filter in isManifestOrManifestList. A found manifest is
     * cached under the repository key.
     */
    public static Optional<Artifact> searchManifestBySha256(Repo<DockerWorkContext> repo, String dockerImage, DockerDigest digest, boolean includeUploads) {
        // includeUploads is not passed to the cache lookup, so a cached hit is returned without
        // the name filter.
        Optional<Artifact> manifest = getManifestFromCache(repo, dockerImage, digest);
        if (manifest.isEmpty()) {
            log.trace("Manifest '{}:{}' was not found in cache, searching in DB", dockerImage, digest);
            manifest = searchManifestBySha256InDb(repo, dockerImage, digest, includeUploads);
            manifest.ifPresentOrElse(m -> addManifestToCache(m, repo, dockerImage),
                    () -> log.trace("Manifest was not found in manifest user cache"));
        }
        return manifest;
    }

    public static Optional<Artifact> searchManifestByProperty(Repo<DockerWorkContext> repo,
                                                              String dockerImage, DockerDigest digest, String propertyName, boolean includeUploads) {
        log.trace("Manifest '{}:{}' was not found anywhere standard way, searching in DB by property {}", dockerImage,
                digest, propertyName);
        // The property value is the full digest string, whereas the sha256 search queries by the
        // hex part only.
        Optional<Artifact> manifest = searchManifestByPropertyInDb(repo, dockerImage, propertyName, digest.toString(),
                includeUploads);
        manifest.ifPresentOrElse(m -> addManifestToCache(m, repo, dockerImage),
                () -> log.trace("Manifest was not found in manifest user cache"));
        return manifest;
    }


    private static String getFilePathFromCache(Repo<DockerWorkContext> repo, String dockerImage, String fileName) {
        String repoBlobPath = repo.getWorkContext().getBlobRepoPathFromCache(fileName);
        if (repoBlobPath != null) {

            // when enforced, ignore a cached path that is not under the current image.
            if (repo.getWorkContext().dockerEnforceSearchForBlobUnderImage() && !repoBlobPath.startsWith(dockerImage + "/")) {
                log.debug("Cached blob path '{}' does not belong to image '{}', ignoring cached blob", repoBlobPath, dockerImage);
                return null;
            }

            // Both checks must pass; otherwise the cache entry is removed and the caller falls
            // back to a database search.
            if (repo.canRead(repoBlobPath) && repo.exists(repoBlobPath)) {
                return repoBlobPath;
            }
            repo.getWorkContext().removePathFromBlobsRepoPathsCache(repo.getId(), fileName);
        }
        return null;
    }

    private static String searchBlobUnderImage(Repo<DockerWorkContext> repo, String dockerImage, String fileName) {
        Set<Artifact> readableBlobs = repo.getWorkContext().getDockerSearcher().findReadableGrandchildren(repo.getId(), dockerImage, fileName);
        if (readableBlobs.isEmpty()) {
            log.debug("No blob '{}' found under '{}'", fileName, dockerImage);
            return null;
        }
        // Takes the first matching blob outside _uploads; with several candidates, which one is
        // chosen follows the Set's iteration order.
        Artifact artifact = readableBlobs.stream().filter(a -> !inTempUploads(a)).findFirst().orElse(null);
        if (artifact == null && repo.getWorkContext().dockerGetBlobFromUploadEnabled()) {
            log.debug("Using blob '{}' from _uploads folder found under '{}'", fileName, dockerImage);
            // get() cannot fail because the emptiness check above already returned when no blobs
            // were found.
            artifact = readableBlobs.stream().findFirst().get();
        }
        if (artifact == null) {
            log.debug("No blob '{}' under non _uploads folder found under '{}'", fileName, dockerImage);
            return null;
        }

        // Blobs under _uploads are not cached, so each later request for them searches again.
        if (!inTempUploads(artifact)) {
            log.debug("Found repo blob {} at '{}', adding it to cache", fileName, artifact.getPath());
            addToBlobsCache(repo, fileName, artifact);
        }
        return artifact.getPath();
    }

    private static boolean inTempUploads(Artifact artifact) {
        return artifact.getPath().contains("/_uploads/");
    }

    private static void addToBlobsCache(Repo<DockerWorkContext> repo, String fileName, Artifact artifact) {
        repo.getWorkContext().updateBlobsRepoPathsCache(fileName, artifact);
    }

    private static void addManifestToCache(Artifact manifest, Repo<DockerWorkContext> repo, String dockerImage) {
        if (log.isTraceEnabled()) {
            log.trace("Found a manifest by using sha256 search under: '{}', with sha256: '{}', returning it to the client",
                    manifest.getPath(), DockerUtils.getSha256Value(manifest.getSha256()));
        }
        DockerCache cache = repo.getWorkContext().getDockerCache();
        // The manifest is cached by repo id and artifact only; the dockerImage argument is not
        // used when storing it.
        cache.putManifest(repo.getId(), manifest);
    }

    private static Optional<Artifact> getManifestFromCache(Repo<DockerWorkContext> repo, String dockerRepo, DockerDigest digest) {
        DockerCache cache = repo.getWorkContext().getDockerCache();
        return cache.getManifest(repo.getId(), dockerRepo, digest);
    }

    private static Optional<Artifact> searchManifestBySha256InDb(Repo<DockerWorkContext> repo, String dockerRepo, DockerDigest digest, boolean includeUploads) {
        // Only readable grandchildren of the image whose sha256 equals the digest's hex are
        // returned, and then filtered by name.
        Set<Artifact> matchingArtifacts = repo.getWorkContext().getDockerSearcher().findReadableGrandchildrenBySha256(repo.getId(), dockerRepo, digest.getHex());
        return matchingArtifacts.stream().filter(artifact -> isManifestOrManifestList(artifact, includeUploads)).findFirst();
    }

    private static Optional<Artifact> searchManifestByPropertyInDb(Repo<DockerWorkContext> repo, String dockerRepo, String propertyName, String propertyValue, boolean includeUploads) {
        Set<Artifact> matchingArtifacts = repo.getWorkContext().getDockerSearcher().findReadableGrandchildrenByProperty(repo.getId(), dockerRepo, propertyName, propertyValue);
        return matchingArtifacts.stream().filter(artifact -> isManifestOrManifestList(artifact, includeUploads)).findFirst();
    }

    private static boolean isManifestOrManifestList(Artifact a, boolean includeUploads) {
        // manifest.json and list.manifest.json always match; with includeUploads, any name
        // beginning with manifest and ending with .json also matches, such as manifest-abc.json.
        return a.getName().equals("manifest.json") || a.getName().equals("list.manifest.json") ||
                (includeUploads && a.getName().startsWith("manifest") && a.getName().endsWith(".json"));
    }

}
