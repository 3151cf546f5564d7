/*
 * Serves a Docker registry HTTP API on top of a generic `Repo`: uploads and downloads of image
 * JSON, layers, ancestry and checksums, repository image indexes, tags, deletion and search. Each
 * handler builds a storage path with `DockerUtils`, checks `repo.canRead` or `repo.canWrite` on
 * it, and then reads, writes or sets attributes on that path. Routes without a namespace delegate
 * to their namespaced twins with namespace "library". Upload order matters: `putJson` stores the
 * image JSON and builds ancestry from the parent's stored ancestry, so a parent must be uploaded
 * before its child. `putLayer` then hashes the stored JSON together with the binary, and
 * `putChecksum` compares the client's checksum header against that stored hash. Instances hold
 * per-request state (the repo, the headers and the servlet request) that many handlers read.
 */
package org.jalrenor.repomd.docker.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.artifactory.activity.ActivityDetails;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerJsonStream;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.model.Image;
import org.jalrenor.repomd.docker.rest.search.DockerSearchResults;
import org.jalrenor.repomd.docker.util.DockerDeleteHelper;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On top of this role restriction, each handler checks read, write or delete permission on the
 * specific path it touches.
 */
@RolesAllowed({"admin", "user"})
public class DockerSubResource {

    private static final Logger log = LoggerFactory.getLogger(DockerSubResource.class);

    // Matches "name/value" tokens that contain no whitespace and no slash on either side. For
    // example, "docker/1.6.0 go/go1.4.2" yields the pairs (docker, 1.6.0) and (go, go1.4.2).
    private static final Pattern PATTERN = Pattern.compile("([^\\s/]+)/([^\\s/]+)");
    // Set once by the constructor. Every handler reads and writes through this repo, and
    // permission checks also go through it.
    private Repo<DockerWorkContext> repo;
    // Supplies the checksum, User-Agent and Host headers, and is passed into every
    // `DownloadContext`.
    private HttpHeaders httpHeaders;
    // Used only for the HTTP method of the current request, which the read handlers pass into
    // downloads.
    private HttpServletRequest servletRequest;

    public DockerSubResource(Repo<DockerWorkContext> repo, HttpHeaders httpHeaders, HttpServletRequest servletRequest) {
        this.repo = repo;
        this.httpHeaders = httpHeaders;
        this.servletRequest = servletRequest;
    }

    @GET
    @Path("_ping")
    @Produces(MediaType.APPLICATION_JSON)
    public Response ping(@PathParam("repoKey") String repoKey) {
        // Always answers "true" with the standalone header. It touches neither the repo nor the
        // repoKey.
        return Response.ok("true").header("X-Docker-Registry-Standalone", "True").build();
    }

    @GET
    @Path("images/{imageId}/layer")
    @ActivityDetails(group = "download")
    public Response getLayer(@PathParam("imageId") String imageId) {
        // Forwards the actual request method to the package-level overload, which puts it into the
        // `DownloadContext`.
        return getLayer(imageId, servletRequest.getMethod());
    }

