package org.jalrenor.repomd.docker.v2.rest.handler;

import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.common.ExceptionLogUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;

/**
 * Answers blob existence checks and may also stage the found blob into the image's upload folder.
 */
@Slf4j
public class DockerBlobExistsHandler {

    /**
     * Checks if a Docker blob exists in the repository.
     * Optionally copies the blob to the uploads folder if the feature is enabled.
     *
     * @param dockerImage the Docker image name
     * @param digest      the Docker content digest
     * @param repo        the repository to check
     * @return response indicating blob existence
     */
    Response isBlobExists(String dockerImage, DockerDigest digest, Repo<DockerWorkContext> repo) {
        // The empty-blob digest is answered without looking up storage, so it succeeds even when
        // no such artifact is stored.
        if (DockerSchemaUtils.isEmptyBlob(digest)) {
            return DockerSchemaUtils.emptyBlobHeadResponse();
        }

        Artifact blob;
        // With the flag off, any readable blob with that file name in the repo counts. With it on,
        // only a blob found under the image counts.
        if (!repo.getWorkContext().dockerEnforceSearchForBlobUnderImage()) {
            // Look for a readable blob in the repo
            blob = DockerUtils.findReadableBlob(repo, dockerImage, digest.filename());
        } else {
            // Search for blob under docker image
            String blobPath = DockerSearchHelper.searchDockerImageBlob(repo, dockerImage, digest);
            blob = (blobPath != null) ? repo.artifact(blobPath) : null;
        }

        // Copy blob to uploads folder if needed
        copyToUploadsIfNeeded(dockerImage, digest, repo, blob);

        return buildResponse(digest, blob);
    }

    @SuppressWarnings("java:S125")
    private static void copyToUploadsIfNeeded(String dockerImage, DockerDigest digest, Repo<DockerWorkContext> destRepo, Artifact blob) {
        // Copy relevant blob to uploads
        if (blob == null || !destRepo.getWorkContext().dockerCopyBlobToUploadsEnabled()) {
            return;
        }
        String uploadsFolderPath = DockerUtils.getTempUploadBlobPath(dockerImage, digest.filename());
        // Build the full source and destination paths, joined with "/"
        String fromPath = String.join("/", blob.getRepoId(), blob.getPath());
        String toPath = String.join("/", destRepo.getId(), uploadsFolderPath);

        // Check if source and destination paths are the same to avoid overriding
        if (fromPath.equals(toPath)) {
            log.trace("Source and destination paths are the same, skipping copy: {}", fromPath);
            return;
        }

        // The finally block clears system mode on every path, including when exists or copy
        // throws.
        try {
            // Run as system
            destRepo.getWorkContext().setSystem();
            // Check if blob already exists in uploads folder
            if (!destRepo.exists(uploadsFolderPath)) {
                log.debug("Copying blob from '{}' to '{}'", fromPath, toPath);
                // Copy the blob to the uploads folder inside destRepo
                destRepo.getWorkContext().copy(fromPath, toPath);
            } else {
                log.debug("Blob '{}' already exists in '{}/{}'", blob.getPath(), destRepo.getId(), uploadsFolderPath);
            }
        } catch (Exception e) {
            String msg = String.format("Failed to copy blob %s to %s folder", fromPath, toPath);
            ExceptionLogUtils.debugOrWarn(log, msg, e);
        } finally {
            destRepo.getWorkContext().unsetSystem();
        }
    }

    private Response buildResponse(DockerDigest digest, Artifact blob) {
        return blob != null
                ? buildBlobExistsResponse(digest, blob)
                : buildBlobUnknownResponse(digest);
    }

    private Response buildBlobExistsResponse(DockerDigest digest, Artifact blob) {
        // Docker-Content-Digest echoes the requested digest. ETag reuses the stored SHA-1.
        return Response.ok().
                header("Docker-Distribution-Api-Version", "registry/2.0").
                header("Docker-Content-Digest", digest).
                header("Content-Length", blob.getLength()).
                header("X-Checksum-Md5", blob.getMd5()).
                header("X-Checksum-Sha1", blob.getSha1()).
                header("ETag", blob.getSha1()).
                header("X-Checksum-Sha256", blob.getSha256()).
                header("Content-Type", "application/octet-stream").
                build();
    }

    private Response buildBlobUnknownResponse(DockerDigest digest) {
        return DockerV2Errors.blobUnknown(digest.toString());
    }
}
