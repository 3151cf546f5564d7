/*
 * Holds the shared string constants of the Docker v2 REST layer: the template and query parameter
 * names, storage file names and paths, HTTP header names, and the tokens used in authorization
 * scopes. As interface fields they are implicitly public, static and final.
 */
package org.jalrenor.repomd.docker.v2.rest;

public interface DockerV2ResourceConstants {

    /**
     * Parameter names must equal the template variables in DockerV2Resource paths, for example
     * DOCKER_REPO and "{dockerRepo: .+}".
     */
    String DOCKER_REPO = "dockerRepo";
    String DOCKER_IMAGE = "dockerImage";
    String DIGEST = "digest";
    String SUBJECT = "subject";
    String MEDIA_TYPE = "mediaType";
    String ARTIFACT_TYPE = "artifactType";
    String MOUNT = "mount";
    String UUID = "uuid";
    String TAG = "tag";
    String MANIFEST = "manifest";
    String JSON = ".json";
    String REFERENCE = "reference";
    String FILENAME = "filename";
    String TMP_UPLOADS_DIR = "_uploads";
    String MANIFEST_FILENAME = "manifest.json";
    String MANIFEST_LIST_FILENAME = "list.manifest.json";
    String CATALOG_FILENAME = "repository.catalog";
    String CATALOG_V2_FILENAME = "repository_v2.catalog";
    String CATALOG_FILENAME_PATH = ".jfrog/repository.catalog";
    String CATALOG_V2_FILENAME_PATH = ".jfrog/repository_v2.catalog";
    String TAGS_FILENAME = "tags.json";
    String TAGS_V2_FILENAME = "tags_v2.json";
    String REFERRERS_INDEX_FILENAME = "referrers.json";
    String MARKER_SUFFIX = ".marker";
    /**
     * UUID_HEADER is read from the start-upload response to complete a monolithic POST upload.
     */
    String API_HEADER = "Docker-Distribution-Api-Version";
    String DOCKER_DIGEST_HEADER = "Docker-Content-Digest";
    String DOCKER_OCI_SUBJECT_HEADER = "OCI-Subject";
    String CHECKSUM_SHA1 = "X-Checksum-Sha1";
    String CHECKSUM_SHA256 = "X-Checksum-Sha256";
    String CHECKSUM_MD5 = "X-Checksum-Md5";
    String UUID_HEADER = "Docker-Upload-UUID";
    String DOCKER_REGISTRY_HEADER = "X-Artifactory-Docker-Registry";
    String REGISTRY_VER = "registry/2.0";
    /**
     * DockerV2AuthUtil combines these into a scope such as repository, "library/nginx", "pull", or
     * registry, catalog, "*".
     */
    String REGISTRY = "registry";
    String CATALOG = "catalog";
    String ASTERISK = "*";
    String REPOSITORY = "repository";
    String PULL = "pull";
    String PUSH = "push";
    String DELETE = "delete";

    String BLOBS_PATH = "/blobs/";
    String BLOBS_UPLOADS_PATH = "/blobs/uploads/";

    String DOCKER_REPO_PATH = "dockerRepoPath";

    String ACCESS_TO_CURRENT_REPO = "";
}
