package org.jalrenor.repomd.docker.v2.rest.errors;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds Docker Registry HTTP API V2 error responses. Each one carries the
 * Docker-Distribution-Api-Version header set to registry/2.0 and a JSON body whose "errors" array
 * holds exactly one entry.
 */
public class DockerV2Errors {
    public static final String NOT_PERMITTED_UPLOAD_BLOB_MESSAGE = "Not Permitted to upload blob";
    public static final String NOT_PERMITTED_GET_BLOB_MESSAGE = "Not Permitted to get blob";
    public static final String NO_PERMISSION_WRITE_MANIFEST_MESSAGE = "No permission to write manifest";
    public static final String NO_PERMISSION_OVERWRITE_MANIFEST_MESSAGE = "No permission to overwrite manifest";
    /**
     * The three slots are code, message and the inner members of the detail object. Callers pass
     * detail as ready-quoted "key":"value" text and the template adds the braces, so an empty
     * third argument renders "detail":{}.
     */
    private static final String ERROR_MESSAGE = "{\"errors\":[{\"code\":\"%s\",\"message\":\"%s\",\"detail\":{%s}}]}";
    /**
     * Use this for errors without detail. The detail member is JSON null and only code and message
     * are filled.
     */
    private static final String ERROR_MESSAGE_EMPTY = "{\"errors\":[{\"code\":\"%s\",\"message\":\"%s\",\"detail\":null}]}";

    /**
     * Token-auth challenge: realm is the token endpoint URL and service names the registry.
     */
    private static final String AUTH_CHALLENGE = "Bearer realm=\"%s\",service=\"%s\"";
    /**
     * Appended to the challenge only when a scope type is given. For example, type "repository",
     * repo "app" and action "pull" give ,scope="repository:app:pull".
     */
    private static final String AUTH_CHALLENGE_SCOPE = ",scope=\"%s:%s:%s\"";

    private DockerV2Errors() {
        // Utility class
    }

    /**
     * Return Internal error in case delete operation fails
     *
     * @return Response for request.
     */
    public static Response internalErrorDelete(List<String> failedManifests) {
        // The list's toString, e.g. [a, b], is written as one JSON string under "paths", not as a
        // JSON array.
        String unsuccessfulManifestDeletionMessage = String.format(ERROR_MESSAGE, "INTERNAL_ERROR",
                "Failed to delete the following manifests:", "\"paths\":\"" + failedManifests.toString() + "\"");
        return Response.status(500).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                header("Content-Length", unsuccessfulManifestDeletionMessage.length()).
                entity(unsuccessfulManifestDeletionMessage).
                build();
    }

    /**
     * Return Not Found error for a blob unknown to the registry
     *
     * @return Response for request.
     */
    public static Response blobUnknown(String digest) {
        // The detail names the unknown digest under blobSum.
        String unknownBlobMsg = String.format(ERROR_MESSAGE, "BLOB_UNKNOWN", "blob unknown to registry", "\"blobSum\":\"" + digest + "\"");
        return Response.status(404).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                header("Content-Length", unknownBlobMsg.length()).
                entity(unknownBlobMsg).
                build();
    }

