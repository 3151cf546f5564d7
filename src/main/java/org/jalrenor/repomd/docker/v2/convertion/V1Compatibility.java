/*
 * Jackson model written as the v1Compatibility string for each history entry except the final one,
 * which uses the whole config JSON instead.
 */
package org.jalrenor.repomd.docker.v2.convertion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

// this is the inner json inside 'v1Compatibility' in schema1 manifest
public class V1Compatibility {
    @JsonProperty("id")
    public String id;

    @JsonProperty("parent")
    public String parent;

    @JsonProperty("comment")
    public String comment;

    @JsonProperty("created")
    public String created;

    /**
     * True marks a layer that has no blob of its own.
     */
    @JsonProperty("throwaway")
    public boolean throwaway;

    @JsonProperty("container_config")
    public ContainerConfig containerConfig = new ContainerConfig();

    public static class ContainerConfig {
        /**
         * Holds the created_by text of the schema2 history entry.
         */
        @JsonProperty("Cmd")
        public List<String> cmd = Lists.newArrayList();
    }
}
