/*
 * Exercises host-level registry operations end to end, through HTTP calls and direct checks on the
 * repositories. It covers promotion of a tag or a whole repository between repositories,
 * background migration of v1 tags into signed schema 1 manifests, and removal of orphan files by
 * DockerTagBlobsCleaner. It also checks the bearer challenge sent to requests without
 * authorization. Data comes from LegacyV1ApiTest.pushTaggedImages and registry.pushImage. The
 * cleanup tests backdate files in the storage folder so that the cleaner's ignore period decides
 * what is removed.
 */
package org.jalrenor.repomd.docker;

import static org.jalrenor.repomd.docker.LegacyV1ApiTest.pushTaggedImages;
import static org.jalrenor.repomd.docker.LegacyV1ApiTest.putJson;
import static org.jalrenor.repomd.docker.RegistryClient.OCI_INDEX;
import static org.jalrenor.repomd.docker.RegistryClient.OCI_MANIFEST;
import static org.jalrenor.repomd.docker.RegistryClient.SCHEMA1_SIGNED;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.jalrenor.repomd.docker.v2.helpers.DockerTagBlobsCleaner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostCallsTest extends RegistryTestBase {
    @TempDir
    static Path tokenStorage;

    @Test
    void promotionCopiesATagWithItsLayers() {
        pushTaggedImages(registry, "promote", "ns/app");

        // Copy promotion of the latest tag, whose content is cc0001, must bring cc0001, pp0001 and
        // gg0001 but not xx0001, the image of the other tag. The source keeps its tag.
        assertEquals(200, promote("promote", "{\"targetRepo\":\"copied\",\"dockerRepository\":\"ns/app\",\"tag\":\"latest\",\"copy\":true}"));

        Repo<DockerWorkContext> target = registry.repo("copied");
        String tagJson = DockerUtils.tagJsonPath("ns/app", "latest");
        assertEquals("latest", target.getAttribute(tagJson, "docker.tag.name"));
        assertEquals("cc0001", target.getAttribute(tagJson, "docker.tag.content"));
        for (String id : List.of("cc0001", "pp0001", "gg0001")) {
            assertTrue(target.exists(DockerUtils.imageBinaryPath(id)));
            assertEquals(id, target.getAttribute(DockerUtils.imagePath(id), "docker.imageId"));
            assertEquals("0", target.getAttribute(DockerUtils.imagePath(id), "docker.size"));
        }
        assertFalse(target.exists(DockerUtils.imagePath("xx0001")));
        JsonNode images = readJson(text(registry.get("/api/docker/copied/v1/repositories/ns/app/images")));
        // The target's v1 images index lists exactly the three copied ids.
        assertEquals(Set.of("cc0001", "pp0001", "gg0001"), Set.copyOf(images.findValuesAsText("id")));
        assertTrue(registry.repo("promote").exists(tagJson));
    }

    @Test
    void promotionWithoutCopyMovesTheTagAndPrunesTheSource() {
        pushTaggedImages(registry, "move", "ns/app");

        // Without copy, the tag and the images cc0001 and pp0001 leave the source, while gg0001
        // stays there.
        assertEquals(200, promote("move", "{\"targetRepo\":\"moved\",\"dockerRepository\":\"ns/app\",\"tag\":\"latest\",\"copy\":false}"));

        Repo<DockerWorkContext> source = registry.repo("move");
        assertFalse(source.exists(DockerUtils.tagJsonPath("ns/app", "latest")));
        assertFalse(source.exists(DockerUtils.imagePath("cc0001")));
        assertFalse(source.exists(DockerUtils.imagePath("pp0001")));
        assertTrue(source.exists(DockerUtils.imagePath("gg0001")));
        assertTrue(registry.repo("moved").exists(DockerUtils.imageBinaryPath("cc0001")));
    }

    @Test
    void promotionWithoutATagCopiesOrMovesTheWholeRepository() {
        pushTaggedImages(registry, "whole", "ns/app");

        // With no tag in the body, the whole repository is copied: both tags, all four images and
        // the layer content. The source stays intact.
        assertEquals(200, promote("whole", "{\"targetRepo\":\"wholecopy\",\"dockerRepository\":\"ns/app\",\"copy\":true}"));

        String v1 = "/v1/repositories/ns/app";
        assertEquals(readJson("{\"latest\":\"cc0001\",\"other\":\"xx0001\"}"), readJson(text(registry.get("/api/docker/wholecopy" + v1 + "/tags"))));
        assertEquals(4, readJson(text(registry.get("/api/docker/wholecopy" + v1 + "/images"))).size());
        assertEquals("layer of xx0001", text(registry.get("/api/docker/wholecopy/v1/images/xx0001/layer")));
        assertEquals(4, readJson(text(registry.get("/api/docker/whole" + v1 + "/images"))).size());
        assertTrue(registry.repo("whole").exists(DockerUtils.tagJsonPath("ns/app", "latest")));
        assertTrue(registry.repo("whole").exists(DockerUtils.imageBinaryPath("cc0001")));

        // The second promotion moves the whole repository. The target gets both tags and the index
        // images file, and the source loses that file and gg0001.
        assertEquals(200, promote("whole", "{\"targetRepo\":\"wholetarget\",\"dockerRepository\":\"ns/app\",\"copy\":false}"));

        Repo<DockerWorkContext> target = registry.repo("wholetarget");
        assertTrue(target.exists(DockerUtils.tagJsonPath("ns/app", "latest")));
        assertTrue(target.exists(DockerUtils.tagJsonPath("ns/app", "other")));
        assertTrue(target.exists(DockerUtils.imageBinaryPath("xx0001")));
        assertEquals("ns/app", target.getAttribute(DockerUtils.repoIndexImagesPath("ns/app"), "docker.repoName"));
        assertFalse(registry.repo("whole").exists(DockerUtils.repoIndexImagesPath("ns/app")));
        assertFalse(registry.repo("whole").exists(DockerUtils.imagePath("gg0001")));
    }

    @Test
    void promotionOfAMissingTagOrIntoAReadOnlyTargetIsRefused() {
        pushTaggedImages(registry, "refused", "ns/app");
        assertEquals(404, promote("refused", "{\"targetRepo\":\"anywhere\",\"dockerRepository\":\"ns/app\",\"tag\":\"nope\",\"copy\":true}"));

        // A read-only target answers 401 and no tag file is written there.
        registry.repo("readonly").setReadOnly(true);
        assertEquals(401, promote("refused", "{\"targetRepo\":\"readonly\",\"dockerRepository\":\"ns/app\",\"tag\":\"latest\",\"copy\":true}"));
        assertFalse(registry.repo("readonly").exists(DockerUtils.tagJsonPath("ns/app", "latest")));
    }

    @Test
    void migrationWritesASignedSchema1ManifestPerV1Tag() throws Exception {
        pushTaggedImages(registry, "v1source", "ns/app");
        // Adds a second v1 repository, solo, with one image and tag 1.0, so the migration has to
        // cover two repositories.
        LegacyV1ApiTest.pushImage(registry, "v1source", "ss0001", null);
        putJson(registry, "/api/docker/v1source/v1/repositories/solo", "[{\"id\":\"ss0001\"}]");
        putJson(registry, "/api/docker/v1source/v1/repositories/solo/tags/1.0", "\"ss0001\"");

        // Migration answers 202 and runs in the background, so each expected manifest is polled
        // for with awaitFile.
        assertEquals(202, migrate("v1source", "{\"targetRepo\":\"v2target\"}"));

        Repo<DockerWorkContext> target = registry.repo("v2target");
        awaitFile(target, "ns/app/latest/manifest.json");
        awaitFile(target, "ns/app/other/manifest.json");
        awaitFile(target, "solo/1.0/manifest.json");
        HttpResponse<byte[]> manifest = registry.get("/v2/v2target/ns/app/manifests/latest", "Accept", SCHEMA1_SIGNED);
        assertEquals(200, manifest.statusCode(), text(manifest));
        assertArrayEquals(IOUtils.toByteArray(target.read("ns/app/latest/manifest.json")), manifest.body());
        JsonNode schema1 = readJson(text(manifest));
        assertEquals("ns/app", schema1.path("name").asText());
        assertEquals(1, schema1.path("signatures").size());
        assertEquals(3, schema1.path("fsLayers").size());
        // The first fsLayers entry is the layer of cc0001. Its blobSum must be that layer's
        // digest, and the blob must be served from the target.
        String blobSum = schema1.at("/fsLayers/0/blobSum").asText();
        assertEquals(digest(bytes("layer of cc0001")), blobSum);
        assertEquals("layer of cc0001", text(registry.get("/v2/v2target/ns/app/blobs/" + blobSum)));
        // Fetching by the returned Docker-Content-Digest must give the same bytes as fetching by
        // tag.
        String digest = header(manifest, "Docker-Content-Digest");
        assertArrayEquals(manifest.body(), registry.get("/v2/v2target/ns/app/manifests/" + digest, "Accept", SCHEMA1_SIGNED).body());

        // A second migration of library/solo:1.0 must leave the manifest already written byte for
        // byte the same.
        byte[] migrated = IOUtils.toByteArray(target.read("solo/1.0/manifest.json"));
        assertEquals(202, migrate("v1source", "{\"targetRepo\":\"v2target\",\"dockerRepository\":\"library/solo\",\"tag\":\"1.0\"}"));
        // The fixed wait gives the background job time to rewrite the file before it is compared.
        Thread.sleep(1000);
        assertArrayEquals(migrated, IOUtils.toByteArray(target.read("solo/1.0/manifest.json")));
    }

    @Test
    void migrationOfOneRepositoryLeavesTheOthers() throws Exception {
        pushTaggedImages(registry, "v1partial", "ns/app");
        pushTaggedImages(registry, "v1partial", "ns/skipped");

        assertEquals(202, migrate("v1partial", "{\"targetRepo\":\"v2partial\",\"dockerRepository\":\"ns/app\"}"));

        awaitFile(registry.repo("v2partial"), "ns/app/latest/manifest.json");
        awaitFile(registry.repo("v2partial"), "ns/app/other/manifest.json");
        assertFalse(registry.repo("v2partial").exists("ns/skipped"));
    }

    @Test
    void orphanLayersOlderThanTheIgnorePeriodAreRemoved() throws Exception {
        String manifest = registry.pushImage("cleanup", "app", "1.0", OCI_MANIFEST, "referenced");
        Repo<DockerWorkContext> repo = registry.repo("cleanup");
        // Files ending in txt are excluded from cleanup. The finally block resets the list so
        // other tests see no exclusions.
        registry.host().orphanLayersCleanupExcludeExtensions = List.of("txt");
        try {
            String orphan = "sha256__" + DigestUtils.sha256Hex("orphan");
            String fresh = "sha256__" + DigestUtils.sha256Hex("fresh");
            repo.write("app/1.0/" + orphan, new ByteArrayInputStream(bytes("orphan")));
            repo.write("app/1.0/notes.txt", new ByteArrayInputStream(bytes("kept by extension")));
            // Aging runs before fresh is written, so fresh is not aged with the other files. Its
            // time is set to one minute ago, inside the cleaner's ignore period.
            ageFolder("cleanup/app/1.0", Duration.ofDays(2));
            repo.write("app/1.0/" + fresh, new ByteArrayInputStream(bytes("fresh")));
            Files.setLastModifiedTime(storage.resolve("cleanup/app/1.0/" + fresh), FileTime.from(Instant.now().minus(Duration.ofMinutes(1))));

            // With every folder file two days old except fresh, orphan is the only file that is
            // unreferenced, old enough and not excluded, so the count is 1.
            DockerTagBlobsCleaner cleaner = new DockerTagBlobsCleaner(24);
            cleaner.removeUnreferencedBlobs(repo, "app/1.0/manifest.json", "app", "1.0");

            assertEquals(1, cleaner.getNumOfDeletedUnreferencedBlobs());
            assertFalse(repo.exists("app/1.0/" + orphan));
            assertTrue(repo.exists("app/1.0/" + fresh));
            assertTrue(repo.exists("app/1.0/notes.txt"));
            assertTrue(repo.exists("app/1.0/manifest.json"));
            JsonNode json = readJson(manifest);
            // Blob files are named by digest with the colon replaced by two underscores. The
            // config and the first layer named in the manifest must survive.
            assertTrue(repo.exists("app/1.0/" + json.at("/config/digest").asText().replace(":", "__")));
            assertTrue(repo.exists("app/1.0/" + json.at("/layers/0/digest").asText().replace(":", "__")));
        } finally {
            registry.host().orphanLayersCleanupExcludeExtensions = List.of();
        }
    }

    @Test
    void orphanCleanupOfAListKeepsTheChildrenItNames() throws Exception {
        String child = registry.pushImage("cleanup", "multi", "child", OCI_MANIFEST, "child");
        // An OCI index whose only entry is the child manifest, given by its digest and size.
        String index = "{\"schemaVersion\":2,\"mediaType\":\"" + OCI_INDEX + "\",\"manifests\":[{\"mediaType\":\"" + OCI_MANIFEST
                + "\",\"digest\":\"" + digest(bytes(child)) + "\",\"size\":" + bytes(child).length + "}]}";
        assertEquals(201, registry.putManifest("cleanup", "multi", "1.0", OCI_INDEX, index).statusCode());
        Repo<DockerWorkContext> repo = registry.repo("cleanup");
        String named = digest(bytes(child)).replace(":", "__");
        String orphan = digest(bytes("old child")).replace(":", "__");
        // Both files go under the list's tag folder. The one named by the index digest must
        // survive, and the other is the orphan.
        repo.write("multi/1.0/" + named, new ByteArrayInputStream(bytes(child)));
        repo.write("multi/1.0/" + orphan, new ByteArrayInputStream(bytes("old child")));
        ageFolder("cleanup/multi/1.0", Duration.ofDays(2));

        DockerTagBlobsCleaner cleaner = new DockerTagBlobsCleaner(24);
        cleaner.removeUnreferencedBlobs(repo, "multi/1.0/list.manifest.json", "multi", "1.0");

        assertEquals(1, cleaner.getNumOfDeletedUnreferencedBlobs());
        assertFalse(repo.exists("multi/1.0/" + orphan));
        assertTrue(repo.exists("multi/1.0/" + named));
        assertTrue(repo.exists("multi/1.0/list.manifest.json"));
    }

    @Test
    void requestsWithoutAuthorizationAreChallengedWithTheirScope() {
        // A client for a host that answers with bearer challenges for the given realm and service.
        // The first requests send no Authorization header.
        try (RegistryClient guarded = new RegistryClient(tokenStorage, "token-realm", "https://auth.example/token",
                "token-service", "registry.example")) {
            String challenge = "Bearer realm=\"https://auth.example/token\",service=\"registry.example\"";
            HttpResponse<byte[]> pull = guarded.get("/v2/repo/lib/app/manifests/1.0");
            assertEquals(401, pull.statusCode());
            // The scope follows the request. GET asks for pull, PUT for pull,push, DELETE for
            // delete and the catalog for registry:catalog:*, while /v2/ gets no scope.
            assertEquals(challenge + ",scope=\"repository:repo/lib/app:pull\"", header(pull, "WWW-Authenticate"));
            assertEquals(challenge + ",scope=\"repository:repo/lib/app:pull,push\"",
                    header(guarded.send("PUT", "/v2/repo/lib/app/manifests/1.0", bytes("{}")), "WWW-Authenticate"));
            assertEquals(challenge + ",scope=\"repository:repo/lib/app:delete\"",
                    header(guarded.send("DELETE", "/v2/repo/lib/app/manifests/1.0", null), "WWW-Authenticate"));
            assertEquals(challenge + ",scope=\"registry:catalog:*\"", header(guarded.get("/v2/repo/_catalog"), "WWW-Authenticate"));
            assertEquals(challenge, header(guarded.get("/v2/"), "WWW-Authenticate"));

            // A request to /v2/ with the bearer value "any" gets 200 and no challenge, and the v1
            // ping answers 200 with no header.
            HttpResponse<byte[]> signedIn = guarded.get("/v2/", "Authorization", "Bearer any");
            assertEquals(200, signedIn.statusCode());
            assertNull(header(signedIn, "WWW-Authenticate"));
            assertEquals(200, guarded.get("/api/docker/repo/v1/_ping").statusCode());
        }
    }

    private static int promote(String repoKey, String body) {
        // POSTs the JSON body to the promote endpoint and returns only the status code; migrate
        // below does the same for its endpoint.
        return registry.send("POST", "/api/docker/" + repoKey + "/promote", bytes(body), "Content-Type", "application/json").statusCode();
    }

    private static int migrate(String repoKey, String body) {
        return registry.send("POST", "/api/docker/" + repoKey + "/migrate", bytes(body), "Content-Type", "application/json").statusCode();
    }

    /**
     * Migration runs in the background: waits up to ten seconds for the file.
     */
    private static void awaitFile(Repo<DockerWorkContext> repo, String path) throws InterruptedException {
        // 100 polls of 100 ms make the ten second limit, and the final assert names the path that
        // never appeared.
        for (int i = 0; i < 100 && !repo.exists(path); i++) {
            Thread.sleep(100);
        }
        assertTrue(repo.exists(path), path);
    }

    private static void ageFolder(String folder, Duration age) throws IOException {
        // Sets every file directly in the folder to the given age; try-with-resources closes the
        // listing stream.
        try (var files = Files.list(storage.resolve(folder))) {
            for (Path file : files.toList()) {
                Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(age)));
            }
        }
    }
}
