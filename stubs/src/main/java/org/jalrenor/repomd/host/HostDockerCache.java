// Stand-in for the host program that loads this module: its DockerCache, on the module's
// ArtifactCache.
package org.jalrenor.repomd.host;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.docker.util.cache.ArtifactCache;
import org.jalrenor.repomd.docker.util.cache.DockerCache;
import org.jalrenor.repomd.docker.util.cache.DockerFileType;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.util.PathUtils;

/**
 * Manifests, under the repository key they are put with, and blobs by sha256. A cached entry is
 * answered only while its file still holds that content.
 */
public class HostDockerCache implements DockerCache {
    private final HostDockerWorkContext workContext;
    private final Map<String, ArtifactCache> manifestsByRepo = new ConcurrentHashMap<>();
    private final ArtifactCache blobs = new ArtifactCache(10_000);
    private final Map<String, Set<String>> virtualIndex = new ConcurrentHashMap<>();

    public HostDockerCache(HostDockerWorkContext workContext) {
        this.workContext = workContext;
    }

    @Override
    public Optional<Artifact> getManifest(String dockerLocalRepo, String tag, DockerDigest digest) {
        return manifests(dockerLocalRepo).getBySha256(digest.getHex()).stream()
                .filter(manifest -> PathUtils.getAncesstor(manifest.getPath(), 2).equals(tag) && isCurrent(manifest))
                .findFirst();
    }

    @Override
    public void putManifest(String dockerLocalRepo, Artifact manifest) {
        manifests(dockerLocalRepo).put(manifest);
    }

    @Override
    public void putBlob(Artifact blob) {
        blobs.put(blob);
    }

    @Override
    public Optional<Artifact> getBlob(String sha256) {
        return blobs.getBySha256(sha256).stream().filter(this::isCurrent).findFirst();
    }

    @Override
    public void addRepoToVirtualIndexCache(String virtualRepo, String tag, DockerDigest digest, String repo,
                                           DockerFileType fileType) {
        virtualIndex.computeIfAbsent(virtualKey(virtualRepo, tag, digest, fileType), key -> ConcurrentHashMap.newKeySet())
                .add(repo);
    }

    @Override
    public Set<String> getReposIndexFromVirtualCache(String virtualRepo, String tag, DockerDigest digest,
                                                     DockerFileType fileType) {
        return virtualIndex.getOrDefault(virtualKey(virtualRepo, tag, digest, fileType), Set.of());
    }

    @Override
    public void removeRepoFromVirtualIndexCache(String virtualRepo, String tag, DockerDigest digest, String repo,
                                                DockerFileType fileType) {
        getReposIndexFromVirtualCache(virtualRepo, tag, digest, fileType).remove(repo);
    }

    @Override
    public void invalidateEntriesOfVirtualRepo(String virtualRepo) {
        virtualIndex.keySet().removeIf(key -> key.startsWith(virtualRepo + "|"));
    }

    private ArtifactCache manifests(String dockerLocalRepo) {
        return manifestsByRepo.computeIfAbsent(dockerLocalRepo, key -> new ArtifactCache(10_000));
    }

    private boolean isCurrent(Artifact cached) {
        Artifact stored = workContext.repo(cached.getRepoId()).artifact(cached.getPath());
        return stored != null && stored.getSha256().equals(cached.getSha256());
    }

    private static String virtualKey(String virtualRepo, String tag, DockerDigest digest, DockerFileType fileType) {
        return String.join("|", virtualRepo, tag, String.valueOf(digest), fileType.getFileName());
    }
}
