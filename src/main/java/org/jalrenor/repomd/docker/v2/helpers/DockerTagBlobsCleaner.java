/*
 * Deletes files in an image/tag folder that the tag's manifest no longer references, once they are
 * older than a set ignore period. removeUnreferencedBlobs reads the manifest at the given path.
 * For a manifest list it deletes child manifests the list does not name. Otherwise it parses the
 * manifest into metadata and deletes files that none of its layer or config digests name.
 * Candidates come from getReadableBlobsUnderTag, which skips manifest files, excluded extensions
 * and recently modified files. Instance state builds up across calls: a running count of
 * deletions, and a flag for whether the last scan held back any file as too new.
 */
package org.jalrenor.repomd.docker.v2.helpers;

import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Getter;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.manifest.DockerManifest;
import org.jalrenor.repomd.docker.manifest.ManifestDeserializer;
import org.jalrenor.repomd.docker.manifest.ManifestListJson;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.model.ManifestMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerTagBlobsCleaner {
    private static final Logger log = LoggerFactory.getLogger(DockerTagBlobsCleaner.class);
    /**
     * Hours a file must stay unmodified before it can be deleted; with 0 the cut-off is the
     * current time, so every candidate modified up to now qualifies.
     */
    private final long tagsOrphanLayersCleanupIgnorePeriodHours;
    /**
     * Set to false by a scan in which at least one candidate was newer than the ignore period;
     * every scan overwrites it, so it reflects only the latest call to getReadableBlobsUnderTag.
     */
    @Getter
    private boolean isNoIgnoredTagsLeft;
    /**
     * Running total over every call on this instance, including child manifests deleted from
     * manifest lists; it is never reset.
     */
    @Getter
    private int numOfDeletedUnreferencedBlobs;

    public DockerTagBlobsCleaner(long tagsOrphanLayersCleanupIgnorePeriodHours) {
        this.tagsOrphanLayersCleanupIgnorePeriodHours = tagsOrphanLayersCleanupIgnorePeriodHours;
        this.isNoIgnoredTagsLeft = true;
        this.numOfDeletedUnreferencedBlobs = 0;
    }

    /**
     * Removes unreferenced tag blobs and counts the removed ones.
     *
     * @param image        The Docker image to which the tag belongs.
     * @param tag          The Docker tag from which layers should be removed.
     * @param manifestPath The Docker manifest for the selected image and tag. Used to extract the blobs to retain.
     * @throws IOException Thrown if we are unable to parse the manifest file.
     */
    public void removeUnreferencedBlobs(Repo<DockerWorkContext> repo, String manifestPath, String image, String tag) throws IOException {
        Optional<InputStream> manifestStreamOptional = repo.artifactStream(manifestPath);
        // A missing manifest is not an error: nothing is deleted and no exception is thrown.
        if (manifestStreamOptional.isEmpty()) {
            log.debug("Manifest '{}' not found. Skipping orphan layers cleanup", manifestPath);
            return;
        }

        // try-with-resources closes the stream on both paths, including the early return taken for
        // manifest lists.
        try (InputStream manifestInputStream = manifestStreamOptional.get()) {
            ManifestType type = ManifestType.fromExactMatch((String) repo.getAttribute(manifestPath, "docker.manifest.type"));

            // Lists are recognised by file name, not by the type attribute; the type is still
            // passed on so the list can be parsed.
            if (manifestPath.endsWith("list.manifest.json")) {
                handleManifestList(repo, image, tag, manifestInputStream, type);
                return;
            }

            DockerManifest dockerManifest = DockerManifest.fromStream(manifestInputStream, type);
            ManifestMetadata manifestMetadata = ManifestDeserializer.deserialize(repo, image, tag, dockerManifest);
            removeUnreferencedBlobs(repo, manifestMetadata, image, tag);
        }
    }

    /**
     * Catches and logs every exception, so a bad list never stops the caller. The aged candidates
     * are computed before parsing, so an empty or fully recent folder returns without reading the
     * list. Child manifests named in the list are removed from the candidates, and each remaining
     * one is deleted. When toManifestListJsonObject returns null, no names are removed, so every
     * aged candidate is deleted.
     */
    void handleManifestList(Repo<DockerWorkContext> repo, String image, String tag, @Nonnull InputStream manifestStream,
                            ManifestType type) {
        try {
            // If we are a manifest list, we should check if the children manifests should be removed!
            Set<String> artifactsToDelete = getReadableBlobsUnderTag(repo, image + "/" + tag);
            if (artifactsToDelete.isEmpty()) {
                return;
            }
            DockerManifest dockerManifest = DockerManifest.fromStream(manifestStream, type);
            ManifestListJson manifestListJson = dockerManifest.toManifestListJsonObject();
            if (manifestListJson != null) {
                List<String> referencedManifests = manifestListJson.manifests.stream()
                        .map(manifestJson -> DockerUtils.getManifestSha2FilenameFromDigest(manifestJson.getDigest()))
                        .toList();
                // Names are matched as filenames built from each child's digest, the same form the
                // files are stored under in the tag folder.
                referencedManifests.forEach(artifactsToDelete::remove);
            }
            artifactsToDelete.forEach(manifestToDelete -> removeUnreferencedArtifact(repo, image + "/" + tag + "/" + manifestToDelete));
        } catch (Exception e) {
            log.warn("Unable to remove unreferenced blob from {} because of the following: {}", image + "/" + tag, e.getMessage());
            log.debug("Unable to remove unreferenced blob because of the following: ", e);
        }
    }

    /**
     * The log at the end reports only this call's deletions, not the running total in
     * numOfDeletedUnreferencedBlobs.
     */
    void removeUnreferencedBlobs(Repo<DockerWorkContext> repo, ManifestMetadata manifest, String image, String tag) {
        String imageTag = image + "/" + tag;

        log.debug("Started unreferenced blobs cleanup from '{}'", repo.toRepoPath(imageTag));
        Set<String> unreferencedBlobs = getUnreferencedBlobs(repo, manifest, imageTag);
        for (String unreferenced : unreferencedBlobs) {
            removeUnreferencedArtifact(repo, imageTag + "/" + unreferenced);
        }
        log.debug("Finished unreferenced blobs cleanup from '{}' ({} blobs deleted)", repo.toRepoPath(imageTag), unreferencedBlobs.size());
    }

    @Nonnull
    private Set<String> getUnreferencedBlobs(Repo<DockerWorkContext> repo, ManifestMetadata manifest, String imageTag) {
        Set<String> referencedBlobs = toReferencedBlobNames(manifest);
        Set<String> readableBlobs = getReadableBlobsUnderTag(repo, imageTag);
        Set<String> unreferencedBlobs = filterReferencedBlobs(referencedBlobs, readableBlobs);
        log.debug("Found {} unreferenced blobs at '{}'", unreferencedBlobs.size(), repo.toRepoPath(imageTag));
        return unreferencedBlobs;
    }

    private void removeUnreferencedArtifact(Repo<DockerWorkContext> repo, String path) {
        log.debug("Removing unreferenced blob '{}'", repo.toRepoPath(path));
        repo.delete(path);
        numOfDeletedUnreferencedBlobs++;
    }

    /**
     * Set difference on a copy, so readableBlobs is left unchanged; e.g. readable {a, b, c} minus
     * referenced {b, x} gives {a, c}.
     */
    private Set<String> filterReferencedBlobs(Set<String> referencedBlobs, Set<String> readableBlobs) {
        Set<String> unreferenced = Sets.newHashSet(readableBlobs);
        unreferenced.removeAll(referencedBlobs);
        return unreferenced;
    }

    @Nonnull
    private Set<String> toReferencedBlobNames(ManifestMetadata manifest) {
        // Layers with a null digest are skipped; the others are turned into the filenames the
        // blobs are stored under, so they compare directly with child file names.
        Set<String> referenced = manifest.blobsInfo.stream()
                .filter(b -> b.digest != null)
                .map(b -> new DockerDigest(b.digest).filename())
                .collect(Collectors.toSet());
        // The config blob counts as referenced too, so it survives cleanup along with the layers.
        if (manifest.getConfigBlobsInfo() != null) {
            referenced.add(manifest.getConfigBlobsInfo().getDockerDigest().filename());
        }
        return referenced;
    }

    @Nonnull
    private Set<String> getReadableBlobsUnderTag(Repo<DockerWorkContext> repo, String repoTag) {
        // Cut-off in epoch milliseconds; e.g. an ignore period of 24 hours makes it now minus
        // 86,400,000 ms.
        long expiryTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(tagsOrphanLayersCleanupIgnorePeriodHours);
        // An empty exclude list disables extension filtering altogether.
        List<String> excludedFileExtensions = repo.getWorkContext().getDockerOrphanLayersCleanupExcludeExtensionList();
        // Only direct child files are considered; manifest.json and list.manifest.json are never
        // candidates, whatever their age.
        Set<Artifact> allBlobs = repo.
                readableChildrenFilesOnly(repoTag).stream().filter(c -> !"manifest.json".equals(c.getName()) && !"list.manifest.json".equals(c.getName())).
                filter(artifact -> excludedFileExtensions.isEmpty() || !excludedFileExtensions.contains(getExtensionFromPath(artifact.getName()))).
                collect(Collectors.toSet());

        Set<String> blobsPassIgnorePeriod = allBlobs.stream()
                .filter(artifact -> artifact.getLastModified() <= expiryTime).
                map(Artifact::getName).collect(Collectors.toSet());

        // True only when no candidate was held back by age; excluded extensions do not affect it,
        // because they are filtered out before counting.
        isNoIgnoredTagsLeft = allBlobs.size() == blobsPassIgnorePeriod.size();

        return blobsPassIgnorePeriod;
    }

    /**
     * When PathUtils finds no extension, the whole name is compared against the exclude list
     * instead.
     */
    private String getExtensionFromPath(String path) {
        String extension = PathUtils.getExtension(path);
        if (extension == null) {
            extension = path;
        }
        return extension;
    }

}
