package org.jalrenor.repomd.docker.manifest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A Docker manifest list or an OCI image index, also used as the body of the referrers answer.
 * manifests stays null when the JSON has none; null fields are left out when written.
 */
@Getter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ManifestListJson {
    public int schemaVersion;
    public String mediaType;
    public String artifactType;
    public Map<String, String> subject;
    public List<ManifestJson> manifests;

    @JsonIgnore
    public ManifestType getManifestType() {
        return ManifestType.from(mediaType);
    }

    /**
     * One entry of the list: a descriptor of a child manifest.
     */
    @Getter
    @ToString
    @EqualsAndHashCode
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ManifestJson {
        public String mediaType;
        public long size;
        public String digest;
        public String artifactType;
        public Map<String, String> annotations;
        public JsonNode platform;

        @JsonIgnore
        public ManifestType getManifestType() {
            return ManifestType.from(mediaType);
        }
    }
}
