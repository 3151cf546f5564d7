// Stand-in for the host program that loads this module: the start that serves the module's JAX-RS
// resources over HTTP on 127.0.0.1, in a servlet container.
package org.jalrenor.repomd.host;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.HttpHeaders;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.servlet.GrizzlyWebContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.jalrenor.repomd.docker.v2.rest.DockerV2AuthUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings, as "--name value" arguments: port (0 picks a free one), storage (the folder that
 * holds every repository), foreign-layers-base-url, token-realm and token-service.
 */
public class RegistryStart {
    private static final Logger log = LoggerFactory.getLogger(RegistryStart.class);

    public static void main(String[] args) throws IOException, InterruptedException {
        Map<String, String> settings = new HashMap<>(Map.of("port", "5000", "storage", "storage"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        RegistryStart start = new RegistryStart(settings);
        log.info("Registry serving {} on http://127.0.0.1:{}/", settings.get("storage"), start.getPort());
        Thread.currentThread().join();
    }

    private final HttpServer server;
    private final HostDockerWorkContext workContext;

    public RegistryStart(Map<String, String> settings) throws IOException {
        workContext = new HostDockerWorkContext(Path.of(settings.get("storage")));
        ResourceConfig config = new ResourceConfig().register(new RegistryResources(workContext,
                new LoggingAnalyticsProvider(), settings.get("foreign-layers-base-url")));
        String realm = settings.get("token-realm");
        if (realm != null) {
            config.register(new TokenChallenge(realm, settings.getOrDefault("token-service", "127.0.0.1")));
        }
        server = GrizzlyWebContainerFactory.create(URI.create("http://127.0.0.1:" + settings.get("port") + "/"),
                new ServletContainer(config), null, null);
    }

    public int getPort() {
        return server.getListeners().iterator().next().getPort();
    }

    public HostDockerWorkContext getWorkContext() {
        return workContext;
    }

    public void stop() {
        server.shutdownNow();
    }

    /**
     * Answers a /v2/ request that has no Authorization header with the module's 401 challenge.
     * Any Authorization passes: sign-in is not rebuilt.
     */
    @PreMatching
    private record TokenChallenge(String realm, String service) implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext request) {
            String path = "/" + request.getUriInfo().getPath();
            if ((path + "/").startsWith("/v2/") && request.getHeaderString(HttpHeaders.AUTHORIZATION) == null) {
                request.abortWith(DockerV2AuthUtil.getUnauthorizedErrorResponse(
                        DockerV2AuthUtil.getDockerV2ResourceEndpointInfo(path), request.getMethod(), realm, service));
            }
        }
    }
}
