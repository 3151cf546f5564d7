/*
 * Covers image indexes and Docker manifest lists, referrers, and the parent-manifests lookup on
 * the v2 manifest endpoints. Children are built by imageManifest or pushed by pushImage, combined
 * by list into an index body, and then put by tag. Checks go through HTTP and through the Repo
 * paths where tags, digest folders and copied layers are stored. Referrer tests push artifact
 * manifests whose subject names an image's digest, and then query /referrers/<digest>. One test
 * starts a second registry over foreignStorage with a foreign-layers setting.
 */
package org.jalrenor.repomd.docker;

import static org.jalrenor.repomd.docker.RegistryClient.DOCKER_LIST;
import static org.jalrenor.repomd.docker.RegistryClient.DOCKER_MANIFEST;
import static org.jalrenor.repomd.docker.RegistryClient.OCI_INDEX;
import static org.jalrenor.repomd.docker.RegistryClient.OCI_MANIFEST;
import static org.jalrenor.repomd.docker.RegistryClient.bytes;
import static org.jalrenor.repomd.docker.RegistryClient.digest;
import static org.jalrenor.repomd.docker.RegistryClient.header;
import static org.jalrenor.repomd.docker.RegistryClient.text;
import static org.jalrenor.repomd.docker.RegistryManifestsTest.readJson;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.jalrenor.repomd.Repo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryListsAndReferrersTest extends RegistryTestBase {
    /**
     * Artifact type of the first referrer, and of the artifacts pushed in the subject test.
     */
    private static final String SBOM = "application/vnd.example.sbom";

    /**
     * Static, so one folder serves the class; only the second registry in the rewrite test uses
     * it.
     */
    @TempDir
    static Path foreignStorage;

    @Test
    void ociIndexOfChildrenPushedByDigestAndByTagIsStoredAndPulled() {
        // Both child manifests get their config and layer blobs uploaded. byDigest is put under
        // its own digest, while byTag is put under the tag arm64.
        String byDigest = registry.imageManifest("lists", "app", OCI_MANIFEST, "amd64 layer");
        assertEquals(201, registry.putManifest("lists", "app", digest(bytes(byDigest)), OCI_MANIFEST, byDigest).statusCode());
        String byTag = registry.pushImage("lists", "app", "arm64", OCI_MANIFEST, "arm64 layer");
        // Tag multi first holds a single image manifest, which the index then replaces. Afterwards
        // list.manifest.json exists and manifest.json does not.
        registry.pushImage("lists", "app", "multi", OCI_MANIFEST, "single before the list");
        String index = list(OCI_INDEX, OCI_MANIFEST, byDigest, byTag);

        HttpResponse<byte[]> response = registry.putManifest("lists", "app", "multi", OCI_INDEX, index);

        assertEquals(201, response.statusCode(), text(response));
        assertEquals(digest(bytes(index)), header(response, "Docker-Content-Digest"));
        Repo<DockerWorkContext> repo = registry.repo("lists");
        for (String child : new String[]{byDigest, byTag}) {
            // Each child is stored in a folder named after its digest, colon kept, while a layer's
            // file name writes the colon as "__".
            assertTrue(repo.exists("app/" + digest(bytes(child)) + "/manifest.json"));
        }
        assertTrue(repo.exists("app/" + digest(bytes(byTag)) + "/" + digest(bytes("arm64 layer")).replace(":", "__")));
        assertTrue(repo.exists("app/multi/list.manifest.json"));
        assertFalse(repo.exists("app/multi/manifest.json"));

        // An Accept that names the index type gets back the stored bytes unchanged. An Accept that
        // names only the single-manifest type gets 404 MANIFEST_UNKNOWN rather than a child.
        HttpResponse<byte[]> pulled = registry.get("/v2/lists/app/manifests/multi", "Accept", OCI_INDEX + "," + OCI_MANIFEST);
        assertArrayEquals(bytes(index), pulled.body());
        assertEquals(OCI_INDEX, header(pulled, "Content-Type"));
        HttpResponse<byte[]> singleOnly = registry.get("/v2/lists/app/manifests/multi", "Accept", OCI_MANIFEST);
        assertEquals(404, singleOnly.statusCode());
        assertTrue(text(singleOnly).contains("MANIFEST_UNKNOWN"));

        // An index naming that index copies the layers of the image manifest it resolves to.
        assertEquals(201, registry.putManifest("lists", "app", "outer", OCI_INDEX, list(OCI_INDEX, OCI_INDEX, index)).statusCode());
        // "amd64 layer" is the layer of byDigest, the first child of the inner index, so it lands
        // under that inner index's digest folder.
        assertTrue(repo.exists("app/" + digest(bytes(index)) + "/" + digest(bytes("amd64 layer")).replace(":", "__")));
    }

    @Test
    void dockerManifestListIsStoredAndPulled() {
        // The child is a Docker schema 2 manifest, so it carries the Docker config and layer media
        // types.
        String child = registry.pushImage("lists", "docker", "amd64", DOCKER_MANIFEST, "docker layer");
        String manifestList = list(DOCKER_LIST, DOCKER_MANIFEST, child);

        assertEquals(201, registry.putManifest("lists", "docker", "latest", DOCKER_LIST, manifestList).statusCode());
        // An Accept naming both types gets back the list as stored, with the list content type.
        HttpResponse<byte[]> pulled = registry.get("/v2/lists/docker/manifests/latest", "Accept", DOCKER_LIST + "," + DOCKER_MANIFEST);
        assertArrayEquals(bytes(manifestList), pulled.body());
        assertEquals(DOCKER_LIST, header(pulled, "Content-Type"));
    }

    @Test
    void listNamingAManifestNeverPushedIsAnsweredManifestUnknown() {
        // imageManifest uploads the config and layer blobs but never puts the manifest itself. The
        // list is therefore refused, and no list file appears under the tag.
        String child = registry.imageManifest("lists", "missing", OCI_MANIFEST, "never pushed manifest");
        HttpResponse<byte[]> response = registry.putManifest("lists", "missing", "latest", OCI_INDEX, list(OCI_INDEX, OCI_MANIFEST, child));

        assertEquals(404, response.statusCode());
        assertTrue(text(response).contains("MANIFEST_UNKNOWN"), text(response));
        assertFalse(registry.repo("lists").exists("missing/latest/list.manifest.json"));
    }

    @Test
    void listNamingTheOriginalDigestOfARewrittenChildStoresItsNewDigest() {
        // A second registry with the foreign-layers-base-url setting, stopped when the try block
        // ends.
        try (RegistryClient foreign = new RegistryClient(foreignStorage, "foreign-layers-base-url", "http://foreign.example")) {
            String pushed = RegistryManifestsTest.foreignImageManifest(foreign, "foreign", "app");
            HttpResponse<byte[]> child = foreign.putManifest("foreign", "app", "windows", DOCKER_MANIFEST, pushed);
            String newDigest = header(child, "Docker-Content-Digest");

            // The list names the digest of the bytes that were sent, yet the stored list is
            // expected to carry the Docker-Content-Digest answered when that child was put.
            HttpResponse<byte[]> response = foreign.putManifest("foreign", "app", "latest", DOCKER_LIST, list(DOCKER_LIST, DOCKER_MANIFEST, pushed));

            assertEquals(201, response.statusCode(), text(response));
            JsonNode stored = readJson(text(foreign.get("/v2/foreign/app/manifests/latest", "Accept", DOCKER_LIST)));
            assertEquals(newDigest, stored.at("/manifests/0/digest").asText());
        }
    }

    @Test
    void referrersOfASubjectAreAnsweredAsAnOciIndex() {
        String image = registry.pushImage("referrers", "app", "1.0", OCI_MANIFEST, "subject layer");
        String subject = digest(bytes(image));
        // The SBOM artifact is put by digest, with its subject naming the image's manifest digest.
        String sbom = pushArtifact("app", subject, SBOM);

        // The path has the form /v2/<repoKey>/<image>/referrers/<subject digest>.
        HttpResponse<byte[]> response = registry.get("/v2/referrers/app/referrers/" + subject);

        assertEquals(200, response.statusCode(), text(response));
        assertEquals(OCI_INDEX, header(response, "Content-Type"));
        JsonNode referrers = readJson(text(response));
        assertEquals(OCI_INDEX, referrers.path("mediaType").asText());
        assertEquals(1, referrers.path("manifests").size());
        JsonNode descriptor = referrers.at("/manifests/0");
        // The descriptor takes its media type, digest and size from the artifact manifest's bytes
        // and copies its artifactType. Without a query, the OCI-Filters-Applied header is absent.
        assertEquals(OCI_MANIFEST, descriptor.path("mediaType").asText());
        assertEquals(digest(bytes(sbom)), descriptor.path("digest").asText());
        assertEquals(bytes(sbom).length, descriptor.path("size").asInt());
        assertEquals(SBOM, descriptor.path("artifactType").asText());
        assertNull(header(response, "OCI-Filters-Applied"));

        // A second artifact on the same subject raises the count to 2. The artifactType query then
        // keeps only the signature and names the filter it applied.
        String signature = pushArtifact("app", subject, "application/vnd.example.signature");
        assertEquals(2, readJson(text(registry.get("/v2/referrers/app/referrers/" + subject))).path("manifests").size());

        HttpResponse<byte[]> filtered = registry.get("/v2/referrers/app/referrers/" + subject + "?artifactType=application/vnd.example.signature");
        assertEquals("artifactType", header(filtered, "OCI-Filters-Applied"));
        JsonNode kept = readJson(text(filtered)).path("manifests");
        assertEquals(1, kept.size());
        assertEquals(digest(bytes(signature)), kept.at("/0/digest").asText());
    }

    @Test
    void subjectWithoutReferrersAndUnknownImageAnswerAnEmptyIndex() {
        registry.pushImage("referrers", "lonely", "1.0", OCI_MANIFEST, "lonely layer");
        // Both "lonely", which exists but has no referrers, and "nothing", which was never pushed,
        // answer 200 with an empty manifests array for an unknown subject.
        for (String image : new String[]{"lonely", "nothing"}) {
            HttpResponse<byte[]> response = registry.get("/v2/referrers/" + image + "/referrers/" + digest(bytes("no subject")));
            assertEquals(200, response.statusCode());
            assertEquals("[]", readJson(text(response)).path("manifests").toString());
        }
    }

    @Test
    void pushingAnArtifactWithASubjectAnswersOciSubject() {
        String subject = digest(bytes(registry.pushImage("referrers", "signed", "1.0", OCI_MANIFEST, "signed layer")));
        // This artifact is put under the tag "sig" rather than by digest, and the response still
        // reports its subject as OCI-Subject.
        HttpResponse<byte[]> response = registry.putManifest("referrers", "signed", "sig", OCI_MANIFEST,
                artifactManifest("signed", subject, SBOM));
        assertEquals(201, response.statusCode(), text(response));
        assertEquals(subject, header(response, "OCI-Subject"));
    }

    @Test
    void parentManifestsAreTheListsHoldingTheTagsManifest() {
        // The same index is put under both 1.0 and latest, while other holds an index of an
        // unrelated image.
        String child = registry.pushImage("parents", "app", "child", OCI_MANIFEST, "child layer");
        String index = list(OCI_INDEX, OCI_MANIFEST, child);
        registry.putManifest("parents", "app", "1.0", OCI_INDEX, index);
        registry.putManifest("parents", "app", "latest", OCI_INDEX, index);
        registry.putManifest("parents", "app", "other", OCI_INDEX, list(OCI_INDEX, OCI_MANIFEST,
                registry.pushImage("parents", "app", "unrelated", OCI_MANIFEST, "unrelated layer")));

        // Looking up tag "child" finds the one index that holds its manifest, with both of its
        // tags. A blank tag answers 400 and an unknown tag answers 404.
        HttpResponse<byte[]> response = parents("app", "child");

        assertEquals(200, response.statusCode(), text(response));
        JsonNode parents = readJson(text(response)).path("parentManifestLists");
        assertEquals(1, parents.size());
        assertEquals("app", parents.at("/0/dockerRepository").asText());
        assertEquals(digest(bytes(index)), parents.at("/0/digest").asText());
        assertEquals(2, parents.at("/0/tags").size());
        assertEquals(400, parents("app", " ").statusCode());
        assertEquals(404, parents("app", "unknown").statusCode());
    }

    private HttpResponse<byte[]> parents(String image, String tag) {
        // POSTs a JSON body naming the image as dockerRepository and the tag.
        return registry.send("POST", "/v2/parents/parentManifests",
                bytes("{\"dockerRepository\":\"" + image + "\",\"tag\":\"" + tag + "\"}"), "Content-Type", "application/json");
    }

    /**
     * Pushes, by digest as artifact clients do, an artifact manifest naming the subject.
     */
    private String pushArtifact(String image, String subject, String artifactType) {
        String manifest = artifactManifest(image, subject, artifactType);
        // Put by the digest of its own bytes, so the reference equals the content digest.
        HttpResponse<byte[]> response = registry.putManifest("referrers", image, digest(bytes(manifest)), OCI_MANIFEST, manifest);
        assertEquals(201, response.statusCode(), text(response));
        return manifest;
    }

    private String artifactManifest(String image, String subject, String artifactType) {
        // The config is the two-byte blob "{}", which matches the size 2 in the template. The
        // layer text is derived from artifactType, so each type gives a distinct layer and
        // manifest.
        String empty = registry.pushBlob("referrers", image, bytes("{}"));
        String layer = registry.pushBlob("referrers", image, bytes(artifactType + " content"));
        return """
                {"schemaVersion":2,"mediaType":"%s","artifactType":"%s",
                 "config":{"mediaType":"application/vnd.oci.empty.v1+json","digest":"%s","size":2},
                 "layers":[{"mediaType":"application/octet-stream","digest":"%s","size":%d}],
                 "subject":{"mediaType":"%s","digest":"%s","size":1}}"""
                .formatted(OCI_MANIFEST, artifactType, empty, layer, bytes(artifactType + " content").length, OCI_MANIFEST, subject);
    }

    private static String list(String listType, String childType, String... children) {
        StringBuilder entries = new StringBuilder();
        // Children take architectures by position, amd64 then arm64, so at most two children can
        // be passed.
        String[] architectures = {"amd64", "arm64"};
        for (int i = 0; i < children.length; i++) {
            entries.append(i > 0 ? "," : "").append("""
                    {"mediaType":"%s","digest":"%s","size":%d,"platform":{"os":"linux","architecture":"%s"}}"""
                    .formatted(childType, digest(bytes(children[i])), bytes(children[i]).length, architectures[i]));
        }
        // The entries are joined with commas into one manifests array under the given list media
        // type.
        return "{\"schemaVersion\":2,\"mediaType\":\"" + listType + "\",\"manifests\":[" + entries + "]}";
    }
}
