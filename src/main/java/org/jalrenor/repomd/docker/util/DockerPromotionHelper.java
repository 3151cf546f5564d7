/*
 * Moves or copies one Docker tag or a whole Docker repository from one Repo to another, as a
 * DockerPromotion describes. Each tag is copied with its tag.json, its attributes and every layer
 * in its image's ancestry. Unless copy is set, the source tag file is then deleted and layers no
 * longer used in the source are pruned. A tag promotion rebuilds the target's index from its tags.
 * A repository promotion copies the index file itself and removes the source one on a move.
 */
package org.jalrenor.repomd.docker.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.exception.DockerAuthorizationException;
import org.jalrenor.repomd.docker.exception.DockerNotFoundException;
import org.jalrenor.repomd.docker.model.DockerPromotion;
import org.jalrenor.repomd.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerPromotionHelper extends DockerBaseHelper {

    private static final Logger log = LoggerFactory.getLogger(DockerPromotionHelper.class);
    private final Repo fromRepo;
    private final Repo toRepo;
    private final DockerPromotion promotion;

    public DockerPromotionHelper(Repo fromRepo, Repo toRepo, DockerPromotion promotion) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
        this.promotion = promotion;
    }

    public void promote() throws IOException {
        if (StringUtils.isNotBlank(promotion.tag)) {
            handleTag();
        } else {
            handleRepository();
        }
    }

    /**
     * Checks write permission on the target before any change. dockerRepository is split on "/"
     * into namespace and name for pruning; for example, "library/ubuntu" gives library and ubuntu.
     * A copy returns a blank id and skips pruning. The target index is rebuilt afterwards so it
     * covers the new tag's layers.
     */
    private void handleTag() throws IOException {
        String tagJsonPath = DockerUtils.tagJsonPath(promotion.dockerRepository, promotion.tag);
        if (!toRepo.canWrite(tagJsonPath)) {
            throw new DockerAuthorizationException("No permission to write into the target repository '" + toRepo.getId() + "'");
        }
        log.info("Promoting docker tag '{}' of repository '{}' from '{}' to '{}'",
                promotion.tag, promotion.dockerRepository, fromRepo.getId(), toRepo.getId());
        String tagId = promoteTag(tagJsonPath);
        if (StringUtils.isNotBlank(tagId)) {
            String[] dockerRepo = promotion.dockerRepository.split("/");
            pruneTagImages(fromRepo, dockerRepo[0], dockerRepo[1], tagJsonPath, tagId);
        }
        syncIndexImages(toRepo, promotion.dockerRepository);
    }

    /**
     * Promotes every tag of the repository and gathers the ids of the moved ones. It prunes their
     * layers from the source with no same-repository filter, then copies the index file. For a
     * copy the id list stays empty, so pruning finds no candidates and deletes nothing.
     */
    private void handleRepository() throws IOException {
        String repository = promotion.dockerRepository;
        String repositoryPath = DockerUtils.repositoryPath(repository);
        if (!toRepo.canWrite(repositoryPath)) {
            throw new DockerAuthorizationException("No permission to write into the target repository '" + toRepo.getId() + "'");
        }

        log.info("Promoting docker repository '{}' from '{}' to '{}'", repository, fromRepo.getId(), toRepo.getId());
        Iterable<Artifact> tagArtifacts = fromRepo.findArtifacts(repositoryPath, "tag.json");
        if (tagArtifacts != null) {
            List<String> tagIds = Lists.newArrayList();
            for (Artifact tagJsonArtifact : tagArtifacts) {
                String tagId = promoteTag(tagJsonArtifact.getPath());
                // A blank id means a copy, so nothing is pruned from the source repo.
                if (StringUtils.isNotBlank(tagId)) {
                    tagIds.add(tagId);
                }
            }
            pruneRepositoryImages(fromRepo, repositoryPath, tagIds);
        }
        promoteRepository(repository);
    }

    /**
     * Throws not-found when the source tag file is absent. The name and content attributes are set
     * on the target only when they are not null. The content attribute also serves as the image id
     * for copying layers, which happens before the source tag is removed. Returns "" for a copy,
     * otherwise the deleted tag's image id.
     */
    private String promoteTag(String tagJsonPath) throws IOException {
        if (!fromRepo.exists(tagJsonPath)) {
            throw new DockerNotFoundException("Unable to find tag file at '" + tagJsonPath + "'");
        }
        InputStream stream = fromRepo.read(tagJsonPath);
        Object tagName = fromRepo.getAttribute(tagJsonPath, "docker.tag.name");
        Object tagContent = fromRepo.getAttribute(tagJsonPath, "docker.tag.content");
        toRepo.write(tagJsonPath, stream);
        Map<String, String> dockerProperties = new HashMap<>();
        CollectionUtils.addNotNullPropertyToMap(dockerProperties, "docker.tag.name", tagName);
        CollectionUtils.addNotNullPropertyToMap(dockerProperties, "docker.tag.content", tagContent);
        toRepo.setAttributes(tagJsonPath, dockerProperties);
        copyLayers((String) tagContent);
        return promotion.copy ? "" : deleteRepositoryTagJson(fromRepo, tagJsonPath);
    }

    /**
     * Copies each layer listed in the image's ancestry file: json, checksum, ancestry and binary.
     * It then sets docker.imageId and docker.size on the layer's path in the target. When the
     * source has no ancestry file, nothing is copied and this is logged as already copied.
     */
    private void copyLayers(String imageId) throws IOException {
        String ancestryPath = DockerUtils.imageAncestryPath(imageId);
        if (!fromRepo.exists(ancestryPath)) {
            log.info("Layers ancestry for '{}' already copied", ancestryPath);
            return;
        }
        InputStream inputStream = fromRepo.read(ancestryPath);
        List<String> images = getObjectMapper().readValue(inputStream, new TypeReference<List<String>>() {
        });
        for (String image : images) {
            log.info("Copying layer id '{}' from '{}' to '{}'", image, fromRepo.getId(), toRepo.getId());
            String imageJsonPath = DockerUtils.imageJsonPath(image);
            InputStream stream = fromRepo.read(imageJsonPath);
            toRepo.write(imageJsonPath, stream);
            String imageChecksumPath = DockerUtils.imageChecksumPath(image);
            stream = fromRepo.read(imageChecksumPath);
            toRepo.write(imageChecksumPath, stream);
            String imageAncestryPath = DockerUtils.imageAncestryPath(image);
            stream = fromRepo.read(imageAncestryPath);
            toRepo.write(imageAncestryPath, stream);
            String imageBinaryPath = DockerUtils.imageBinaryPath(image);
            stream = fromRepo.read(imageBinaryPath);
            toRepo.write(imageBinaryPath, stream);
            String imagePath = DockerUtils.imagePath(image);
            // The size attribute is read from the layer's folder path, not from its files.
            Object size = fromRepo.getAttribute(imagePath, "docker.size");
            Map<String, String> imageProperties = new HashMap<>();
            CollectionUtils.addNotNullPropertyToMap(imageProperties, "docker.imageId", image);
            CollectionUtils.addNotNullPropertyToMap(imageProperties, "docker.size", size);
            toRepo.setAttributes(imagePath, imageProperties);
        }
    }

    /**
     * Copies the index file with its repoName and description attributes, and deletes the source
     * index on a move. It runs after all tags are promoted and pruned. The index it copies is the
     * source file as it stands, unchanged by that pruning.
     */
    private void promoteRepository(String repository) {
        String indexImagesPath = DockerUtils.repoIndexImagesPath(repository);
        InputStream stream = fromRepo.read(indexImagesPath);
        Object repoName = fromRepo.getAttribute(indexImagesPath, "docker.repoName");
        Object description = fromRepo.getAttribute(indexImagesPath, "docker.description");
        toRepo.write(indexImagesPath, stream);
        Map<String, String> promoteProperties = new HashMap<>();
        CollectionUtils.addNotNullPropertyToMap(promoteProperties, "docker.repoName", repoName);
        CollectionUtils.addNotNullPropertyToMap(promoteProperties, "docker.description", description);
        toRepo.setAttributes(indexImagesPath, promoteProperties);

        if (!promotion.copy) {
            fromRepo.delete(indexImagesPath);
        }
    }
}
