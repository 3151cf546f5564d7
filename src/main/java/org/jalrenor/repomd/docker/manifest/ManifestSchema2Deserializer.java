/*
 * Builds ManifestMetadata for a schema 2 or OCI manifest from two inputs: the manifest bytes and
 * the config blob bytes the caller has already fetched. The image config supplies the labels,
 * ports, volumes, architecture, os and per-layer created and command values. The manifest supplies
 * the layers with their sizes, media types and urls, plus the config descriptor, subject and
 * artifactType. Layer sizes are summed into the tag's total size. The rule for which layer media
 * types count as foreign is kept here and reused by DockerBlobInfo.
 */
package org.jalrenor.repomd.docker.manifest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.docker.v2.model.DockerBlobInfo;
import org.jalrenor.repomd.docker.v2.model.DockerBlobInfoV2;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.model.ManifestMetadata;

/**
 * Reads a Docker schema 2 or OCI image manifest together with its config blob.
 */
public class ManifestSchema2Deserializer {

    /**
     * Exact media type strings: isForeignLayerMediaType matches only these, with no prefix
     * matching and no case folding.
     */
    private static final Set<String> FOREIGN_LAYER_MEDIA_TYPES = Set.of(
            "application/vnd.docker.image.rootfs.foreign.diff.tar.gzip",
            "application/vnd.oci.image.layer.nondistributable.v1.tar",
            "application/vnd.oci.image.layer.nondistributable.v1.tar+gzip",
            "application/vnd.oci.image.layer.nondistributable.v1.tar+zstd");

    /**
     * Layers come out in manifest order. created and command are taken from the config's history
     * entries that are not empty layers, the n-th such entry going with the n-th layer. A config
     * that is not an image config (an artifact's) is only kept as a blob.
     */
    public static ManifestMetadata deserialize(byte[] manifestBytes, byte[] configBytes, String dockerRepo, String tag,
                                               DockerDigest digest) {
        try {
            JsonNode manifest = JsonUtil.readTree(manifestBytes);
            JsonNode configDescriptor = manifest.path("config");
            String configMediaType = configDescriptor.path("mediaType").asText(null);
            boolean imageConfig = ManifestType.OCI_CONFIG_MEDIA_TYPE.equals(configMediaType) ||
                    ManifestType.DOCKER_CONFIG_MEDIA_TYPE.equals(configMediaType);
            // The bytes are parsed only when the config media type is one of the two image config
            // types. Any other type, or null configBytes, gives a MissingNode, so every config
            // lookup below yields empty or null values instead of failing.
            JsonNode config = imageConfig && configBytes != null ? JsonUtil.readTree(configBytes) : MissingNode.getInstance();

            ManifestMetadata metadata = new ManifestMetadata();
            metadata.tagInfo.title = dockerRepo + ":" + tag;
            metadata.tagInfo.digest = digest;
            // The image settings sit under the config's nested config object. On a MissingNode,
            // readImageConfig finds nothing to add.
            readImageConfig(config.path("config"), metadata);

            // History entries marked as empty layers are dropped, so the rest line up with the
            // layers by position. For example, history [A, B(empty_layer), C] with two layers
            // pairs layer 0 with A and layer 1 with C.
            Iterator<JsonNode> history = Lists.newArrayList(config.path("history")).stream()
                    .filter(entry -> !entry.path("empty_layer").asBoolean(false)).iterator();
            for (JsonNode layer : manifest.path("layers")) {
                // Once history runs out, the remaining layers get a null created time and a null
                // command.
                JsonNode layerHistory = history.hasNext() ? history.next() : null;
                long size = layer.path("size").asLong();
                DockerBlobInfo blobInfo = new DockerBlobInfo(null, layer.path("digest").asText(null), size,
                        layerHistory != null ? layerHistory.path("created").asText(null) : null);
                blobInfo.command = layerHistory != null ? layerHistory.path("created_by").asText(null) : null;
                blobInfo.mediaType = layer.path("mediaType").asText(null);
                // urls stays null when the layer has no urls field, and a present but empty array
                // gives an empty list.
                if (layer.has("urls")) {
                    blobInfo.urls = Lists.newArrayList();
                    layer.get("urls").forEach(url -> blobInfo.urls.add(url.asText()));
                }
                metadata.blobsInfo.add(blobInfo);
                metadata.tagInfo.totalSize += size;
            }

            // The config blob is recorded whenever the descriptor has a digest, even for a
            // non-image config. In that case created is null, because config is then a
            // MissingNode.
            if (configDescriptor.has("digest")) {
                metadata.setConfigBlobsInfo(DockerBlobInfoV2.builder()
                        .digest(configDescriptor.get("digest").asText())
                        .size(configDescriptor.path("size").asLong())
                        .mediaType(configMediaType)
                        .created(config.path("created").asText(null))
                        .buildV2());
            }
            // Only the digest of the subject descriptor is kept. A missing subject or artifactType
            // gives null.
            metadata.setSubject(manifest.path("subject").path("digest").asText(null));
            metadata.setArtifactType(manifest.path("artifactType").asText(null));
            metadata.setArchitecture(config.path("architecture").asText(null));
            metadata.setOs(config.path("os").asText(null));
            return metadata;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Label values are stored as text. Ports and volumes keep only the object keys, so
     * {"80/tcp":{}} adds "80/tcp".
     */
    private static void readImageConfig(JsonNode imageConfig, ManifestMetadata metadata) {
        for (Map.Entry<String, JsonNode> label : imageConfig.path("Labels").properties()) {
            metadata.tagInfo.labels.put(label.getKey(), label.getValue().asText());
        }
        imageConfig.path("ExposedPorts").fieldNames().forEachRemaining(metadata.tagInfo.ports::add);
        imageConfig.path("Volumes").fieldNames().forEachRemaining(metadata.tagInfo.volumes::add);
    }

    /**
     * A Docker foreign layer or an OCI non-distributable layer.
     */
    public static boolean isForeignLayer(JsonNode layer) {
        return isForeignLayerMediaType(layer.path("mediaType").asText(null));
    }

    public static boolean isForeignLayerMediaType(String mediaType) {
        // A null or blank media type is never foreign.
        return StringUtils.isNotBlank(mediaType) && FOREIGN_LAYER_MEDIA_TYPES.contains(mediaType);
    }
}
