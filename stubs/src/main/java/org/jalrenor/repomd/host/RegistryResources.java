// Stand-in for the host program that loads this module: the host's routes to the module's
// resources, and its endpoints for promotion and migration.
package org.jalrenor.repomd.host;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.jalrenor.repomd.AnalyticsProvider;
import org.jalrenor.repomd.docker.model.DockerPromotion;
import org.jalrenor.repomd.docker.rest.DockerSubResource;
import org.jalrenor.repomd.docker.util.DockerPromotionHelper;
import org.jalrenor.repomd.docker.v2.migration.DockerMigration;
import org.jalrenor.repomd.docker.v2.migration.DockerMigrator;
import org.jalrenor.repomd.docker.v2.rest.DockerV2Resource;
import org.jalrenor.repomd.docker.v2.rest.handler.DockerV2LocalRepoHandler;

@Path("/")
public class RegistryResources {
    private final HostDockerWorkContext workContext;
    private final AnalyticsProvider analyticsProvider;
    private final String foreignLayersBaseUrl;

    public RegistryResources(HostDockerWorkContext workContext, AnalyticsProvider analyticsProvider,
                             String foreignLayersBaseUrl) {
        this.workContext = workContext;
        this.analyticsProvider = analyticsProvider;
        this.foreignLayersBaseUrl = foreignLayersBaseUrl;
    }

    /**
     * The registry's own version check, before any repository is named.
     */
    @GET
    @Path("v2")
    @Produces(MediaType.APPLICATION_JSON)
    public Response versionCheck() {
        return Response.ok("{}").header("Docker-Distribution-Api-Version", "registry/2.0").build();
    }

    @Path("v2/{repoKey}")
    public DockerV2Resource registryV2(@PathParam("repoKey") String repoKey, @Context HttpHeaders httpHeaders) {
        return new DockerV2Resource(new DockerV2LocalRepoHandler(workContext.repo(repoKey), httpHeaders,
                foreignLayersBaseUrl), analyticsProvider, true, "local");
    }

    @Path("api/docker/{repoKey}/v1")
    public DockerSubResource registryV1(@PathParam("repoKey") String repoKey, @Context HttpHeaders httpHeaders,
                                        @Context HttpServletRequest servletRequest) {
        return new DockerSubResource(workContext.repo(repoKey), httpHeaders, servletRequest);
    }

    @POST
    @Path("api/docker/{repoKey}/promote")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response promote(@PathParam("repoKey") String repoKey, DockerPromotion promotion) throws IOException {
        new DockerPromotionHelper(workContext.repo(repoKey), workContext.repo(promotion.targetRepo), promotion).promote();
        return Response.ok().build();
    }

    /**
     * The tags are migrated in the background; the answer comes before they are done.
     */
    @POST
    @Path("api/docker/{repoKey}/migrate")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response migrate(@PathParam("repoKey") String repoKey, DockerMigration migration) {
        new DockerMigrator(workContext.repo(repoKey), workContext.repo(migration.targetRepo))
                .migrate(migration, workContext.getKeyPair());
        return Response.accepted().build();
    }
}
