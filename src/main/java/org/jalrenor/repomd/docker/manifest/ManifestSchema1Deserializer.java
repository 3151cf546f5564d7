/*
 * Reads the bytes of a schema 1 manifest into ManifestMetadata. The tag title comes from name and
 * tag, and the architecture comes from the top level. Each fsLayers entry becomes one
 * DockerBlobInfo, whose id, created time, size and command are parsed from the JSON string held in
 * the matching history entry. Every layer's size is added to the tag's total size, and read
 * failures are rethrown as UncheckedIOException.
 */
package org.jalrenor.repomd.docker.manifest;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.docker.v2.model.DockerBlobInfo;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.model.ManifestMetadata;

/**
 * Reads a schema 1 manifest: fsLayers[i].blobSum goes with history[i].v1Compatibility, newest
 * layer first.
 */
public class ManifestSchema1Deserializer {

    public static ManifestMetadata deserialize(byte[] manifestBytes, DockerDigest digest) {
        try {
            JsonNode manifest = JsonUtil.readTree(manifestBytes);
            ManifestMetadata metadata = new ManifestMetadata();
            metadata.tagInfo.title = manifest.path("name").asText() + ":" + manifest.path("tag").asText();
            metadata.tagInfo.digest = digest;
            metadata.setArchitecture(manifest.path("architecture").asText(null));
            JsonNode fsLayers = manifest.path("fsLayers");
            JsonNode history = manifest.path("history");
            for (int i = 0; i < fsLayers.size(); i++) {
                // When history is shorter than fsLayers, this lookup finds nothing and asText
                // falls back to "{}". That layer then parses as an empty object, so it gets size 0
                // and a null id and created time.
                JsonNode v1Compatibility = JsonUtil.readTree(
                        history.path(i).path("v1Compatibility").asText("{}").getBytes());
                long size = v1Compatibility.path("Size").asLong();
                DockerBlobInfo blobInfo = new DockerBlobInfo(v1Compatibility.path("id").asText(null),
                        fsLayers.get(i).path("blobSum").asText(null), size, v1Compatibility.path("created").asText(null));
                JsonNode cmd = v1Compatibility.path("container_config").path("Cmd");
                // Only the last element of container_config.Cmd is kept, so ["/bin/sh","-c","echo
                // hi"] gives "echo hi". An absent, non-array or empty Cmd leaves the command null.
                blobInfo.command = cmd.isArray() && !cmd.isEmpty() ? cmd.get(cmd.size() - 1).asText() : null;
                metadata.blobsInfo.add(blobInfo);
                metadata.tagInfo.totalSize += size;
            }
            return metadata;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
