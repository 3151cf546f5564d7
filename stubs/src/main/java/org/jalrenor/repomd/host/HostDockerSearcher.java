// Stand-in for the host program that loads this module: its DockerSearcher, walking the
// repository's folder where the host would query its database.
package org.jalrenor.repomd.host;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.rest.DockerSearcher;
import org.jalrenor.repomd.util.PathUtils;

public class HostDockerSearcher implements DockerSearcher {
    private final HostDockerWorkContext workContext;

    public HostDockerSearcher(HostDockerWorkContext workContext) {
        this.workContext = workContext;
    }

    /**
     * The manifest.json and list.manifest.json files below the image.
     */
    @Override
    public Set<Artifact> getManifests(String repoKey, String dockerRepo, boolean withLayerInfo, boolean filterDeletedBlobs) {
        return new LinkedHashSet<>(workContext.repo(repoKey).files(dockerRepo, Integer.MAX_VALUE, HostDockerSearcher::isManifest));
    }

    /**
     * The manifest of "<image>/<tag>", single or list.
     */
    @Override
    public Optional<Artifact> getManifestByExactPath(String repoKey, String manifestPath) {
        Repo<DockerWorkContext> repo = workContext.repo(repoKey);
        return Stream.of(false, true)
                .map(isList -> repo.artifact(manifestPath + "/" + DockerUtils.getManifestFileName(isList)))
                .filter(Objects::nonNull)
                .findFirst();
    }

    @Override
    public Set<Artifact> findReadableGrandchildren(String repoKey, String path, String fileName) {
        return grandchildren(repoKey, path, artifact -> artifact.getName().equals(fileName));
    }

    /**
     * Files whose own sha256 is the one given, or whose "sha256" attribute names it, as the module
     * records the payload digest of a signed schema 1 manifest there.
     */
    @Override
    public Set<Artifact> findReadableGrandchildrenBySha256(String repoKey, String path, String sha256) {
        Repo<DockerWorkContext> repo = workContext.repo(repoKey);
        return grandchildren(repoKey, path, artifact -> artifact.getSha256().equals(sha256)
                || sha256.equals(repo.getAttribute(artifact.getPath(), "sha256")));
    }

    @Override
    public Set<Artifact> findReadableGrandchildrenByProperty(String repoKey, String path, String propertyName,
                                                             String propertyValue) {
        Repo<DockerWorkContext> repo = workContext.repo(repoKey);
        return grandchildren(repoKey, path, artifact -> propertyValue.equals(repo.getAttribute(artifact.getPath(), propertyName)));
    }

    /**
     * Readable files two levels below the path, e.g. "<image>/<tag>/<file>".
     */
    Set<Artifact> grandchildren(String repoKey, String path, Predicate<Artifact> filter) {
        Repo<DockerWorkContext> repo = workContext.repo(repoKey);
        return new LinkedHashSet<>(repo.files(path, 2, artifact -> PathUtils.getAncesstor(artifact.getPath(), 2).equals(path)
                && repo.canRead(artifact.getPath()) && filter.test(artifact)));
    }

    static boolean isManifest(Artifact artifact) {
        return isManifestName(artifact.getName());
    }

    static boolean isManifestName(String fileName) {
        return fileName.equals(DockerUtils.getManifestFileName(false)) || fileName.equals(DockerUtils.getManifestFileName(true));
    }
}
