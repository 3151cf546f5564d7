/*
 * Classifies a request path as a Docker registry v2 endpoint and builds the matching
 * "unauthorized" response. getDockerV2ResourceEndpointInfo cuts the path after its first "/v2/".
 * It then tests the rest against the catalog, blob, tag, manifest and replication patterns, in
 * that order, and returns a DockerAuthInfo with a v2 flag, the extracted repository name and a
 * DockerAuthType. getUnauthorizedErrorResponse takes that info together with the HTTP method and
 * chooses the scope (resource type, name, actions) passed to DockerV2Errors.unauthorized. The
 * class keeps no state beyond static compiled patterns, and its private constructor stops
 * instantiation.
 */
package org.jalrenor.repomd.docker.v2.rest;

import static jakarta.ws.rs.HttpMethod.GET;
import static jakarta.ws.rs.HttpMethod.HEAD;
import static jakarta.ws.rs.HttpMethod.POST;
import static jakarta.ws.rs.HttpMethod.PUT;
import static org.jalrenor.repomd.docker.v2.rest.DockerV2ResourceConstants.ASTERISK;
import static org.jalrenor.repomd.docker.v2.rest.DockerV2ResourceConstants.CATALOG;
import static org.jalrenor.repomd.docker.v2.rest.DockerV2ResourceConstants.PULL;
import static org.jalrenor.repomd.docker.v2.rest.DockerV2ResourceConstants.REGISTRY;
import static org.jalrenor.repomd.docker.v2.rest.DockerV2ResourceConstants.REPOSITORY;

