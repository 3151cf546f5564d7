/*
 * Builds the Docker V2 tags list for one repository in a local repo. It first checks that the
 * repository path exists and makes sure a tags cache file is present, syncing it if missing. It
 * reads the tag list from that file, or from a database query when no stream is available. Only
 * tags whose manifest or list manifest the caller may read are kept, and the survivors are
 * paginated with the slicer. An unknown repository, or one with no readable tag left, yields the
 * name-unknown error.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.helpers.DockerCatalogTagsSlicer;
import org.jalrenor.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.jalrenor.repomd.docker.v2.rest.response.TagsResponse;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DockerLocalTagsHandler {

    public static Response getTags(Repo<DockerWorkContext> repo, String dockerRepo, int maxEntries, String lastEntry,
                                   boolean repoPathRequest) {

        // The repository name is checked as a path in the repo, so a missing folder is reported as
        // name-unknown before any cache work.
        if (!repo.exists(dockerRepo)) {
            return DockerV2Errors.nameUnknown(dockerRepo);
        }

        String tagsCacheFilePath = repo.getWorkContext().getDockerTagsListFilePath(dockerRepo);
        if (!repo.exists(tagsCacheFilePath)) {
            log.debug("cache file does not exists, creating tags file db");
            // The tags index is synced inline for this one repository, and the cache invalidation
            // is ordered after it and before the file is opened.
            repo.getWorkContext().syncTagsIndex(repo.getId(), dockerRepo);

            repo.getWorkContext().invalidateThreadLocalCache(repo.getId());
        }

        Optional<InputStream> tagsInputStreamOpt = repo.artifactStream(tagsCacheFilePath);
        // A missing stream becomes null. try-with-resources tolerates a null resource, and
        // getTagResponseFromInputStream falls back to the database for it.
        InputStream tagsInputStream = tagsInputStreamOpt.orElse(null);
        try (tagsInputStream) {
            TagsResponse tagsResponse = getTagResponseFromInputStream(tagsInputStream, repo, dockerRepo);
            log.debug("fetched {} tags from a cache file in {}", tagsResponse.tags.size(), tagsCacheFilePath);
            DockerPaginationElementsHolder filteredHolder = getFilteredTagsByPermission(repo, tagsResponse);
            return returnSlicedResponse(repo, dockerRepo, maxEntries, lastEntry, filteredHolder, repoPathRequest);
        } catch (IOException e) {
            ExceptionLogUtils.debugOrError(log, "Failed to read tags cached file", e);
            return Response.serverError().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    private static TagsResponse getTagResponseFromInputStream(@Nullable InputStream tagsInputStream, Repo<DockerWorkContext> repo, String imageName) {
        if (tagsInputStream == null) {
            log.warn("cache file does not exists, fetching tags from db");
            // The work context decides whether digest entries are filtered out of the tag list
            // built from the database.
            boolean shouldFilterDigests = repo.getWorkContext().shouldFilterDigestsFromTagsList();
            return DockerUtils.getTagsResponseFromDb(repo.getId(), imageName, repo.getWorkContext().getDockerSearcher(), shouldFilterDigests);
        }
        return JsonUtils.getInstance().readValue(tagsInputStream, TagsResponse.class);
    }

    private static Response returnSlicedResponse(Repo<DockerWorkContext> repo, String dockerRepo, int maxEntries, String lastEntry, DockerPaginationElementsHolder elementsHolder, boolean repoPathRequest) {
        // An empty list after permission filtering is reported as an unknown name, not as an empty
        // tag list, so a repository with no readable tags looks absent to the caller.
        if (elementsHolder.getElements().isEmpty()) {
            return DockerV2Errors.nameUnknown(dockerRepo);
        }

        boolean lastEntryAsInt = repo.getWorkContext().paginationLastEntryAsInt();

        DockerCatalogTagsSlicer.sliceCatalog(elementsHolder, maxEntries, lastEntry, lastEntryAsInt);
        log.trace("About to return {} tags for artifact: {}", elementsHolder.getElements().size(), dockerRepo);

        return DockerUtils.getTagsResponse(maxEntries, elementsHolder, dockerRepo, repo.getId(), repoPathRequest);
    }

    private static DockerPaginationElementsHolder getFilteredTagsByPermission(Repo<DockerWorkContext> repo, TagsResponse tagsResponse) {
        DockerPaginationElementsHolder elementsHolder = new DockerPaginationElementsHolder<>();
        for (String tag : tagsResponse.tags) {
            // Paths are built from the name stored in the tags data, not from the request's
            // dockerRepo. For name library/nginx and tag 1.25, the paths
            // library/nginx/1.25/manifest.json and library/nginx/1.25/list.manifest.json are
            // checked, and either being readable keeps the tag.
            String manifestPath = "%s/%s/%s".formatted(tagsResponse.name, tag, "manifest.json");
            String manifestListPath = "%s/%s/%s".formatted(tagsResponse.name, tag, "list.manifest.json");
            if (repo.canRead(manifestPath) || repo.canRead(manifestListPath)) {
                elementsHolder.addElement(tag);
            }
        }
        // Logs how many tags were removed. For example, 10 tags with 7 readable logs 3.
        log.trace("Number of tags filtered after read permission check: {}", (tagsResponse.tags.size() - elementsHolder.getElements().size()));
        return elementsHolder;
    }

}
