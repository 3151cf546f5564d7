/*
 * Declares the cache operations for manifests looked up by local repo, tag and digest, and blobs
 * looked up by sha256. It also declares a virtual-repo index that maps a virtual repo, tag, digest
 * and file type to a set of repo names, which can be cleared for one virtual repo at once.
 */
package org.jalrenor.repomd.docker.util.cache;

import java.util.Optional;
import java.util.Set;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;

public interface DockerCache {

    Optional<Artifact> getManifest(String dockerLocalRepo, String tag, DockerDigest digest);

    void putManifest(String dockerLocalRepo, Artifact manifest);

    void putBlob(Artifact blob);

    Optional<Artifact> getBlob(String sha256);

    void addRepoToVirtualIndexCache(String virtualRepo, String tag, DockerDigest digest, String repo, DockerFileType fileType);

    Set<String> getReposIndexFromVirtualCache(String virtualRepo, String tag, DockerDigest digest, DockerFileType fileType);

    void removeRepoFromVirtualIndexCache(String virtualRepo, String tag, DockerDigest digest, String repo, DockerFileType fileType);

    void invalidateEntriesOfVirtualRepo(String virtualRepo);
}