    @GET
    @Path("images/{imageId}/ancestry")
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "download")
    public Response getAncestry(@PathParam("imageId") String imageId) {
        return getAncestry(imageId, servletRequest.getMethod());
    }

    @GET
    @Path("images/{imageId}/json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJson(@PathParam("imageId") String imageId) {
        return getJson(imageId, servletRequest.getMethod());
    }

    @PUT
    @Path("images/{imageId}/layer")
    @Produces(MediaType.APPLICATION_JSON)
    public Response putLayer(@PathParam("imageId") String imageId, InputStream inputStream) throws IOException {
        // Only write permission on the binary path is checked. The JSON path is checked separately
        // by `putJson`.
        String path = DockerUtils.imageBinaryPath(imageId);
        if (!repo.canWrite(path)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized deploying this image")).build();
        }

        log.info("Deploying docker image binary '{}' into repo '{}'", path, repo.getId());
        repo.write(path, inputStream);
        // Tags the image directory, not the binary, with its id.
        repo.setAttribute(DockerUtils.imagePath(imageId), "docker.imageId", imageId);

        // Saving checksum data according to the json && binary data
        try (InputStream jsonIS = repo.read(DockerUtils.imageJsonPath(imageId));
             InputStream binaryIS = repo.read(DockerUtils.imageBinaryPath(imageId))) {
            MessageDigest digest = DigestUtils.getSha256Digest();
            DigestUtils.updateDigest(digest, jsonIS);
            DigestUtils.updateDigest(digest, "\n");
            DigestUtils.updateDigest(digest, binaryIS);
            // Produces lowercase hex. `saveImageChecksum` prefixes it with "sha256:" to form the
            // stored entry.
            String sha256Hex = Hex.encodeHexString(digest.digest());
            saveImageChecksum(imageId, sha256Hex);
        }

        return Response.ok("true").build();
    }

    @PUT
    @Path("images/{imageId}/json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response putJson(@PathParam("imageId") String imageId, InputStream inputStream) throws IOException {
        String path = DockerUtils.imageJsonPath(imageId);
        if (!repo.canWrite(path)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized deploying this image")).build();
        }

        log.info("Deploying docker image json '{}' into repo '{}'", path, repo.getId());
        repo.write(path, inputStream);

        // Parses the stored copy, because the request stream has already been handed to `write`.
        JsonNode jsonNode = getObjectMapper().readTree(repo.read(path));

        // Save the image size
        saveImageSize(jsonNode, imageId);

        // Must run after the write above. When the JSON names a parent, this reads the parent's
        // ancestry file and throws if it cannot be parsed.
        generateAncestry(jsonNode, imageId);

        return Response.ok("true").build();
    }

    @PUT
    @Path("images/{imageId}/checksum")
    @Produces(MediaType.APPLICATION_JSON)
    public Response putChecksum(@PathParam("imageId") String imageId) throws IOException {
        // Only the first header value is compared. With no header, or with no stored checksum file
        // (`putLayer` not yet run), the request succeeds without any check.
        List<String> checksumHeaders = httpHeaders.getRequestHeader("X-Docker-Checksum-Payload");
        if (checksumHeaders != null && !checksumHeaders.isEmpty()) {
            String checksumHeader = checksumHeaders.iterator().next();
            String checksumPath = DockerUtils.imageChecksumPath(imageId);
            if (repo.exists(checksumPath)) {
                InputStream inputStream = repo.read(checksumPath);
                List<String> checksums = getObjectMapper().readValue(inputStream, new TypeReference<List<String>>() {});
                // Exact string comparison, so the header must carry the same "sha256:<lowercase
                // hex>" form that `putLayer` stores.
                if (!checksums.contains(checksumHeader)) {
                    return Response.status(Response.Status.BAD_REQUEST).entity(String.format("{\"error\": \"%s\"}", "Checksum mismatch")).build();
                }
            }
        }
        return Response.ok("true").build();
    }

    @GET
    @Path("repositories/{repoName}/images")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositoryImagesWithoutNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("repoName") String repoName) {
        // The repoKey path parameter is ignored; the namespace defaults to "library".
        return getImages("library", repoName, servletRequest.getMethod());
    }

    @GET
    @Path("repositories/{namespace}/{repoName}/images")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositoryImagesWithNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("namespace") String namespace,
            @PathParam("repoName") String repoName) {
        return getImages(namespace, repoName, servletRequest.getMethod());
    }

    @PUT
    @Path("repositories/{repoName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putRepositoryWithoutNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("repoName") String repoName, List<Image> repoImages) {
        return putRepositoryWithNamespace(repoKey, "library", repoName, repoImages);
    }

    @PUT
    @Path("repositories/{namespace}/{repoName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putRepositoryWithNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("namespace") String namespace,
            @PathParam("repoName") String repoName, List<Image> repoImages) {
        // false selects a 200 response with body "''", while the images variant gets 204 No
        // Content. Both carry the token and endpoint headers.
        return putRepository(namespace, repoName, repoImages, false);
    }

    @PUT
    @Path("repositories/{repoName}/images")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putRepositoryImagesWithoutNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("repoName") String repoName, List<Image> repoImages) {
        return putRepositoryImagesWithNamespace(repoKey, "library", repoName, repoImages);
    }

    @PUT
    @Path("repositories/{namespace}/{repoName}/images")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putRepositoryImagesWithNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("namespace") String namespace,
            @PathParam("repoName") String repoName, List<Image> repoImages) {
        // true makes `putRepository` answer 204 No Content instead of 200.
        return putRepository(namespace, repoName, repoImages, true);
    }

    @GET
    @Path("repositories/{repoName}/tags")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTagsWithoutNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("repoName") String repoName) {
        return getTagsWithNamespace("library", repoName);
    }

    @GET
    @Path("repositories/{namespace}/{repoName}/tags")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTagsWithNamespace(@PathParam("namespace") String namespace,
            @PathParam("repoName") String repoName) {
        String repositoryPath = DockerUtils.repositoryPath(namespace, repoName);
        if (!repo.canRead(repositoryPath)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized getting repository tags")).build();
        }

        // Each tag is stored as a "tag.json" file below the repository path. Its name and content
        // are kept as attributes on that file.
        Iterable<Artifact> tags = repo.findArtifacts(repositoryPath, "tag.json");
        if (tags != null && tags.iterator().hasNext()) {
            Map<String, String> tagsMap = new HashMap<>();
            for (Artifact tag : tags) {
                String tagName = repo.getAttribute(tag.getPath(), "docker.tag.name");
                String tagContent = repo.getAttribute(tag.getPath(), "docker.tag.content");
                // If two tag files carry the same name attribute, the later one in iteration order
                // wins.
                tagsMap.put(tagName, tagContent);
            }
            return Response.ok(tagsMap).build();
        }

        // A null or empty search result is reported as a missing repository rather than an empty
        // tag map.
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format("{\"error\": \"%s\"}", "Repository not found")).build();
    }

    @GET
    @Path("repositories/{repoName}/tags/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTagWithoutNamespace(@PathParam("repoKey") String repoKey,
                        @PathParam("repoName") String repoName, @PathParam("tagName") String tagName) {
        return getTagWithNamespace("library", repoName, tagName);
    }

    @GET
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTagWithNamespace(@PathParam("namespace") String namespace,
                        @PathParam("repoName") String repoName, @PathParam("tagName") String tagName) {
        String tagPath = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        if (!repo.canRead(tagPath)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized getting tag")).build();
        }
        if (repo.exists(tagPath)) {
            String tagContent = repo.getAttribute(tagPath, "docker.tag.content");
            // Wraps the stored content in quotes so the body is a JSON string.
            return Response.ok("\"" + tagContent + "\"").type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    @PUT
    @Path("repositories/{repoName}/tags/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putTagWithoutNamespace(@PathParam("repoName") String repoName,
            @PathParam("tagName") String tagName, JsonNode tag) {
        return putTagWithNamespace("library", repoName, tagName, tag);
    }

    @PUT
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putTagWithNamespace(@PathParam("namespace") String namespace, @PathParam("repoName") String repoName,
                        @PathParam("tagName") String tagName, JsonNode tag) {
        String tagJsonPath = DockerUtils.tagJsonPath(namespace, repoName, tagName);

        if (!repo.canWrite(tagJsonPath)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized setting tag")).build();
        }

        // Writes the tag file first, so that the attributes below have an existing path to attach
        // to.
        createTagJson(tagJsonPath);

        Map<String, String> tagProperties = new HashMap<>();
        CollectionUtils.addNotNullPropertyToMap(tagProperties, "docker.tag.name", tagName);
        // The body is expected to be a JSON string; `asText` yields its unquoted text.
        CollectionUtils.addNotNullPropertyToMap(tagProperties, "docker.tag.content", tag.asText());
        repo.setAttributes(tagJsonPath, tagProperties);

        return Response.ok("true").build();
    }

    @GET
    @Path("repositories/{repoName}/tags/{tagName}/json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTagJsonWithoutNamespace(@PathParam("repoKey") String repoKey,
            @PathParam("repoName") String repoName, @PathParam("tagName") String tagName) {
        return getTagJson("library", repoName, tagName, servletRequest.getMethod());
    }

    @GET
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}/json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTagJsonWithNamespace(@PathParam("namespace") String namespace,
            @PathParam("repoName") String repoName, @PathParam("tagName") String tagName) {
        return getTagJson(namespace, repoName, tagName, servletRequest.getMethod());
    }

    private Response getTagJson(String namespace, String repoName, String tagName, String method) {
        String path = DockerUtils.tagJsonPath(namespace, repoName, tagName);
        if (!repo.canRead(path)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized getting tag")).build();
        }

        if (repo.exists(path)) {
            // A stored tag file is streamed through the repo's download, honouring the request
            // method.
            return repo.download(new DownloadContext(path, method, httpHeaders)
                    .header("artifactory.disableRedirect", "false"));
        }

        // No stored tag json: answer with default metadata
        Map<String, Object> tagJson = Maps.newHashMap();
        tagJson.put("arch", "amd64");
        tagJson.put("docker_go_version", null);
        tagJson.put("docker_version", null);
        tagJson.put("kernel", null);
        tagJson.put("last_update", null);
        tagJson.put("os", "linux");
        // Status is 404, but the body still carries a metadata map with arch "amd64", os "linux"
        // and the remaining fields null.
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(tagJson).build();
    }

    @DELETE
    @Path("repositories/{repoName}/tags/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRepositoryTagWithoutNamespace(@PathParam("repoName") String repoName,
            @PathParam("tagName") String tagName) throws IOException {
        return deleteRepositoryTagWithNamespace("library", repoName, tagName);
    }

    @DELETE
    @Path("repositories/{namespace}/{repoName}/tags/{tagName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRepositoryTagWithNamespace(@PathParam("namespace") String namespace,
            @PathParam("repoName") String repoName, @PathParam("tagName") String tagName) throws IOException {
        String path = DockerUtils.tagJsonPath(namespace, repoName, tagName);

        // Existence is checked before permission, so a missing tag gives 404 even to a caller who
        // could not delete it.
        if(!repo.exists(path)) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
        }

        // A denied delete answers 401, unlike the 403 that read and write checks return.
        if(!DockerDeleteHelper.canDelete(repo, path)) {
            return Response.status(Response.Status.UNAUTHORIZED).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized deleting tag")).build();
        }

        DockerDeleteHelper deleteHelper = new DockerDeleteHelper(repo);
        deleteHelper.deleteRepositoryTag(namespace, repoName, tagName);
        return Response.ok("", MediaType.APPLICATION_JSON_TYPE).build();
    }

    @DELETE
    @Path("repositories/{repoName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRepositoryWithoutNamespace(@PathParam("repoName") String repoName) throws IOException {
        return deleteRepositoryWithNamespace("library", repoName);
    }

    @DELETE
    @Path("repositories/{namespace}/{repoName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteRepositoryWithNamespace(@PathParam("namespace") String namespace,
            @PathParam("repoName") String repoName) throws IOException {
        String path = DockerUtils.repositoryPath(namespace, repoName);
        String indexImagesPath = DockerUtils.repoIndexImagesPath(namespace, repoName);
        // Proceeds if either the index-images file or the repository path exists. Permission is
        // checked only against the repository path.
        if(!repo.exists(indexImagesPath) && !repo.exists(path)) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
        }

        if(!DockerDeleteHelper.canDelete(repo, path)) {
            return Response.status(Response.Status.UNAUTHORIZED).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized deleting repository")).build();
        }

        DockerDeleteHelper deleteHelper = new DockerDeleteHelper(repo);
        deleteHelper.deleteRepository(namespace, repoName);
        return Response.ok("", MediaType.APPLICATION_JSON_TYPE).build();
    }

    @GET
    @Path("search")
    @Produces(MediaType.APPLICATION_JSON)
    @ActivityDetails(group = "search")
    public Response search(@QueryParam("q") String q) {
        // Search images with matching repo names and/or descriptions
        Map<String, String> searchProperties = Maps.newHashMap();
        // Wraps the query in wildcards on both sides, e.g. q "ubuntu" searches for "*ubuntu*" in
        // both properties.
        String searchTerm = "*" + q + "*";
        searchProperties.put("docker.repoName", searchTerm);
        searchProperties.put("docker.description", searchTerm);

        List<Artifact> artifacts = collectSearchResults(repo, searchProperties);

        DockerSearchResults results = new DockerSearchResults();
        for (Artifact artifact : artifacts) {
            String repoName = repo.getAttribute(artifact.getPath(), "docker.repoName");
            String description = repo.getAttribute(artifact.getPath(), "docker.description");
            results.addResult(repoName, description);
        }
        results.query = q;
        // Counted after all results are added, so it reflects what `addResult` kept.
        results.numResults = results.results.size();

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(results).build();
    }

    // Runs one lookup per property and appends the results without merging. An artifact matching
    // both the repo name and the description is therefore collected twice, and the order follows
    // the map's iteration.
    private List<Artifact> collectSearchResults(Repo repo, Map<String, String> searchProperties) {
        List<Artifact> artifacts = Lists.newArrayList();
        for (Map.Entry<String, String> entry : searchProperties.entrySet()) {
            Iterables.addAll(artifacts, repo.findArtifacts(ImmutableMap.of(entry.getKey(), entry.getValue())));
        }
        return artifacts;
    }

    private void createTagJson(String tagJsonPath) {
        Map<String, Object> tagJson = Maps.newHashMap();
        // Seconds since the epoch, not milliseconds.
        tagJson.put("last_update", System.currentTimeMillis() / 1000);

        List<String> userAgentHeaders = httpHeaders.getRequestHeader(HttpHeaders.USER_AGENT);
        if (userAgentHeaders != null && !userAgentHeaders.isEmpty()) {
            // Only the first User-Agent value is parsed; without one, the tag file holds just
            // last_update.
            String userAgentHeader = userAgentHeaders.iterator().next();
            // Pick name/version pairs out of the User-Agent header
            Matcher matcher = PATTERN.matcher(userAgentHeader);
            // Scans every token. If a key appears twice, the later value overwrites the earlier
            // one. Keys never seen stay absent, unlike the defaults in `getTagJson`. For example,
            // "docker/1.6.0 go/go1.4.2 kernel/3.13 os/Linux arch/AMD64" gives docker_version
            // 1.6.0, docker_go_version go1.4.2, kernel 3.13, os linux and arch amd64.
            while (matcher.find()) {
                String left = matcher.group(1);
                String right = matcher.group(2);
                if (StringUtils.equals(left, "docker")) {
                    tagJson.put("docker_version", right);
                }
                if (StringUtils.equals(left, "go")) {
                    tagJson.put("docker_go_version", right);
                }
                if (StringUtils.equals(left, "arch")) {
                    // arch, kernel and os are lowercased; the two version fields are kept as sent.
                    tagJson.put("arch", right.toLowerCase());
                }
                if (StringUtils.equals(left, "kernel")) {
                    tagJson.put("kernel", right.toLowerCase());
                }
                if (StringUtils.equals(left, "os")) {
                    tagJson.put("os", right.toLowerCase());
                }
            }
        }

        repo.write(tagJsonPath, new DockerJsonStream(tagJson));
    }

    private Response putRepository(String namespace, String repoName, List<Image> repoImages, boolean images) {
        // A false result means either no write permission or an unparsable stored index. Both
        // cases are reported as 403.
        if (!updateIndexImages(namespace, repoName, repoImages)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized updating repository images")).build();
        }

        // The token is freshly random for each call and is not stored by this class.
        String token = generateWriteToken(namespace, repoName);
        if (images) {
            return Response.noContent().
                    header("X-Docker-Token", token).
                    header("X-Docker-Endpoints", getDockerEndpoint()).build();
        }
        return Response.ok("''").
                header("X-Docker-Token", token).
                header("X-Docker-Endpoints", getDockerEndpoint()).build();
    }

    // Advertises this server by echoing the first Host header value. It returns an empty string,
    // with a warning, if the header is absent.
    private String getDockerEndpoint() {
        List<String> hostHeaders = httpHeaders.getRequestHeader(HttpHeaders.HOST);
        if (hostHeaders != null && !hostHeaders.isEmpty()) {
            return hostHeaders.iterator().next();
        }
        log.warn("Docker endpoint URL is blank, make sure the Host request header exists.");
        return "";
    }

    private boolean updateIndexImages(String namespace, String repoName, List<Image> repoImages) {
        // Write permission on the index file is checked before anything is read or written.
        String indexImagesPath = DockerUtils.repoIndexImagesPath(namespace, repoName);
        if (!repo.canWrite(indexImagesPath)) {
            return false;
        }

        if (repo.exists(indexImagesPath)) {
            InputStream inputStream = repo.read(indexImagesPath);
            try {
                List<Image> savedImages = getObjectMapper().readValue(inputStream, new TypeReference<List<Image>>() {});
                // Saved images come first, so when an image appears in both lists, the saved copy
                // and its position are kept. If the stored list cannot be parsed, the error is
                // logged, the stored file is left as it was and the update fails.
                Iterable<Image> concat = Iterables.concat(savedImages, repoImages);
                // Overwrites the index file with the merged, de-duplicated list.
                repo.write(indexImagesPath, new DockerJsonStream(removeDuplicates(Lists.newArrayList(concat))));
            } catch (IOException e) {
                log.error("Unable to update repository index images in path '{}'", indexImagesPath);
                log.debug("Unable to update repository index images in path '" + indexImagesPath + "'", e);
                return false;
            }
        } else {
            // With no stored index, only duplicates within the incoming list are removed.
            repo.write(indexImagesPath, new DockerJsonStream(removeDuplicates(repoImages)));
        }

        // Set on every successful update. `search` matches this "namespace/repoName" value, e.g.
        // "library/ubuntu" for a repository pushed without a namespace.
        repo.setAttribute(indexImagesPath, "docker.repoName", namespace + "/" + repoName);
        return true;
    }

    // A new mapper is built on each call. Unknown fields are ignored so that extra properties in
    // stored or uploaded JSON do not fail parsing into `Image` or string lists.
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    // `ImmutableSet.copyOf` keeps the first occurrence of each element in its original order,
    // using `Image`'s equals and hashCode. A null element makes it throw `NullPointerException`.
    private List<Image> removeDuplicates(List<Image> images) {
        return Lists.newArrayList(ImmutableSet.copyOf(images));
    }

    private void saveImageSize(JsonNode jsonNode, String imageId) {
        JsonNode size = jsonNode.get("Size");
        // A missing "Size" field gives 0. A present but non-numeric value also becomes 0 through
        // `asLong`.
        long layerSize = size != null ? size.asLong() : 0;

        // Set the overall size of the image
        String imagePath = DockerUtils.imagePath(imageId);
        // Stored as a decimal string on the image directory, next to the docker.imageId attribute
        // set by `putLayer`.
        repo.setAttribute(imagePath, "docker.size", String.valueOf(layerSize));
    }

    // Replaces any previous checksum file with a one-entry list such as ["sha256:ab12..."].
    private void saveImageChecksum(String imageId, String sha256) {
        List<String> checksums = Lists.newArrayList("sha256:" + sha256);
        String imageChecksumPath = DockerUtils.imageChecksumPath(imageId);
        repo.write(imageChecksumPath, new DockerJsonStream(checksums));
    }

    private void generateAncestry(JsonNode jsonNode, String imageId) throws IOException {
        String ancestryPath = DockerUtils.imageAncestryPath(imageId);
        JsonNode parent = jsonNode.get("parent");
        // A missing field, a JSON null or a blank string all mark the image as a root with no
        // parent.
        String parentId = parent != null && !parent.isNull() ? parent.asText() : null;
        if (StringUtils.isBlank(parentId)) {
            // A root's ancestry is just itself, e.g. ["c"] for image "c".
            generateSingleAncestry(imageId, ancestryPath);
        } else {
            appendParentAncestry(parentId, imageId, ancestryPath);
        }
    }

    private void generateSingleAncestry(String imageId, String ancestryPath) {
        List<String> images = Lists.newArrayList(imageId);
        repo.write(ancestryPath, new DockerJsonStream(images));
    }

    private void appendParentAncestry(String parentId, String imageId, String ancestryPath) throws IOException {
        // Requires the parent's ancestry file, which exists only once the parent's JSON has been
        // PUT.
        String parentAncestryPath = DockerUtils.imageAncestryPath(parentId);
        InputStream inputStream = repo.read(parentAncestryPath);
        try {
            List<String> ancestry = getObjectMapper().readValue(inputStream, new TypeReference<List<String>>() {});
            // Ancestry lists run from the image itself back to the root. For example, a parent
            // list ["p", "g"] for image "c" becomes ["c", "p", "g"]. If the parent's list cannot
            // be parsed, the error is logged and rethrown, so no ancestry is written and the PUT
            // fails.
            ancestry.add(0, imageId);
            repo.write(ancestryPath, new DockerJsonStream(ancestry));
        } catch (IOException e) {
            log.error("Unable to update parent ancestry in path '{}'", parentAncestryPath);
            log.debug("Unable to update parent ancestry in path '" + parentAncestryPath + "'", e);
            throw e;
        }
    }

    // Example result: Token signature=<15 random letters and
    // digits>,repository="library/ubuntu",access=write. `SecureRandom` supplies the characters.
    private String generateWriteToken(String namespace, String repoName) {
        return String.format("Token signature=%s,repository=\"%s/%s\",access=write",
                RandomStringUtils.random(15, 0, 0, true, true, null, new SecureRandom()), namespace, repoName);
    }

    // Package-level overloads take the HTTP method explicitly; the public GET handlers pass the
    // current request's method.
    Response getLayer(String imageId, String method) {
        String path = DockerUtils.imageBinaryPath(imageId);
        // Permission is checked before existence, so an unreadable path gives 403 whether or not
        // it exists.
        if (!repo.canRead(path)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized getting this image")).build();
        }

        if (repo.exists(path)) {
            return repo.download(new DownloadContext(path, method, httpHeaders)
                    .header("artifactory.disableRedirect", "false"));
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format("{\"error\": \"%s\"}", "image not found")).build();
    }

    Response getAncestry(String imageId, String method) {
        // The ancestry file is produced by `putJson`, not uploaded directly.
        String path = DockerUtils.imageAncestryPath(imageId);
        if (!repo.canRead(path)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized getting this image")).build();
        }

        if (repo.exists(path)) {
            return repo.download(new DownloadContext(path, method, httpHeaders)
                    .header("artifactory.disableRedirect", "false"));
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format("{\"error\": \"%s\"}", "image not found")).build();
    }

    Response getImages(String namespace, String repoName, String method) {
        // Serves the index file written by `updateIndexImages`.
        String path = DockerUtils.repoIndexImagesPath(namespace, repoName);
        if (!repo.canRead(path)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized getting repository images")).build();
        }

        if (repo.exists(path)) {
            return repo.download(new DownloadContext(path, method, httpHeaders)
                    .header("artifactory.disableRedirect", "false"));
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format("{\"error\": \"%s\"}", "images not found")).build();
    }

    Response getJson(String imageId, String method) {
        String path = DockerUtils.imageJsonPath(imageId);
        String layerPath = DockerUtils.imageBinaryPath(imageId);
        if (!repo.canRead(path)) {
            return Response.status(Response.Status.FORBIDDEN).
                    entity(String.format("{\"error\": \"%s\"}", "Unauthorized getting this image")).build();
        }

        // Both the JSON and the layer must exist, so an image whose layer has not yet been
        // uploaded reads as 404 even though its JSON is stored.
        if (repo.exists(path) && repo.exists(layerPath)) {
            return repo.download(new DownloadContext(path, method, httpHeaders)
                    .header("artifactory.disableRedirect", "false"));
        }
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format("{\"error\": \"%s\"}", "image not found")).build();
    }
}
