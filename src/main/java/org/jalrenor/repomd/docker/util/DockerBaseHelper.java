/*
 * Maintains Docker image layers and the per-repository image index files inside a Repo. A tag file
 * (tag.json) holds its top image id in the docker.tag.content attribute. That id leads to an
 * ancestry file of layer ids, which both the index rebuild and pruning read. Pruning takes
 * candidate layer ids and drops any still reached by other tags of the same repository or listed
 * in other repositories' _index_images.json files. It deletes the rest and can then remove them
 * from the repository's own index. Subclasses delete a tag file with deleteRepositoryTagJson
 * first, then prune with the id it returned.
 */
package org.jalrenor.repomd.docker.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerJsonStream;
import org.jalrenor.repomd.docker.model.Image;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerBaseHelper {

    private static final Logger log = LoggerFactory.getLogger(DockerBaseHelper.class);

    /**
     * Rebuilds the index images file from scratch. It gathers the ancestry layer ids of every
     * tag's image into one set and writes them as Image entries. It returns silently without write
     * permission. A read or parse failure before the write is only logged, and the old file stays
     * untouched.
     */
    public void syncIndexImages(Repo repo, String repository) {
        log.debug("Syncing docker repository images for '{}'", repository);
        String indexImagesPath = DockerUtils.repoIndexImagesPath(repository);
        if (!repo.canWrite(indexImagesPath)) {
            return;
        }
        try {
            Set<Image> repoImages = Sets.newHashSet();
            String repoPath = DockerUtils.repositoryPath(repository);
            Iterable<Artifact> tagArtifacts = repo.findArtifacts(repoPath, "tag.json");
            for (Artifact tagFile : tagArtifacts) {
                // The tag's content attribute is the image id whose ancestry file lists the layer
                // ids to index.
                String imageId = (String) repo.getAttribute(tagFile.getPath(), "docker.tag.content");
                String ancestryPath = DockerUtils.imageAncestryPath(imageId);
                InputStream inputStream = repo.read(ancestryPath);

                List<String> ancestryImages = getObjectMapper().readValue(inputStream, new TypeReference<List<String>>() {
                });
                for (String id : ancestryImages) {
                    Image image = new Image();
                    image.id = id;
                    repoImages.add(image);
                }
            }

            log.debug("Writing synced index images to '{}'", indexImagesPath);
            repo.write(indexImagesPath, new DockerJsonStream(repoImages));
            repo.setAttribute(indexImagesPath, "docker.repoName", repository);

        } catch (IOException e) {
            log.error("Unable to sync repository index images in path '{}'", indexImagesPath);
            // The error level logs only the path; the stack trace goes to debug.
            log.debug("Unable to sync repository index images in path '" + indexImagesPath + "'", e);
        }
    }

    /**
     * Delete the tag's layers that no other tag or repository uses
     * Prune the docker repo index images
     */
    protected void pruneTagImages(Repo repo, String namespace, String repository, String tagJsonPath, String tagId) throws IOException {
        String repositoryPath = PathUtils.getAncesstor(tagJsonPath, 2);
        // The candidates are the whole ancestry of the deleted tag's image. The ids actually
        // deleted are then taken out of this repository's index.
        List<Image> deletedImages = pruneUnusedImages(repo, getAncestryImages(repo, tagId), repositoryPath, tagId);
        removeDeletedLayersFromRepo(repo, namespace, repository, deletedImages);
    }

    /**
     * Returns false only when the index cannot be written; read, parse or write failures are
     * logged and still return true. Deleted entries are matched against the index through Image
     * equality. The file is rewritten only when something was removed.
     */
    protected boolean removeDeletedLayersFromRepo(Repo repo, String namespace, String repoName, List<Image> deletedImages) {
        log.debug("Removing deleted images from docker repository '{}'", namespace + "/" + repoName);
        // sync the _index_images file of the docker repo
        String repository = namespace + "/" + repoName;
        String indexImagesPath = DockerUtils.repoIndexImagesPath(repository);
        if (!repo.canWrite(indexImagesPath)) {
            log.warn("Do not have permissions to prune layers in " + indexImagesPath);
            return false;
        }
        try {
            InputStream stream = repo.read(indexImagesPath);
            List<Image> repoImages = getObjectMapper().readValue(stream, new TypeReference<List<Image>>() {
            });
            if (Iterables.removeAll(repoImages, deletedImages)) {
                log.debug("Writing synced index images to '{}'", indexImagesPath);
                repo.write(indexImagesPath, new DockerJsonStream(repoImages));
                repo.setAttribute(indexImagesPath, "docker.repoName", repository);
            } else {
                log.debug("Did not remove any orphan images from '{}'", repository);
            }

        } catch (IOException e) {
            log.error("Unable to sync repository index images in path '{}'", indexImagesPath);
            log.debug("Unable to sync repository index images in path '" + indexImagesPath + "'", e);
        }
        return true;
    }

    /**
     * Throws before any change when the path is not writable. The tag's image id is read before
     * the delete because pruning needs it after the file is gone.
     */
    protected String deleteRepositoryTagJson(Repo repo, String tagJsonPath) throws IOException {
        log.debug("Deleting tag json file '{}'", tagJsonPath);
        if (!canDelete(repo, tagJsonPath)) {
            throw new IOException("Unauthorized deleting tag");
        }
        String tagId = (String) repo.getAttribute(tagJsonPath, "docker.tag.content");
        repo.delete(tagJsonPath);
        return tagId;
    }

    /**
     * Used once all of a repository's tags are gone. The candidates are the union of every tag's
     * ancestry. A null tag id skips the same-repository tag filter, so only other repositories can
     * protect a layer.
     */
    protected void pruneRepositoryImages(Repo repo, String repositoryPath, List<String> tagIds) throws IOException {
        Set<String> deletionCandidates = Sets.newHashSet();
        for (String tagId : tagIds) {
            deletionCandidates.addAll(getAncestryImages(repo, tagId));
        }
        pruneUnusedImages(repo, deletionCandidates, repositoryPath, null);
    }

    /**
     * Filters the caller's set in place, then deletes every id left and returns them as Image
     * objects. Null or empty input returns an empty list without touching the repo. Example:
     * ancestry {A,B,C}, another tag here reaching {B,C}, and another repository's index listing A.
     * The tag filter leaves {A}, the repository filter leaves {}, so nothing is deleted.
     */
    protected List<Image> pruneUnusedImages(Repo repo, Set<String> images, String repositoryPath, String tagId) throws IOException {
        List<Image> deletedImages = Lists.newArrayList();
        if (images == null || images.isEmpty()) {
            log.info("Images list is empty, nothing to delete");
            return deletedImages;
        }
        log.debug("Filtering {} candidates for deletion: {}", images.size(), images);

        //Filter image candidates for deletion (only when a single tag is pruned)
        if (StringUtils.isNotBlank(tagId)) {
            filterUsedImagesByOtherTags(repo, images, repositoryPath, tagId);
        }
        //Filter image candidates for deletion
        filterUsedImagesByOtherRepos(repo, images, repositoryPath);

        //Delete resulting images
        for (String id : images) {
            deleteImageArtifacts(repo, id);
            Image deletedImage = new Image();
            deletedImage.id = id;
            deletedImages.add(deletedImage);
        }

        return deletedImages;
    }

    /**
     * Removes every layer reachable from the other tag files in this repository. The file at
     * repositoryPath/deletedTagId/tag.json is skipped by exact path match.
     */
    private void filterUsedImagesByOtherTags(Repo repo, Set<String> images, String repositoryPath, String deletedTagId) throws IOException {
        log.debug("Filtering used images by other tags");
        String deletedTagJsonPath = PathUtils.addTrailingSlash(repositoryPath) + deletedTagId + "/tag.json";
        Iterable<Artifact> artifacts = repo.findArtifacts(repositoryPath, "tag.json");
        for (Artifact artifact : artifacts) {
            if (StringUtils.equals(artifact.getPath(), deletedTagJsonPath)) {
                continue;
            }
            String tagId = (String) repo.getAttribute(artifact.getPath(), "docker.tag.content");
            images.removeAll(getAncestryImages(repo, tagId));
        }
        log.debug("There are {} candidates for deletion after tags filtering: {}", images.size(), images);
    }

    /**
     * Searches all _index_images.json files under repositories and removes any id they list. It
     * skips repositoryPath/_index_images.json so this repository's own index cannot protect its
     * layers.
     */
    private void filterUsedImagesByOtherRepos(Repo repo, Set<String> images, String repositoryPath) throws IOException {
        log.debug("Filtering used images by other repositories");
        String deletedRepoIndexPath = PathUtils.addTrailingSlash(repositoryPath) + "_index_images.json";
        Iterable<Artifact> artifacts = repo.findArtifacts("repositories", "_index_images.json");
        for (Artifact artifact : artifacts) {
            if (StringUtils.equals(artifact.getPath(), deletedRepoIndexPath)) {
                continue;
            }
            images.removeAll(getRepoImages(repo, artifact));
        }
        log.debug("There are {} candidates for deletion after repositories filtering: {}", images.size(), images);
    }

    /**
     * Reads one index file and returns only the layer ids of its entries.
     */
    private List<String> getRepoImages(Repo repo, Artifact artifact) throws IOException {
        InputStream inputStream = repo.read(artifact.getPath());
        List<Image> repoImages = getObjectMapper().readValue(inputStream, new TypeReference<List<Image>>() {
        });
        return repoImages.stream().map(input -> input.id).collect(Collectors.toList());
    }

    /**
     * Deletes the layer's binary, ancestry, json and checksum, then its folder path. A missing
     * path is skipped. A failed delete is only logged, so the caller still reports the id as
     * deleted.
     */
    private void deleteImageArtifacts(Repo repo, String imageId) throws IOException {
        log.info("Deleting orphan docker layer '{}' from '{}'", imageId, repo.getId());
        String[] imageArtifactPaths = new String[]{
                DockerUtils.imageBinaryPath(imageId),
                DockerUtils.imageAncestryPath(imageId),
                DockerUtils.imageJsonPath(imageId),
                DockerUtils.imageChecksumPath(imageId),
                DockerUtils.imagePath(imageId)
        };
        for (String path : imageArtifactPaths) {
            if (repo.exists(path) && !repo.delete(path)) {
                log.warn("Unable to delete artifact {}", path);
            }
        }
    }


    /**
     * Return the ancestry chain for a given image ID
     */
    protected Set<String> getAncestryImages(Repo repo, String imageId) throws IOException {
        String ancestryPath = DockerUtils.imageAncestryPath(imageId);
        if (!repo.exists(ancestryPath)) {
            return Collections.emptySet();
        }
        InputStream inputStream = repo.read(ancestryPath);
        Set<String> value = getObjectMapper().readValue(inputStream, new TypeReference<Set<String>>() {
        });
        if (value == null) {
            return Collections.emptySet();
        }
        return value;
    }

    /**
     * Builds a new mapper on each call, set to ignore unknown JSON properties so entries with
     * fields that Image lacks still parse.
     */
    protected ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /**
     * Delete permission is checked as write permission on the path.
     */
    public static boolean canDelete(Repo repo, String path) {
        return repo.canWrite(path);
    }
}
