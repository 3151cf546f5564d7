/*
 * Provides a Lombok builder whose build() returns a ManifestMetadata instead of this class,
 * copying over the tag info, blob list and config blob.
 */
package org.jalrenor.repomd.docker.v2.model;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Builder;
import lombok.Singular;

@Builder
public class ManifestMetadataV2 {
    private final DockerTagInfo tagInfo;
    /**
     * Lets callers add one blob at a time through blobInfo(...) as well as set the whole list.
     */
    @Singular("blobInfo")
    private final List<DockerBlobInfo> blobsInfo;
    private final DockerBlobInfoV2 configBlobInfo;

    public static class ManifestMetadataV2Builder {
        public ManifestMetadata build() {
            ManifestMetadata metadata = new ManifestMetadata();
            // Overwrites the default DockerTagInfo, so a builder with no tag info leaves this
            // null.
            metadata.tagInfo = this.tagInfo;
            // The builder's list field stays null when no blob was added, so an empty list is put
            // in its place.
            metadata.blobsInfo = (this.blobsInfo != null) ? this.blobsInfo : Lists.newArrayListWithCapacity(0);
            metadata.setConfigBlobsInfo(this.configBlobInfo);
            return metadata;
        }
    }
}
