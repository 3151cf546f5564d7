// Stand-in for the host program that loads this module: what a module hands to Repo.upload.
package org.jalrenor.repomd;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
public class UploadContext {
    private final String path;
    private InputStream content;
    private final Map<String, String> headers = new HashMap<>();
    @Setter
    private SetMultimap<String, String> attributes = LinkedHashMultimap.create();
    @Setter
    private boolean skipPackageUsageTrack;
    /**
     * The sha256 the content must have, when the module knows it.
     */
    @Setter
    private String sha256;

    public UploadContext(String path) {
        this.path = path;
    }

    public UploadContext setContent(InputStream content) {
        this.content = content;
        return this;
    }

    public UploadContext header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
