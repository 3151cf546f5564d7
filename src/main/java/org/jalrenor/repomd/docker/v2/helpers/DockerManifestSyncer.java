/*
 * Makes each blob a manifest refers to, its config and every non-foreign layer with a digest,
 * present under image/tag/<blob filename> in the repo. For each blob exactly one strategy runs:
 * skip when already present, write fixed empty-blob content, copy from the image's temp upload
 * path, or look the blob up through the work context and copy it from there. Each choice
 * increments a Micrometer counter tagged with the strategy. A copy failure is only raised as
 * DockerManifestSyncException when the blob is still absent at the target afterwards.
 */
package org.jalrenor.repomd.docker.v2.helpers;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.exception.DockerManifestSyncException;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.model.DockerBlobInfo;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.model.ManifestMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerManifestSyncer {

    private static final Logger log = LoggerFactory.getLogger(DockerManifestSyncer.class);
    /**
     * The public constructor uses Metrics.globalRegistry; the package-private one accepts any
     * registry, so counts can be read from a separate one.
     */
    private final MeterRegistry meterRegistry;

    public DockerManifestSyncer() {
        this(Metrics.globalRegistry);
    }

    DockerManifestSyncer(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    public void sync(Repo<DockerWorkContext> repo, ManifestMetadata manifestMetadata, String image, String tag) {
        log.debug("Started syncing docker manifest to {}", repo.toRepoPath(image + "/" + tag));
        createImageBlobsToTargetTag(repo, manifestMetadata, image, tag);
        log.debug("Finished syncing docker manifest to {}", repo.toRepoPath(image + "/" + tag));
    }

    private void createImageBlobsToTargetTag(Repo<DockerWorkContext> repo, ManifestMetadata manifestMetadata, String image, String tag) {
        // The config blob is optional; when present it is placed before the layers.
        if (manifestMetadata.getConfigBlobsInfo() != null) {
            copyImageBlobToTarget(repo, image, tag, manifestMetadata.getConfigBlobsInfo().getDigest());
        }
        for (DockerBlobInfo blobInfo : manifestMetadata.blobsInfo) {
            // Layers without a digest and foreign layers are skipped, so they never cause a copy
            // or a failure.
            if (blobInfo.digest != null && !blobInfo.isForeignLayer()) {
                copyImageBlobToTarget(repo, image, tag, blobInfo.digest);
            }
        }
    }

    public void copyImageBlobToTarget(Repo<DockerWorkContext> repo, String image, String tag, String digest) {
        DockerDigest blobDigest = new DockerDigest(digest);
        String blobFilename = blobDigest.filename();
        String tempBlobPath = DockerUtils.getTempUploadBlobPath(image, blobFilename);
        // The target sits beside the tag, e.g. image "lib/app" and tag "1.0" give "lib/app/1.0/"
        // followed by the blob filename.
        String finalBlobPath = image + "/" + tag + "/" + blobFilename;
        // Checking the target first makes a repeated sync for the same tag a no-op for blobs
        // already copied, counted as "skip".
        if (!repo.exists(finalBlobPath)) {
            log.debug("Copying blob {} to {}/{}", blobDigest.getHex(), repo.getId(), finalBlobPath);
            // The empty-blob check comes before the temp check, so an empty layer is always
            // written from the constant content and never copied.
            if (DockerSchemaUtils.isEmptyBlob(blobDigest)) {
                reportToMetric("empty");
                createEmptyBlobLayer(repo, image, blobFilename, finalBlobPath);
            } else {
                if (repo.exists(tempBlobPath)) {
                    reportToMetric("uploads");
                    copyFromTempUploadDir(repo, blobDigest, blobFilename, tempBlobPath, finalBlobPath);
                } else {
                    reportToMetric("globally");
                    copyBlobGlobally(repo, blobDigest, blobFilename, tempBlobPath, finalBlobPath);
                }
            }
        } else {
            log.debug("Blob {} already exists in {}/{}", blobDigest.getHex(), repo.getId(), finalBlobPath);
            reportToMetric("skip");
        }
    }

    private void createEmptyBlobLayer(Repo<DockerWorkContext> repo, String dockerRepo, String blobFilename, String finalBlobPath) {
        log.debug("Found empty layer {} in manifest for image {} - creating blob in path {}", blobFilename, dockerRepo, repo.toRepoPath(finalBlobPath));
        try (ByteArrayInputStream blobContent = new ByteArrayInputStream(DockerSchemaUtils.EMPTY_BLOB_CONTENT)) {
            repo.write(finalBlobPath, blobContent);
        } catch (IOException e) {
            throw new DockerManifestSyncException("Failed to create empty blob layer", e);
        }
    }

    /**
     * Any exception from the temp copy is logged and, if the target still does not exist, the
     * global search is tried; if the target exists after the failure, the failure is swallowed.
     */
    private void copyFromTempUploadDir(Repo<DockerWorkContext> repo, DockerDigest blobDigest, String blobFilename, String tempBlobPath, String finalBlobPath) {
        try {
            copyBlobFromTempDir(repo, tempBlobPath, finalBlobPath);
        } catch (Exception e) {
            log.debug("Could not copy blob {}", e.getMessage());
            log.trace("Could not copy blob", e);
            boolean exists = repo.exists(finalBlobPath);
            log.debug("Blob {} exist in {}", (exists ? "already" : "not"), finalBlobPath);
            if (!exists) {
                copyBlobGlobally(repo, blobDigest, blobFilename, tempBlobPath, finalBlobPath);
            }
        }
    }

    /**
     * Package-private and used both as the fallback from the temp copy and when no temp upload
     * exists. The target is prefixed with the repo id because the work context copies between full
     * paths, which copyBlob compares against the source's full path.
     */
    void copyBlobGlobally(Repo<DockerWorkContext> repo, DockerDigest blobDigest, String blobFilename, String tempBlobPath, String finalBlobPath) {
        log.debug("Blob file '{}' doesn't exist in temp upload dir, trying other tags", repo.toRepoPath(tempBlobPath));
        String targetPath = repo.getId() + "/" + finalBlobPath;
        if (copyBlobFromFirstReadableDockerRepo(repo, blobFilename, targetPath)) {
            log.debug("Blob {} copied to {}", blobDigest.filename(), targetPath);
        } else {
            // A false result means no blob was found, the source was the target itself, or the
            // copy failed; only a target that is still missing is treated as an error.
            boolean exists = repo.exists(finalBlobPath);
            log.debug("Blob {} exist in {}", (exists ? "already" : "not"), finalBlobPath);
            if (!exists) {
                throw new DockerManifestSyncException("Failed to copy blob " + blobDigest.getHex() + " to " + finalBlobPath);
            }
        }
    }

    protected boolean copyBlobFromFirstReadableDockerRepo(Repo<DockerWorkContext> repo, String blobFilename, String targetPath) {
        Artifact blob = repo.getWorkContext().findBlob(repo.getId(), blobFilename, DockerSearchBlobPolicy.EITHER);
        return copyBlob(repo, blobFilename, targetPath, blob);
    }

    /**
     * Returns false when no blob was found or when its full path equals the target, which avoids
     * copying a blob onto itself; otherwise returns the work context's copy result.
     */
    protected boolean copyBlob(Repo<DockerWorkContext> repo, String blobFilename, String targetPath, Artifact blob) {
        if (blob != null) {
            String sourcePath = DockerUtils.getFullPath(blob, repo.getWorkContext());
            if (!StringUtils.equals(sourcePath, targetPath)) {
                log.debug("Found {} in path {}, copying over to {}", blobFilename, sourcePath, targetPath);
                return repo.getWorkContext().copy(sourcePath, targetPath);
            }
        }
        return false;
    }

    private void copyBlobFromTempDir(Repo<DockerWorkContext> repo, String tempBlobPath, String finalBlobPath) {
        log.debug("Copying temp blob '{}' to '{}'", tempBlobPath, finalBlobPath);
        repo.copy(tempBlobPath, finalBlobPath);
    }

    /**
     * Micrometer returns the same counter for the same name and tag on repeated registration, so
     * each strategy ("empty", "uploads", "globally", "skip") accumulates into one counter per
     * registry.
     */
    private void reportToMetric(String sourceType) {
        Counter.builder("docker.manifest.syncer.handle")
                .description("Number of blobs handled by the docker manifest syncer by strategy type")
                .tag("type", sourceType)
                .register(meterRegistry)
                .increment();
    }
}