    /**
     * Return Bad Request error in case the blob upload is invalid
     *
     * @return Response for request.
     */
    public static Response blobUploadInvalid(Object message) {
        return Response.status(400).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "BLOB_UPLOAD_INVALID", "There was an error processing the upload and it must be restarted.", "\"description\":\"" + message + "\"")).
                build();
    }

    /**
     * Return Bad Request error in case the provided length does not match the content length
     *
     * @return Response for request.
     */
    public static Response blobUploadSizeInvalid(Object message) {
        return Response.status(400).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "SIZE_INVALID", "provided length did not match content length", "\"description\":\"" + message + "\"")).
                build();
    }

    /**
     * Return Bad Request error in case the manifest is invalid
     *
     * @return Response for request.
     */
    public static Response manifestInvalid(Object message) {
        // This is the one template caller that escapes quotes and newlines in the description, so
        // a line break becomes the two characters \n. A null message is written as "null".
        return Response.status(400).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "MANIFEST_INVALID", "manifest invalid", "\"description\":\"" + String.valueOf(message).replace("\"", "\\\"").replace("\n", "\\n") + "\"")).
                build();
    }

    public static Response manifestUnknown(String manifest) {
        return Response.status(404).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "MANIFEST_UNKNOWN", "The named manifest is not known to the registry.",
                        "\"manifest\":\"" + manifest + "\"")).
                build();
    }

    public static Response buildUnauthorizedResponse(String message) {
        // A null or empty message falls back to the default push-permission text.
        String errorMessage = StringUtils.isEmpty(message) ?
                "The client does not have permission to push to the repository." : message;
        // The status is 403 even though the error code string is UNAUTHORIZED. The empty detail
        // argument renders "detail":{}.
        return Response.status(403).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "UNAUTHORIZED", errorMessage, "")).
                build();
    }

    public static Response unauthorized(String tokenUrl, String registryService) {
        // This overload sends no scope, so the challenge has only realm and service.
        return unauthorized(tokenUrl, registryService, null, null, null);
    }

    public static Response unauthorized(String tokenUrl, String registryService, String scopeType, String repo, String scope) {
        // The scope is added only when scopeType is non-null. Null repo or scope values are
        // formatted as the text "null".
        String scopeStr = (scopeType != null) ? String.format(AUTH_CHALLENGE_SCOPE, scopeType, repo, scope) : "";
        return Response.status(401).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                header("WWW-Authenticate", String.format(AUTH_CHALLENGE, tokenUrl, registryService) + scopeStr).
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE_EMPTY, "UNAUTHORIZED", "authentication required")).
                build();
    }

    /**
     * err is appended after a colon only when it is non-null.
     */
    public static Response unauthorizedManifest(String manifest, String err) {
        return Response.status(403).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "UNAUTHORIZED", "The client does not have permission for manifest" +
                        ((err != null) ? ": " + err : ""), "\"manifest\":\"" + manifest + "\"")).
                build();
    }

    public static Response invalidCredentials(String manifest, String err) {
        // Reported as 404 with code NOT FOUND. err is appended after a colon only when it is
        // non-null.
        return Response.status(404).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "NOT FOUND", "Invalid username/password configured for Remote Docker repository" +
                        ((err != null) ? ": " + err : ""), "\"manifest\":\"" + manifest + "\"")).
                build();
    }

    public static Response nameUnknown(String dockerRepo) {
        return Response.status(404).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "NAME_UNKNOWN", "Repository name not known to registry.", "\"name\":\"" + dockerRepo + "\"")).
                build();
    }

    public static Response noTagsFound(String dockerRepo) {
        return Response.status(404).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "NO_TAGS_FOUND", "No tags for image found in registry.", "\"name\":\"" + dockerRepo + "\"")).
                build();
    }

    /**
     * Builds a response for blocked resources based on the provided parameters.
     *
     * <p>This method constructs an error response when access to a Docker
     * resource is denied.</p>
     *
     * <p>The generated response includes:</p>
     * <ul>
     *   <li>HTTP 403 Forbidden status code</li>
     *   <li>Docker-Distribution-Api-Version header</li>
     *   <li>JSON error message with DENIED code</li>
     *   <li>Manifest path information</li>
     *   <li>Additional custom headers from the provided map</li>
     * </ul>
     *
     * @param dockerRepo        the Docker repository name
     * @param tag               the image tag (optional, can be null)
     * @param err               the error message describing why access was denied
     * @param additionalHeaders headers to include in the response
     * @return a Response object configured as a Docker Registry HTTP API V2 error response
     */
    public static Response blockedResource(String dockerRepo, @Nullable String tag, @Nonnull String err, @Nonnull Map<String, Object> additionalHeaders) {
        // A null or blank tag leaves just the repo name. Otherwise the tag is joined with "/", so
        // "lib/app" and "1.0" give "lib/app/1.0".
        String manifest = StringUtils.isBlank(tag) ? dockerRepo : String.join("/", dockerRepo, tag);
        Response.ResponseBuilder responseBuilder = Response.status(403).
                header("Docker-Distribution-Api-Version", "registry/2.0").
                type(MediaType.APPLICATION_JSON_TYPE).
                entity(String.format(ERROR_MESSAGE, "DENIED", err,
                        "\"manifest\":\"" + manifest + "\""));

        // Add the provided headers to the response
        for (Map.Entry<String, Object> header : additionalHeaders.entrySet()) {
            // ResponseBuilder.header adds a value alongside any already set for that name. A null
            // value instead removes every value of that name set so far.
            responseBuilder.header(header.getKey(), header.getValue());
        }

        return responseBuilder.build();
    }
}