import com.google.common.collect.Lists;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.docker.v2.rest.errors.DockerV2Errors;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public abstract class DockerV2AuthUtil {
    /**
     * Action list for methods that write, such as blob upload, manifest PUT and replication.
     */
    private static final String PULL_PUSH = "pull,push";
    private static final String V2 = "/v2/";
    /**
     * Capturing group 1 in every repository pattern; because .+ is greedy, a nested name such as
     * "library/nginx" is captured whole.
     */
    private static final String DOCKER_REPO = "(.+)";
    /**
     * Characters allowed in an upload session id at the end of an upload path.
     */
    private static final String UUID = "[a-zA-Z0-9-_.=]+";

    /**
     * These patterns are applied with find(), so they need not match the whole remainder.
     */
    private static final Pattern BLOBS_PATTERN = Pattern.compile(DOCKER_REPO + "/blobs/.+");
    private static final Pattern BLOBS_UPLOAD_PATTERN = Pattern.compile(DOCKER_REPO + "/blobs/uploads");
    private static final Pattern BLOBS_UPLOAD_UUID_PATTERN = Pattern.compile(DOCKER_REPO + "/blobs/uploads/" + UUID);

    private static final Pattern MANIFESTS_PATTERN = Pattern.compile(DOCKER_REPO + "/manifests/.+");
    private static final Pattern TAGS_PATTERN = Pattern.compile(DOCKER_REPO + "/tags/list");

    /**
     * Used with matches(), so the whole remainder after "/v2/" must start with "replication/".
     */
    private static final Pattern REPLICATION_PATTERN = Pattern.compile("replication/.+");

    /**
     * Tried in list order by blobsEndpoint, and the first pattern yielding a repository name wins.
     */
    private static final List<Pattern> BLOBS_REGEX = Lists.newArrayList(
            BLOBS_PATTERN,
            BLOBS_UPLOAD_PATTERN, BLOBS_UPLOAD_UUID_PATTERN
    );

    /**
     * Returns a non-v2 NONE result for paths without "/v2/". Blobs are tested before tags and
     * manifests, so a remainder containing "/blobs/" is always BLOBS. For example,
     * "/api/docker/r/v2/library/nginx/manifests/latest" reduces to
     * "library/nginx/manifests/latest". It fails the catalog, blob and tag tests and matches the
     * manifest pattern, giving MANIFESTS with repository "library/nginx".
     */
    public static DockerAuthInfo getDockerV2ResourceEndpointInfo(String path) {
        // StringUtils.contains is null-safe, so a null path also yields the NONE result.
        if (!StringUtils.contains(path, V2)) {
            return emptyDockerInfo();
        }
        // Checked before extraction, because a path ending in "/v2/" would leave an empty
        // remainder.
        if (isPingEndpoint(path)) {
            return new DockerAuthInfo(true, "", DockerAuthType.PING);
        }

        // From here on, path holds only the text after the first "/v2/".
        path = extractPathAfterV2(path);
        if (StringUtils.isEmpty(path)) {
            return emptyDockerInfo();
        }

        // Catalog and replication results carry an empty repository name, since their paths name
        // no repository.
        if (isCatalogEndpoint(path)) {
            return new DockerAuthInfo(true, "", DockerAuthType.CATALOG);
        }
        String blobsEndpoint = blobsEndpoint(path);
        if (StringUtils.isNotEmpty(blobsEndpoint)) {
            return new DockerAuthInfo(true, blobsEndpoint, DockerAuthType.BLOBS);
        }
        String tagsEndpoint = tagsEndpoint(path);
        if (StringUtils.isNotEmpty(tagsEndpoint)) {
            return new DockerAuthInfo(true, tagsEndpoint, DockerAuthType.TAGS);
        }
        String manifestsEndpoint = manifestsEndpoint(path);
        if (StringUtils.isNotEmpty(manifestsEndpoint)) {
            return new DockerAuthInfo(true, manifestsEndpoint, DockerAuthType.MANIFESTS);
        }
        if (isReplicationEndpoint(path)) {
            return new DockerAuthInfo(true, "", DockerAuthType.REPLICATION);
        }
        return emptyDockerInfo();
    }

    /**
     * The false flag tells getUnauthorizedErrorResponse to send a challenge without scope.
     */
    private static DockerAuthInfo emptyDockerInfo() {
        return new DockerAuthInfo(false, "", DockerAuthType.NONE);
    }

    /**
     * Scopes by type and method: blob HEAD/GET get pull; blob POST/PATCH/PUT get pull,push.
     * Manifest PUT gets pull,push; manifest GET/HEAD get pull; manifest DELETE gets delete. Tag
     * GET gets pull, catalog GET gets registry:catalog:*, and replication gets pull,push for any
     * method. Other combinations get the plain challenge. methodType is compared case-sensitively
     * with equals, so it must be non-null whenever the type is BLOBS, MANIFESTS, TAGS or CATALOG.
     */
    public static Response getUnauthorizedErrorResponse(DockerAuthInfo dockerAuthInfo, String methodType,
            String tokenUrl, String registryService) {
        // A missing or non-v2 info gets the challenge with no scope.
        if (dockerAuthInfo == null || !dockerAuthInfo.isV2Resource()) {
            return DockerV2Errors.unauthorized(tokenUrl, registryService);
        }

        DockerAuthType dockerAuthType = dockerAuthInfo.getType();
        if (dockerAuthType == DockerAuthType.PING) {
            return DockerV2Errors.unauthorized(tokenUrl, registryService);
        }

        // Becomes the scope name, for example "library/nginx" in repository:library/nginx:pull.
        String dockerRepo = dockerAuthInfo.getDockerRepoName();
        if (dockerAuthType == DockerAuthType.BLOBS) {
            if (methodType.equals(HEAD) || methodType.equals(GET)) {
                return DockerV2Errors.unauthorized(tokenUrl, registryService, REPOSITORY, dockerRepo, PULL);
            }
            if (methodType.equals(POST) || methodType.equals(HttpMethod.PATCH) || methodType.equals(PUT)) {
                return DockerV2Errors.unauthorized(tokenUrl, registryService, REPOSITORY, dockerRepo, PULL_PUSH);
            }
        }

        // Blob methods not listed above, such as DELETE, fall through all later checks to the
        // plain challenge.
        if (dockerAuthType == DockerAuthType.MANIFESTS) {
            if (methodType.equals(PUT)) {
                return DockerV2Errors.unauthorized(tokenUrl, registryService, REPOSITORY, dockerRepo, PULL_PUSH);
            }
            if (methodType.equals(GET) || methodType.equals(HEAD)) {
                return DockerV2Errors.unauthorized(tokenUrl, registryService, REPOSITORY, dockerRepo, PULL);
            }
            if (methodType.equals(HttpMethod.DELETE)) {
                return DockerV2Errors.unauthorized(tokenUrl, registryService, REPOSITORY, dockerRepo,
                        DockerV2ResourceConstants.DELETE);
            }
        }

        if (dockerAuthType == DockerAuthType.TAGS && methodType.equals(GET)) {
            return DockerV2Errors.unauthorized(tokenUrl, registryService, REPOSITORY, dockerRepo, PULL);
        }

        if (dockerAuthType == DockerAuthType.CATALOG && methodType.equals(GET)) {
            return DockerV2Errors.unauthorized(tokenUrl, registryService, REGISTRY, CATALOG, ASTERISK);
        }
        // Replication gets pull,push regardless of method, with the empty repository name from
        // classification.
        if (dockerAuthType == DockerAuthType.REPLICATION) {
            return DockerV2Errors.unauthorized(tokenUrl, registryService, REPOSITORY, dockerRepo, PULL_PUSH);
        }
        return DockerV2Errors.unauthorized(tokenUrl, registryService);
    }

    /**
     * Tested on the full path, so any URL ending in "/v2/" is a ping.
     */
    private static boolean isPingEndpoint(String path) {
        return StringUtils.endsWith(path, V2);
    }

    /**
     * Matches any remainder ending in "_catalog", not only the bare "_catalog".
     */
    private static boolean isCatalogEndpoint(String path) {
        return StringUtils.endsWith(path, "_catalog");
    }

    private static String blobsEndpoint(String path) {
        for (Pattern p : BLOBS_REGEX) {
            String dockerRepo = matchAndExtractDockerRepo(p, path);
            if (StringUtils.isNotEmpty(dockerRepo)) {
                return dockerRepo;
            }
        }
        return "";
    }

    private static String tagsEndpoint(String path) {
        return matchAndExtractDockerRepo(TAGS_PATTERN, path);
    }

    private static String manifestsEndpoint(String path) {
        return matchAndExtractDockerRepo(MANIFESTS_PATTERN, path);
    }

    private static boolean isReplicationEndpoint(String path) {
        return REPLICATION_PATTERN.matcher(path).matches();
    }

    /**
     * Returns group 1 of the first match, which is never empty because it is .+, or "" when
     * nothing matches. Callers therefore use emptiness as "no match".
     */
    private static String matchAndExtractDockerRepo(Pattern p, String path) {
        Matcher matcher = p.matcher(path);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Returns the text after the first "/v2/", or "" if absent. For example, in
     * "/x/v2/a/tags/list" the index is 2; adding 4 gives 6, which yields "a/tags/list".
     */
    private static String extractPathAfterV2(String path) {
        int indexOfV2 = StringUtils.indexOf(path, V2);
        if (indexOfV2 == -1) {
            return "";
        }
        indexOfV2 += V2.length();
        path = StringUtils.substring(path, indexOfV2);
        return path;
    }

}
