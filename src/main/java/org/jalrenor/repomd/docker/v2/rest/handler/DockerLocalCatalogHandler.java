/*
 * Builds the Docker V2 catalog response for a local repo from a stored catalog index file. catalog
 * checks repo-level read permission and loads the index through getCatalogInternal, which creates
 * the index first when the file is absent. It then reduces the manifest paths to distinct
 * repository names and paginates them with the slicer before building the response. A failure to
 * read the index surfaces as null from getCatalogInternal and as 500 from catalog. Per-path
 * permission filtering applies only when the work context enables it.
 */
package org.jalrenor.repomd.docker.v2.rest.handler;

import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.model.CatalogIndex;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.helpers.DockerCatalogTagsSlicer;
import org.jalrenor.repomd.docker.v2.helpers.DockerPaginationElementsHolder;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public final class DockerLocalCatalogHandler {
    private static final Logger log = LoggerFactory.getLogger(DockerLocalCatalogHandler.class);

    public static Response catalog(Repo<DockerWorkContext> repo, int maxEntries, String lastEntry,
                                   boolean repoPathRequest) {
        // Read permission on the empty path acts as the repo-level check, and failing it gives 403
        // before any index work.
        if (!repo.canRead("")) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        SortedSet<String> catalog = getCatalogInternal(repo);
        if (catalog == null) {
            return Response.serverError().status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        // Manifest paths of different tags in one repository collapse to one name here, so the
        // count logged below is of distinct repos, not of manifests.
        Set<String> dockerRepos = getDockerRepos(catalog);

        log.debug("Found {} artifacts in repo '{}'", dockerRepos.size(), repo.getId());

        DockerPaginationElementsHolder<String> elementsHolder = getDockerElementsHolder(repo, dockerRepos, maxEntries, lastEntry);
        return DockerUtils.getCatalogResponse(maxEntries, elementsHolder, repo.getId(), repoPathRequest);
    }

    /**
     * Reads the catalog index file
     * If the catalog can't be found we index the catalog first
     * Returns a sorted set of manifest paths, or null if the index can't be read
     */
    public static SortedSet<String> getCatalogInternal(Repo<DockerWorkContext> repo) {
        boolean filterCatalogByUserPermission = repo.getWorkContext().shouldFilterCatalogByUserPermission();
        String catalogFileRelativePath = repo.getWorkContext().getDockerCatalogFilePath();
        if (!repo.exists(catalogFileRelativePath)) {
            // In case we reach the docker catalog API and the catalog index file doesn't exist, we invoke the indexing here.
            log.debug("Indexed catalog not found, initiating index creation...");
            // Indexing happens inline on a catalog request for a repo without an index file. The
            // cache invalidation is ordered after the sync and before the index is opened.
            repo.getWorkContext().syncCatalogIndex(repo.getId());

            repo.getWorkContext().invalidateThreadLocalCache(repo.getId());
        }

        Optional<InputStream> catalogInputStreamOpt = repo.artifactStream(catalogFileRelativePath);
        // A missing stream becomes null. try-with-resources skips closing a null resource, and
        // getCatalogIndex turns null into an empty index, so the result is an empty set rather
        // than null.
        InputStream catalogInputStream = catalogInputStreamOpt.orElse(null);
        try (catalogInputStream) {
            CatalogIndex catalogIndex = getCatalogIndex(catalogInputStream);
            TreeSet<String> manifests = catalogIndex.getManifests();
            if (filterCatalogByUserPermission) {
                manifests = filterReposByReadPermission(repo, manifests);
            }
            return manifests;
        } catch (Exception e) {
            ExceptionLogUtils.debugOrError(log, "Failed to read catalog index: {}", e);
            return null;
        }
    }

    @Nonnull
    private static CatalogIndex getCatalogIndex(InputStream catalogIndexInputStream) {
        if (catalogIndexInputStream == null) {
            return new CatalogIndex();
        }
        return JsonUtils.getInstance().readValue(catalogIndexInputStream, CatalogIndex.class);
    }

    /**
     * filter out manifest paths that are not readable by the requester
     */
    private static TreeSet<String> filterReposByReadPermission(Repo<DockerWorkContext> repo, TreeSet<String> manifestPaths) {
        // Checks each manifest path individually and keeps the result a sorted TreeSet.
        return manifestPaths.stream()
                .filter(repo::canRead)
                .collect(Collectors.toCollection(Sets::newTreeSet));
    }

    /**
     * Transforms a catalog index into a list of Docker repos (docker/alpine)
     */
    private static Set<String> getDockerRepos(SortedSet<String> manifestPaths) {
        // Maps each path to its ancestor two levels up via PathUtils and drops blank ancestors.
        // The TreeSet deduplicates and sorts the names, so pagination sees an alphabetical order.
        return manifestPaths.stream()
                .map(manifestPath -> PathUtils.getAncesstor(manifestPath, 2))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(Sets::newTreeSet));
    }

    @Nonnull
    private static DockerPaginationElementsHolder<String> getDockerElementsHolder(Repo<DockerWorkContext> repo, Set<String> repos, int maxEntries, String lastEntry) {
        DockerPaginationElementsHolder<String> elementsHolder = new DockerPaginationElementsHolder<>();
        repos.forEach(elementsHolder::addElement);
        // The slicer changes the holder in place using maxEntries, lastEntry and this work-context
        // flag, which is why the same holder is returned afterwards.
        boolean lastEntryAsInt = repo.getWorkContext().paginationLastEntryAsInt();

        DockerCatalogTagsSlicer.sliceCatalog(elementsHolder, maxEntries, lastEntry, lastEntryAsInt);
        return elementsHolder;
    }
}
