/*
 * Deletes Docker tags or whole repositories from the one Repo given at construction. It removes
 * tag files first, then prunes layers through the inherited helpers.
 */
package org.jalrenor.repomd.docker.util;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerDeleteHelper extends DockerBaseHelper {
    private static final Logger log = LoggerFactory.getLogger(DockerDeleteHelper.class);
    private final Repo repo;

    public DockerDeleteHelper(Repo repo) {
        this.repo = repo;
    }

    /**
     * The tag file is deleted first, throwing if it is not writable. Its image id then drives
     * pruning of the now unused layers and of this repository's index.
     */
    public void deleteRepositoryTag(String namespace, String repoName, String tagName) throws IOException {
        log.info("Deleting docker tag '{}' from repository '{}'", tagName, namespace + "/" + repoName);

        String tagJsonPath = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        String tagId = deleteRepositoryTagJson(repo, tagJsonPath);
        pruneTagImages(repo, namespace, repoName, tagJsonPath, tagId);

        log.info("Finished deleting docker tag '{}' from repository '{}'", tagName, namespace + "/" + repoName);
    }

    /**
     * Deletes every tag file while collecting their image ids, then prunes layers that no other
     * repository lists, and finally deletes the repository's index file. A permission failure
     * mid-loop throws with the earlier tags already deleted and nothing pruned.
     */
    public void deleteRepository(String namespace, String repoName) throws IOException {
        log.info("Deleting docker repository '{}'", namespace + "/" + repoName);
        String repositoryPath = DockerUtils.repositoryPath(namespace, repoName);
        Iterable<Artifact> tagArtifacts = repo.findArtifacts(repositoryPath, "tag.json");
        if (tagArtifacts != null) {
            List<String> tagIds = Lists.newArrayList();
            for (Artifact artifact : tagArtifacts) {
                String tagId = deleteRepositoryTagJson(repo, artifact.getPath());
                tagIds.add(tagId);
            }
            pruneRepositoryImages(repo, repositoryPath, tagIds);
        }
        repo.delete(DockerUtils.repoIndexImagesPath(namespace, repoName));
        log.info("Finished deleting docker repository '{}'", namespace + "/" + repoName);
    }

}
