/*
 * Answers which parent manifests reference a given tag's manifest within one repo. The handler
 * validates the request and locates the tag's manifest, trying the plain manifest before the list
 * manifest. It then reads that manifest's digest attribute and groups the work context's parent
 * search results by sha256, so each distinct parent digest becomes one entry listing all its tags.
 * Blank inputs give 400, and a missing manifest or digest gives 404. The repo, its work context
 * and its id are captured once at construction and shared by every call on the handler.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.model.ManifestParentsModel;
import org.jalrenor.repomd.docker.util.DockerUtils;

@Slf4j
public class DockerGetParentManifestsHandler {
    private final Repo<DockerWorkContext> repo;
    private final DockerWorkContext dockerWorkContext;
    private final String repoKey;

    /**
     * Keeps the repo's work context and id in fields so each request reuses them instead of
     * fetching them again.
     */
    public DockerGetParentManifestsHandler(final Repo<DockerWorkContext> repo) {
        this.repo = repo;
        this.dockerWorkContext = repo.getWorkContext();
        this.repoKey = repo.getId();
    }

    public Response getParentManifests(final String dockerRepo, final String tag) {
        if (StringUtils.isBlank(dockerRepo) || StringUtils.isBlank(tag)) {
            log.warn("Invalid request: dockerRepo or tag is blank. dockerRepo: {}, tag: {}", dockerRepo, tag);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid request: dockerRepo or tag is blank.")
                    .build();
        }
        log.debug("Retrieving parent manifests for repo: {}, dockerRepo: {}, tag: {}", repoKey, dockerRepo,
                tag);

        String manifestPath = getManifestPath(dockerRepo, tag);
        if (StringUtils.isBlank(manifestPath)) {
            log.debug("Manifest path not found for repo: {}, dockerRepo: {}, tag: {}", repoKey, dockerRepo, tag);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The attribute is read as a String, so a value of another type fails here with
        // ClassCastException.
        String manifestSha2 = repo.getAttribute(manifestPath, "docker.manifest.digest");
        if (StringUtils.isBlank(manifestSha2)) {
            log.debug("Manifest digest not found for path: {}", manifestPath);
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Artifacts sharing one sha256 are merged into a single parent. For example, two manifest
        // paths tagged 1.0 and latest with the same sha256 become one ParentManifest with tags
        // [1.0, latest]. The list order follows the grouping map's iteration and is not sorted.
        Set<Artifact> manifestParents = dockerWorkContext.findManifestParentsInRepo(repoKey, dockerRepo, manifestSha2);
        List<ManifestParentsModel.ParentManifest> parentManifests = manifestParents.stream()
                .collect(Collectors.groupingBy(Artifact::getSha256))
                .entrySet()
                .stream()
                .map(entry -> createParentManifest(dockerRepo, entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());

        ManifestParentsModel manifestParentsModel = new ManifestParentsModel(parentManifests);
        return Response.ok(manifestParentsModel).build();
    }

    private ManifestParentsModel.ParentManifest createParentManifest(String dockerRepo, String sha256, List<Artifact> artifacts) {
        // Prefixes the bare hash used as the grouping key, giving a digest of the form
        // sha256:<hex>.
        String fullSha256 = "sha256:" + sha256;
        List<String> tags = artifacts.stream()
                .map(artifact -> DockerUtils.extractTagNameFromManifestPath(artifact.getPath()))
                .collect(Collectors.toList());
        return new ManifestParentsModel.ParentManifest(dockerRepo, fullSha256, tags);
    }

    @Nullable
    private String getManifestPath(String dockerRepo, String tag) {
        // Both candidate paths are built up front, and the boolean selects the list-manifest
        // variant. When both exist, the plain manifest wins because it is checked first.
        String manifestPath = DockerV2LocalRepoHandler.buildManifestPathFromType(dockerRepo, tag, false);
        String listManifestPath = DockerV2LocalRepoHandler.buildManifestPathFromType(dockerRepo, tag, true);
        if (this.repo.exists(manifestPath)) {
            log.trace("Found manifest path in: '{}'", manifestPath);
            return manifestPath;
        }

        if (this.repo.exists(listManifestPath)) {
            log.trace("Found list manifest path in: '{}'", listManifestPath);
            return listManifestPath;
        }
        // The caller reports this null as 404 Not Found.
        return null;
    }
}
