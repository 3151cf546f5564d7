package org.jalrenor.repomd.docker.v2.model;

import java.util.List;

import org.jalrenor.repomd.docker.manifest.ManifestSchema2Deserializer;

/**
 * One layer of a manifest as the deserializers read it. Fields other than those of the
 * constructor stay null unless set.
 */
public class DockerBlobInfo {
    public String id;
    public String digest;
    public long size;
    public String created;
    public String command;
    public String commandText;
    public String mediaType;
    public List<String> urls;

    public DockerBlobInfo(String id, String digest, long size, String created) {
        this.id = id;
        this.digest = digest;
        this.size = size;
        this.created = created;
    }

    /**
     * Same rule as ManifestSchema2Deserializer.isForeignLayer, on the stored media type.
     */
    public boolean isForeignLayer() {
        return ManifestSchema2Deserializer.isForeignLayerMediaType(mediaType);
    }
}
