/*
 * Converts a Docker schema 2 manifest, or a manifest list resolved to one schema 2 manifest, into
 * a signed schema 1 manifest returned as a JAX-RS response. The public methods chain:
 * convertSchema2ListToSchema1 reads the manifest at the path picked from the list,
 * convertSchema2To1 fetches its config blob and parses it, and convertSchema2ToSchema1 gathers
 * layer digests, converts and signs with the work context's key pair, digests the result and sets
 * the registry headers. The repo given at construction serves every read, artifact lookup and the
 * key pair. A manifest with a foreign layer yields a manifest-invalid error response instead of a
 * manifest.
 */
package org.jalrenor.repomd.docker.v2.convertion.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.manifest.ManifestSchema2Deserializer;
import org.jalrenor.repomd.docker.manifest.ManifestType;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.docker.v2.convertion.DockerSchema2Converter;
import org.jalrenor.repomd.docker.v2.helpers.DockerManifestDigester;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerSchemaProvider {
    private static final Logger log = LoggerFactory.getLogger(DockerSchemaProvider.class);
    protected Repo<DockerWorkContext> repo;

    public DockerSchemaProvider(Repo<DockerWorkContext> repo) {
        this.repo = repo;
    }

    /**
     * Delegates to DockerUtils.findReadableBlob using this provider's repo, so the search is not
     * limited to one tag.
     */
    public Artifact fetchConfigGlobally(String dockerRepo, String blobFileName) {
        return DockerUtils.findReadableBlob(repo, dockerRepo,blobFileName);
    }

    public Response convertSchema2ListToSchema1(String dockerRepo, String tag, byte[] manifestListBytes) throws IOException {
        // The resolved path is passed on with the bytes so that the Last-Modified header comes
        // from that manifest; try-with-resources closes the stream after the whole manifest is
        // buffered.
        String schema2Path = DockerSchemaUtils.fetchSchema2Path(repo, dockerRepo, manifestListBytes, false);
        try (InputStream stream = repo.read(schema2Path)) {
            byte[] manifestBytes = IOUtils.toByteArray(stream);
            return convertSchema2To1(dockerRepo, tag, manifestBytes, schema2Path);
        }
    }

    public Response convertSchema2To1(String dockerRepo, String tag, byte[] manifestBytes, String manifestPath) throws IOException {
        // The config blob is needed by the converter; any IOException from fetching or parsing
        // propagates to the caller.
        byte[] configBytes = DockerSchemaUtils.fetchSchema2ManifestConfig(repo, manifestBytes, dockerRepo, tag);
        JsonNode manifest = JsonUtil.readTree(manifestBytes);
        return convertSchema2ToSchema1(dockerRepo, tag, configBytes, manifest, manifestPath);
    }

    public Response convertSchema2ToSchema1(String dockerRepo, String tag, byte[] configBytes, JsonNode manifest, String manifestPath) throws IOException {
        List<DockerDigest> blobs = getSchema2Blobs(manifest, dockerRepo, tag);
        // Null, not an empty list, marks a foreign layer; a manifest with zero layers gives an
        // empty list and still converts.
        if (blobs == null){
            return DockerV2Errors.manifestInvalid("Foreign layers are not supported by schema version 1");
        }
        byte[] schema1 = DockerSchema2Converter.convert(dockerRepo, tag, configBytes, blobs, repo.getWorkContext().getKeyPair());
        // The digest is computed over the exact bytes placed in the body, so Docker-Content-Digest
        // matches what the client receives.
        DockerDigest digest = DockerManifestDigester.calc(schema1);
        Long lastModified = getLastModified(manifestPath);
        ResponseBuilder responseBuilder = Response.ok(schema1)
                .header("Docker-Distribution-Api-Version", "registry/2.0")
                .header("Docker-Content-Digest", digest)
                .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(schema1.length))
                .header(HttpHeaders.CONTENT_TYPE, ManifestType.Schema1Signed);
        // Last-Modified is only sent when a nonblank path was given and the artifact was found.
        if (lastModified != null) {
            responseBuilder.header(HttpHeaders.LAST_MODIFIED, new Date(lastModified));
        }
        return responseBuilder.build();
    }

    /**
     * Returns null for a blank path (debug log) or a missing artifact (warn log); otherwise the
     * artifact's own last-modified value as-is.
     */
    @Nullable
    private Long getLastModified(String manifestPath) {
        if (StringUtils.isBlank(manifestPath)) {
            log.debug("Manifest path is null or empty, omitting Last-Modified header");
            return null;
        }
        Artifact manifestArtifact = repo.artifact(manifestPath);
        if (manifestArtifact == null) {
            log.warn("Could not find manifest artifact for path '{}', omitting Last-Modified header", manifestPath);
            return null;
        }
        return manifestArtifact.getLastModified();
    }

    /**
     * Expects a "layers" array and reads it in manifest order. The first foreign layer aborts with
     * null and drops the digests gathered so far, e.g. with three layers where the second is
     * foreign, one digest is added and then null is returned.
     */
    private List<DockerDigest> getSchema2Blobs(JsonNode manifest, String dockerRepo, String tag) {
        List<DockerDigest> schema2Blobs = Lists.newArrayList();
        JsonNode layers = manifest.get("layers");
        for (int i = 0; i < layers.size(); i++) {
            if (ManifestSchema2Deserializer.isForeignLayer(layers.get(i))){
                log.warn("Cannot convert manifest with schema version 2 to schema version 1 - docker repository '{}:{}' contains a foreign layer which is not supported in schema version 1", dockerRepo, tag);
                return null;
            }
            // Each layer's "digest" text becomes a DockerDigest, keeping layer order for the
            // converter.
            schema2Blobs.add(new DockerDigest(layers.get(i).get("digest").asText()));
        }
        return schema2Blobs;
    }
}
