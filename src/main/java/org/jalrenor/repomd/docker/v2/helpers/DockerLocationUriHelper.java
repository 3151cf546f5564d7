/*
 * Builds absolute URIs under "v2/" for Docker registry responses from the incoming request
 * headers, then passes each one, with all request headers, to the work context's rewriteRepoURI
 * for this repo id. The host comes from the first X-Forwarded-Host entry when present, otherwise
 * from the Host header; the scheme comes from X-Forwarded-Proto and defaults to https. The headers
 * given at construction are read on every call.
 */
package org.jalrenor.repomd.docker.v2.helpers;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;

@Slf4j
public class DockerLocationUriHelper {
    private HttpHeaders httpHeaders;
    private final Repo<DockerWorkContext> repo;

    public DockerLocationUriHelper(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
    }

    public URI getDockerURI(String path) {
        String forwardedHost = httpHeaders.getHeaderString("X-Forwarded-Host");
        if (StringUtils.isNotBlank(forwardedHost)) {
            // X-Forwarded-Host can list several comma-separated hosts; only the first is kept,
            // e.g. "reg:8443,proxy" becomes "reg:8443", giving host "reg" and port 8443. A comma
            // at index 0 is not cut, so the value stays unchanged.
            int commaIndex = forwardedHost.indexOf(",");
            if (commaIndex > 0) {
                forwardedHost = forwardedHost.substring(0,commaIndex);
            }
            return dockerUriFromForwardedHost(path, forwardedHost);
        }
        List<String> hostHeaders = httpHeaders.getRequestHeader("Host");
        String host = "";
        Integer port = null;
        if (hostHeaders != null && !hostHeaders.isEmpty()) {
            // Only the first Host value is used; parts[0] is the host and parts[1], if present,
            // must be numeric or Integer.valueOf throws NumberFormatException.
            String[] parts = hostHeaders.get(0).split(":");
            host = parts[0];
            if (parts.length > 1) {
                port = Integer.valueOf(parts[1]);
            }
        } else {
            // Building goes on with an empty host, so the URI still has a path and scheme but no
            // host.
            log.warn("Docker location URL is blank, make sure the Host request header exists.");
        }
        Set<Map.Entry<String, List<String>>> headers = httpHeaders.getRequestHeaders().entrySet();
        UriBuilder builder = UriBuilder.fromPath("v2/" + path).
                host(host).
                scheme(getProtocol(httpHeaders));
        // Without an explicit port the URI carries none and the scheme default applies.
        if (port != null) {
            builder.port(port);
        }
        URI uri = builder.build();
        // The built URI is not returned directly; the work context may rewrite it based on the
        // repo id and the request headers.
        return repo.getWorkContext().rewriteRepoURI(repo.getId(), uri, headers);
    }

    private URI dockerUriFromForwardedHost(String path, String forwardedHost) {
        String[] hostSegments = forwardedHost.split(":");
        UriBuilder builder = UriBuilder.fromPath("v2/" + path).
                host(hostSegments[0]).
                scheme(getProtocol(httpHeaders));
        if (hostSegments.length > 1) {
            // Integer.parseInt throws NumberFormatException on a non-numeric port segment.
            builder.port(Integer.parseInt(hostSegments[1]));
        }
        URI uri = builder.build();
        Set<Map.Entry<String, List<String>>> headers = httpHeaders.getRequestHeaders().entrySet();
        return repo.getWorkContext().rewriteRepoURI(repo.getId(), uri, headers);
    }

    /**
     * Only the first X-Forwarded-Proto value is used; with none, https is assumed.
     */
    private String getProtocol(HttpHeaders httpHeaders) {
        List<String> protocolHeaders = httpHeaders.getRequestHeader("X-Forwarded-Proto");
        if (protocolHeaders != null && !protocolHeaders.isEmpty()) {
            return protocolHeaders.iterator().next();
        } else {
            log.debug("X-Forwarded-Proto does not exist, returning https.");
            return "https";
        }
    }
}
