/*
 * Jackson model of the parts of an image config JSON that the converter reads: architecture,
 * rootfs layer digests and build history.
 */
package org.jalrenor.repomd.docker.v2.convertion;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

import org.jalrenor.repomd.docker.v2.model.DockerDigest;

public class ManifestSchema2 {
    @JsonProperty("architecture")
    public String architecture;

    @JsonProperty("rootfs")
    public RootFS rootFS = new RootFS();

    /**
     * The converter needs at least one entry here, and no more non-empty entries than there are
     * diffs.
     */
    @JsonProperty("history")
    public List<History> history = Lists.newArrayList();

    public static class RootFS {
        @JsonProperty("type")
        public String type;

        /**
         * Its size must equal the number of blobs passed to the converter.
         */
        @JsonProperty("diff_ids")
        public List<DockerDigest> diffs = Lists.newArrayList();
    }


    public static class History {
        @JsonProperty("created")
        public String created;

        @JsonProperty("author")
        public String author;

        @JsonProperty("created_by")
        public String createdBy;

        @JsonProperty("comment")
        public String comment;

        /**
         * This is a primitive, so a missing key reads as false and the entry needs a blob.
         */
        @JsonProperty("empty_layer")
        public boolean emptyLayer;
    }
}
