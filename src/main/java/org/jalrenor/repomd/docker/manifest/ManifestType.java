/*
 * Maps Docker and OCI manifest media-type strings to manifest kinds and works out the kind from a
 * header media type, a content-type string or the raw manifest JSON. The `from` methods fall back
 * to Schema1Signed when nothing matches, while the `fromExactMatch` methods return null instead.
 * Byte detection checks `schemaVersion` first, then the top-level `mediaType`, then the `config`
 * or `manifests` shape.
 */
package org.jalrenor.repomd.docker.manifest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.util.PathUtils;

/**
 * This enum represent a docker manifest file type
 */
public enum ManifestType {

    Schema1("application/vnd.docker.distribution.manifest.v1+json"),
    Schema1Signed("application/vnd.docker.distribution.manifest.v1+prettyjws"),
    Schema2("application/vnd.docker.distribution.manifest.v2+json"),
    Schema2List("application/vnd.docker.distribution.manifest.list.v2+json"),
    Oci("application/vnd.oci.image.manifest.v1+json"),
    OciIndex("application/vnd.oci.image.index.v1+json");

    public static final String OCI_CONFIG_MEDIA_TYPE = "application/vnd.oci.image.config.v1+json";
    public static final String DOCKER_CONFIG_MEDIA_TYPE = "application/vnd.docker.container.image.v1+json";
    private final String mediaType;

    ManifestType(String mediaType) {
        this.mediaType = mediaType;
    }

    public static ManifestType from(MediaType mediaType) {
        String contentType = StringUtils.EMPTY;
        if (mediaType != null) {
            // Only type and subtype are combined, so parameters such as a charset never take part
            // in matching; a null header leaves an empty string that matches no constant.
            contentType = PathUtils.addTrailingSlash(mediaType.getType()) + mediaType.getSubtype();
        }

        return from(contentType);
    }

    /**
     * Get the enum item from the given value, if no exactly matched type found then return Schema1Signed.
     */
    @Nonnull
    public static ManifestType from(@Nullable String contentType) {
        ManifestType manifestType = fromExactMatch(contentType);
        return manifestType != null ? manifestType : Schema1Signed;
    }

    /**
     * Get the enum item from the given value, if no exactly matched type found then return null.
     */
    @Nullable
    public static ManifestType fromExactMatch(@Nullable String contentType) {
        for (ManifestType manifestType : values()) {
            // The comparison is exact and case-sensitive, and a null contentType never equals a
            // constant, so null input yields null here and Schema1Signed from `from`.
            if (manifestType.mediaType.equals(contentType)) {
                return manifestType;
            }
        }
        return null;
    }

    /**
     * Get the enum item from the given value, if no exactly matched type found then return Schema1Signed.
     */
    @Nonnull
    public static ManifestType from(byte[] manifestBytes) throws IOException {
        return Objects.requireNonNullElse(fromExactMatch(manifestBytes), Schema1Signed);
    }

    /**
     * Get the enum item from the given value, if no exactly matched type found then return null.
     */
    @Nullable
    public static ManifestType fromExactMatch(byte[] manifestBytes) throws IOException {
        // Read the manifest to find out the type
        JsonNode manifest = JsonUtil.readTree(manifestBytes);

        // Infer the manifest type from the manifest
        JsonNode schemaVersionNode = manifest.get("schemaVersion");
        if (schemaVersionNode != null) {
            // `intValue` gives 0 for a non-numeric node, so only a numeric 1 takes the schema 1
            // branch; version 2, or any other value, falls through to the checks below.
            int schemaVersion = schemaVersionNode.intValue();
            switch (schemaVersion) {
                case 1:
                    JsonNode signatures = manifest.get("signatures");
                    // Schema 1 kinds are told apart only by whether a `signatures` field exists,
                    // whatever its content.
                    if (signatures == null) {
                        return Schema1;
                    } else {
                        return Schema1Signed;
                    }
            }
        }

        return getManifestTypeSchema2(manifest);
    }

    @Nullable
    private static ManifestType getManifestTypeSchema2(JsonNode manifest) {
        JsonNode mediaType = manifest.get("mediaType");
        if (mediaType != null) {
            // This goes through the falling-back `from`, so an unknown or non-text top-level
            // mediaType gives Schema1Signed rather than null.
            return from(mediaType.textValue());
        }
        JsonNode config = manifest.get("config");
        if (config != null) {
            if (config.has("mediaType")) {
                String configMediaType = config.get("mediaType").asText();
                // A `config` whose media type is not the OCI config type, including the Docker
                // config type, ends in null.
                if (StringUtils.equals(configMediaType, OCI_CONFIG_MEDIA_TYPE)) {
                    return Oci;
                }
            }
        } else {
            JsonNode manifests = manifest.get("manifests");
            if (manifests instanceof ArrayNode && manifests.size() > 0) {
                JsonNode manifestNode = manifests.get(0);
                if (manifestNode.has("mediaType")) {
                    String innerManifestMediaType = manifestNode.get("mediaType").asText();
                    // `Oci.toString()` is its media type string. For example, an index whose first
                    // entry is an OCI image manifest gives OciIndex, while a list of Docker v2
                    // manifests without a top-level mediaType gives null.
                    if (StringUtils.equals(innerManifestMediaType, Oci.toString())) {
                        return OciIndex;
                    }
                }
            }
        }
        return null;
    }

    public boolean isSchema1() {
        return equals(Schema1) || equals(Schema1Signed);
    }

    public boolean isNewManifest() {
        // True only for the single-image v2 and OCI kinds, not for lists or schema 1.
        return equals(Schema2) || equals(Oci);
    }

    public boolean isList() {
        return equals(Schema2List) || equals(OciIndex);
    }

    public boolean isOci() {
        return equals(Oci) || equals(OciIndex);
    }

    @Override
    public String toString() {
        // Returns the media type rather than the constant name, which the comparison in
        // getManifestTypeSchema2 depends on.
        return mediaType;
    }

}
