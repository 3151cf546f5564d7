/*
 * Mutable PackageMetadata for one manifest, holding tag info, a list of layer blobs and an
 * optional config blob. It also holds an artifact type, subject, architecture and OS. Tag info and
 * the blob list start non-null, while the nullable fields stay null until set.
 */
package org.jalrenor.repomd.docker.v2.model;

import com.google.common.collect.Lists;

import jakarta.annotation.Nullable;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.repomd.PackageMetadata;

public class ManifestMetadata implements PackageMetadata {
    public DockerTagInfo tagInfo = new DockerTagInfo();
    public List<DockerBlobInfo> blobsInfo = Lists.newArrayList();

    private DockerBlobInfoV2 configBlobsInfo;

    /**
     * Null until set, for example when ManifestMetadataV2's builder had no config blob.
     */
    @Nullable
    public DockerBlobInfoV2 getConfigBlobsInfo() {
        return configBlobsInfo;
    }

    public void setConfigBlobsInfo(DockerBlobInfoV2 configBlobsInfo) {
        this.configBlobsInfo = configBlobsInfo;
    }

    @Nullable
    @Getter
    @Setter
    private String artifactType;

    @Nullable
    @Getter
    @Setter
    private String subject;

    @Nullable
    @Getter
    @Setter
    private String architecture;

    @Nullable
    @Getter
    @Setter
    private String os;
}
