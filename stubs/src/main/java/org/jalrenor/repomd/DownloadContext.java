// Stand-in for the host program that loads this module: what a module hands to Repo.download.
package org.jalrenor.repomd;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.core.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

@Getter
public class DownloadContext {
    private final String path;
    private final String method;
    private final HttpHeaders requestHeaders;
    private final Map<String, String> headers = new HashMap<>();
    private boolean skipPackageUsageTrack;

    public DownloadContext(String path, HttpHeaders requestHeaders) {
        this(path, HttpMethod.GET, requestHeaders);
    }

    public DownloadContext(String path, String method, HttpHeaders requestHeaders) {
        this.path = path;
        this.method = method;
        this.requestHeaders = requestHeaders;
    }

    public DownloadContext header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public DownloadContext setSkipPackageUsageTrack(boolean skipPackageUsageTrack) {
        this.skipPackageUsageTrack = skipPackageUsageTrack;
        return this;
    }
}
