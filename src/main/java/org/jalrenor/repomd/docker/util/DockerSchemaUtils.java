/*
 * Helpers for the v2 registry code. The empty gzipped layer is served from constants, so its
 * digest can be compared and its HEAD and GET answers built without touching storage. The other
 * helpers read stored manifests. They fetch a schema 2 manifest's config blob bytes, pick one
 * child image manifest from a manifest list and find its path, read raw manifest bytes, and work
 * out a manifest's type from a stored attribute or from its content.
 */
package org.jalrenor.repomd.docker.util;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.exception.DockerManifestSyncException;
import org.jalrenor.repomd.docker.exception.DockerNotFoundException;
import org.jalrenor.repomd.docker.manifest.ManifestListJson;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.handler.DockerSearchHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the schema 2 readers and converters: the empty layer, and the config, child
 * manifest and type of a stored manifest.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public abstract class DockerSchemaUtils {
    private static final Logger log = LoggerFactory.getLogger(DockerSchemaUtils.class);

    /**
     * The gzipped empty tar that schema 1 images use for layers without content.
     */
    public static final byte[] EMPTY_BLOB_CONTENT = {31, -117, 8, 0, 0, 9, 110, -120, 0, -1, 98, 24, 5, -93, 96, 20,
            -116, 88, 0, 8, 0, 0, -1, -1, 46, -81, -75, -17, 0, 4, 0, 0};
    /**
     * The digest sent as Docker-Content-Digest with EMPTY_BLOB_CONTENT; isEmptyBlob compares
     * against this value.
     */
    private static final DockerDigest EMPTY_BLOB_DIGEST =
            new DockerDigest("sha256:a3ed95caeb02ffe68cdd9fd84406680ae93d633cb16422d00e8a7c22955b46d4");

    public static DockerDigest emptyBlobDigest() {
        return EMPTY_BLOB_DIGEST;
    }

    public static boolean isEmptyBlob(DockerDigest digest) {
        return EMPTY_BLOB_DIGEST.equals(digest);
    }

    public static Response emptyBlobHeadResponse() {
        return emptyBlobResponse().build();
    }

    public static Response emptyBlobGetResponse() {
        return emptyBlobResponse().entity(EMPTY_BLOB_CONTENT).build();
    }

    /**
     * HEAD and GET share these headers, so a HEAD reports the same length and digest as the body
     * the GET sends.
     */
    private static Response.ResponseBuilder emptyBlobResponse() {
        return Response.ok()
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header("Docker-Content-Digest", EMPTY_BLOB_DIGEST)
                .header("Content-Length", EMPTY_BLOB_CONTENT.length)
                .header("Content-Type", "application/octet-stream");
    }

    /**
     * The bytes of the manifest's config blob, looked up under the tag, the image's uploads and
     * then the repository. A config that cannot be found fails the push as an invalid manifest.
     */
    public static byte[] fetchSchema2ManifestConfig(Repo<DockerWorkContext> repo, byte[] manifest, String dockerRepo,
                                                    String tag) {
        // Declared outside the try so the error messages below can name the digest; it is still
        // null if the manifest could not be parsed.
        String configDigest = null;
        try {
            configDigest = JsonUtil.readTree(manifest).path("config").path("digest").asText(null);
            // A manifest without a config digest skips the lookup and ends in the not-found
            // exception below.
            Artifact config = configDigest == null ? null :
                    DockerUtils.getManifestConfigBlob(repo, new DockerDigest(configDigest).filename(), dockerRepo, tag);
            InputStream stream = config == null ? null :
                    repo.getWorkContext().readGlobal(DockerUtils.getFullPath(config, repo.getWorkContext()));
            if (stream == null) {
                throw new DockerManifestSyncException("Manifest config blob not found: " + configDigest);
            }
            // Naming the existing stream in try-with-resources closes it after the copy, even when
            // the copy throws.
            try (stream) {
                return IOUtils.toByteArray(stream);
            }
        } catch (IOException e) {
            // Parse and read failures become a DockerManifestSyncException that carries the digest
            // and the cause.
            throw new DockerManifestSyncException("Unable to read manifest config blob " + configDigest, e);
        }
    }

    /**
     * The path of the list's image manifest for linux/amd64, else of its first image manifest.
     */
    public static String fetchSchema2Path(Repo<DockerWorkContext> repo, String dockerRepo, byte[] manifestList,
                                          boolean includeUploads) {
        List<ManifestListJson.ManifestJson> manifests;
        try {
            manifests = JsonUtil.readValue(manifestList, ManifestListJson.class).manifests;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The first entry whose platform has os linux and architecture amd64 is chosen. Otherwise
        // the first entry whose media type isNewManifest is taken. A null manifests array gives an
        // empty result and so the not-found exception.
        Optional<ManifestListJson.ManifestJson> chosen = manifests == null ? Optional.empty() : manifests.stream()
                .filter(entry -> entry.platform != null && "linux".equals(entry.platform.path("os").asText())
                        && "amd64".equals(entry.platform.path("architecture").asText()))
                .findFirst()
                .or(() -> manifests.stream().filter(entry -> entry.getManifestType().isNewManifest()).findFirst());
        // The chosen digest must also be found by searchManifestBySha256. If that search finds
        // nothing, the same DockerNotFoundException follows, and no other entry of the list is
        // tried.
        return chosen
                .flatMap(entry -> DockerSearchHelper.searchManifestBySha256(repo, dockerRepo,
                        new DockerDigest(entry.getDigest()), includeUploads))
                .map(Artifact::getPath)
                .orElseThrow(() -> new DockerNotFoundException("No image manifest of the list found in " + dockerRepo));
    }

    public static byte[] fetchSchema2Manifest(Repo<DockerWorkContext> repo, String path) {
        // The stream is closed after reading, and a read failure becomes UncheckedIOException.
        try (InputStream stream = repo.read(path)) {
            return IOUtils.toByteArray(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The stored docker.manifest.type, else the type read from the content, else Schema1Signed.
     */
    public static ManifestType getManifestType(String path, Repo<DockerWorkContext> repo) {
        // The stored attribute takes priority, so the content is read only when the attribute is
        // missing or blank.
        String typeAttribute = repo.getAttribute(path, DockerUtils.MANIFEST_TYPE_PROP);
        if (StringUtils.isNotBlank(typeAttribute)) {
            return ManifestType.from(typeAttribute);
        }
        ManifestType manifestType = extractManifestType(path, repo);
        // Schema1Signed is the fallback when the content is unreadable or matches no known type
        // exactly.
        return manifestType != null ? manifestType : ManifestType.Schema1Signed;
    }

    /**
     * The type the stored bytes name exactly; null when unknown or unreadable.
     */
    @Nullable
    public static ManifestType extractManifestType(String path, Repo<DockerWorkContext> repo) {
        try (InputStream stream = repo.read(path)) {
            return ManifestType.fromExactMatch(IOUtils.toByteArray(stream));
        } catch (Exception e) {
            log.debug("Unable to read the manifest type of '{}': {}", path, e.getMessage());
            return null;
        }
    }
}
