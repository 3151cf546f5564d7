/*
 * Jackson model of a schema version 1 Docker manifest, which DockerSchema2Converter fills and then
 * serializes to JSON.
 */
package org.jalrenor.repomd.docker.v2.convertion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The fixed property order gives the same JSON field layout both times the converter serializes
 * this object: once to compute the signatures and once more with them.
 */
@JsonPropertyOrder({"schemaVersion", "name", "tag", "architecture", "fsLayers", "history", "signatures"})
public class ManifestSchema1 {
    @JsonProperty("schemaVersion")
    public int schemaVersion = 1;

    @JsonProperty("name")
    public String name;

    @JsonProperty("tag")
    public String tag;

    @JsonProperty("architecture")
    public String architecture;

    @JsonProperty("fsLayers")
    public List<FSLayer> fsLayers = Lists.newArrayList();

    @JsonProperty("history")
    public List<V1Compatibility> history = Lists.newArrayList();

    // Stays null until signing; with NON_NULL inclusion, the first serialization leaves it out.
    @JsonProperty("signatures")
    public ArrayNode signatures;

    // The no-argument constructors here let Jackson create instances when reading JSON.
    public static class FSLayer {
        @JsonProperty("blobSum")
        public String blobSum;

        public FSLayer() {
        }

        public FSLayer(String blobSum) {
            this.blobSum = blobSum;
        }
    }

    // Holds the nested JSON as an escaped string, not as an object.
    public static class V1Compatibility {
        @JsonProperty("v1Compatibility")
        public String v1Compatibility;

        public V1Compatibility() {
        }

        public V1Compatibility(String v1Compatibility) {
            this.v1Compatibility = v1Compatibility;
        }
    }
}
