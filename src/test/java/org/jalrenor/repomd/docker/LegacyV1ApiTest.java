/*
 * Drives the legacy v1 Docker registry endpoints under /api/docker/<repoKey>/v1 over HTTP through
 * the inherited registry client, then checks both the responses and what the backing Repo holds.
 * An image is pushed as its JSON document followed by its layer. A repository gets an image index
 * and tags by PUT, and deletions are checked against storage paths built by DockerUtils. The
 * static helpers pushImage, pushTaggedImages and putJson take any RegistryClient, so other test
 * classes can build the same fixtures. Tests keep their data apart by repo key or by repository
 * name.
 */
package org.jalrenor.repomd.docker;

import static org.jalrenor.repomd.docker.RegistryClient.bytes;
import static org.jalrenor.repomd.docker.RegistryClient.header;
import static org.jalrenor.repomd.docker.RegistryClient.text;
import static org.jalrenor.repomd.docker.RegistryManifestsTest.readJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.junit.jupiter.api.Test;

class LegacyV1ApiTest extends RegistryTestBase {

    @Test
    void pingAnswersStandalone() {
        // The repo key v1repo has nothing pushed to it. The body is expected as lowercase "true",
        // while the standalone header is expected as "True".
        HttpResponse<byte[]> response = registry.get("/api/docker/v1repo/v1/_ping");
        assertEquals(200, response.statusCode());
        assertEquals("true", text(response));
        assertEquals("True", header(response, "X-Docker-Registry-Standalone"));
    }

    @Test
    void imagesArePushedAndPulledWithTheirAncestry() throws Exception {
        // Builds a three-image chain with the root first: gg0001 is the parent of pp0001, which is
        // the parent of cc0001.
        pushImage(registry, "images", "gg0001", null);
        pushImage(registry, "images", "pp0001", "gg0001");
        pushImage(registry, "images", "cc0001", "pp0001");
        String v1 = "/api/docker/images/v1/images/cc0001";
        // Ancestry is listed from the image itself up to the root: cc0001, then pp0001, then
        // gg0001.
        assertEquals("[\"cc0001\",\"pp0001\",\"gg0001\"]", readJson(text(registry.get(v1 + "/ancestry"))).toString());

        // Reads the checksum stored for cc0001 straight from the repo, taking the first element of
        // its JSON array. It then replays that value as X-Docker-Checksum-Payload: the stored
        // value answers "true", and the made-up "sha256:00" answers 400.
        String stored = readJson(IOUtils.toString(registry.repo("images").read(DockerUtils.imageChecksumPath("cc0001")),
                StandardCharsets.UTF_8)).get(0).asText();
        assertEquals("true", text(registry.send("PUT", v1 + "/checksum", null, "X-Docker-Checksum-Payload", stored)));
        assertEquals(400, registry.send("PUT", v1 + "/checksum", null, "X-Docker-Checksum-Payload", "sha256:00").statusCode());
        // The JSON is answered exactly as pushImage sent it, with the parent field included.
        assertEquals("{\"id\":\"cc0001\",\"parent\":\"pp0001\"}", text(registry.get(v1 + "/json")));
        assertEquals("layer of cc0001", text(registry.get(v1 + "/layer")));

        // An image whose parent is an explicit JSON null is a root, so its ancestry holds only
        // itself. Ancestry is answered here even though no layer was put for aa0001.
        String root = "/api/docker/images/v1/images/aa0001";
        assertEquals(200, registry.send("PUT", root + "/json", bytes("{\"id\":\"aa0001\",\"parent\":null}")).statusCode());
        assertEquals("[\"aa0001\"]", readJson(text(registry.get(root + "/ancestry"))).toString());
    }

    @Test
    void imageWithOnlyItsJsonIsNotFound() {
        // Only the JSON is put, with no layer. The test expects 404 for both the JSON and the
        // layer, so an image counts as present only once its layer is stored too.
        registry.send("PUT", "/api/docker/images/v1/images/jj0001/json", bytes("{\"id\":\"jj0001\"}"));
        assertEquals(404, registry.get("/api/docker/images/v1/images/jj0001/json").statusCode());
        assertEquals(404, registry.get("/api/docker/images/v1/images/jj0001/layer").statusCode());
    }

    @Test
    void repositoriesAndTagsAreSetAndRead() {
        String repository = "/api/docker/tags/v1/repositories/ns/app";
        // The first PUT of the index answers 200, a token scoped to repository="ns/app", and an
        // endpoints header.
        HttpResponse<byte[]> put = putJson(repository, "[{\"id\":\"aa0001\"},{\"id\":\"bb0001\"}]");
        assertEquals(200, put.statusCode());
        assertTrue(header(put, "X-Docker-Token").contains("repository=\"ns/app\""));
        assertNotNull(header(put, "X-Docker-Endpoints"));
        // The PUT to /images answers 204 and merges with the existing index. bb0001 is already
        // listed and is not repeated, so the index reads aa0001, bb0001, cc0001 in first-seen
        // order.
        HttpResponse<byte[]> images = putJson(repository + "/images", "[{\"id\":\"bb0001\"},{\"id\":\"cc0001\"}]");
        assertEquals(204, images.statusCode());
        assertNotNull(header(images, "X-Docker-Token"));
        assertEquals("[{\"id\":\"aa0001\"},{\"id\":\"bb0001\"},{\"id\":\"cc0001\"}]",
                readJson(text(registry.get(repository + "/images"))).toString());

        // A tag's value is the image id as a JSON string. The tag listing is an object from tag to
        // id, and a tag's /json document carries last_update.
        assertEquals(200, putJson(repository + "/tags/latest", "\"aa0001\"").statusCode());
        assertEquals("{\"latest\":\"aa0001\"}", text(registry.get(repository + "/tags")));
        assertEquals("\"aa0001\"", text(registry.get(repository + "/tags/latest")));
        HttpResponse<byte[]> tagJson = registry.get(repository + "/tags/latest/json");
        assertEquals(200, tagJson.statusCode());
        assertTrue(readJson(text(tagJson)).has("last_update"));

        // The one-part name "solo" can be read back under "library/solo", and its short path
        // answers the same tag map.
        putJson("/api/docker/tags/v1/repositories/solo/tags/1.0", "\"bb0001\"");
        assertEquals("\"bb0001\"", text(registry.get("/api/docker/tags/v1/repositories/library/solo/tags/1.0")));
        assertEquals("{\"1.0\":\"bb0001\"}", text(registry.get("/api/docker/tags/v1/repositories/solo/tags")));
    }

    @Test
    void repositoryOrTagNeverSetIsNotFound() {
        // Nothing was ever put for ns/never, and every read of it is expected to answer 404.
        String repository = "/api/docker/tags/v1/repositories/ns/never";
        assertEquals(404, registry.get(repository + "/images").statusCode());
        assertEquals(404, registry.get(repository + "/tags").statusCode());
        assertEquals(404, registry.get(repository + "/tags/latest").statusCode());
        assertEquals(404, registry.get(repository + "/tags/latest/json").statusCode());
    }

    @Test
    void deletingATagRemovesTheLayersNoOtherTagUses() {
        String v1 = "/api/docker/delete/v1/repositories/ns/app";
        pushTaggedImages(registry, "delete", "ns/app");
        Repo<DockerWorkContext> repo = registry.repo("delete");

        // Tag latest reaches cc0001, pp0001 and gg0001, while tag other reaches xx0001 and gg0001.
        // Deleting latest removes cc0001 and pp0001 but keeps gg0001, which is still shared with
        // other.
        assertEquals(200, registry.send("DELETE", v1 + "/tags/latest", null).statusCode());

        assertFalse(repo.exists(DockerUtils.tagJsonPath("ns", "app", "latest")));
        assertFalse(repo.exists(DockerUtils.imagePath("cc0001")));
        assertFalse(repo.exists(DockerUtils.imagePath("pp0001")));
        assertTrue(repo.exists(DockerUtils.imagePath("gg0001")));
        // The index keeps only the ids that survive, and a second delete of the same tag answers
        // 404.
        assertEquals("[{\"id\":\"gg0001\"},{\"id\":\"xx0001\"}]", readJson(text(registry.get(v1 + "/images"))).toString());
        assertEquals(404, registry.send("DELETE", v1 + "/tags/latest", null).statusCode());
    }

    @Test
    void deletingARepositoryRemovesEveryTagAndTheIndex() {
        String v1 = "/api/docker/delete/v1/repositories/ns/whole";
        pushTaggedImages(registry, "delete", "ns/whole");
        Repo<DockerWorkContext> repo = registry.repo("delete");

        // Deleting the whole repository removes both tags and the index. It also removes xx0001,
        // which only the tag other used. A repository never set answers 404.
        assertEquals(200, registry.send("DELETE", v1, null).statusCode());

        assertFalse(repo.exists(DockerUtils.tagJsonPath("ns", "whole", "latest")));
        assertFalse(repo.exists(DockerUtils.tagJsonPath("ns", "whole", "other")));
        assertFalse(repo.exists(DockerUtils.repoIndexImagesPath("ns", "whole")));
        assertFalse(repo.exists(DockerUtils.imagePath("xx0001")));
        assertEquals(404, registry.send("DELETE", "/api/docker/delete/v1/repositories/ns/never", null).statusCode());
    }

    @Test
    void searchFindsRepositoriesByPartOfTheirName() {
        // Of team/webserver and team/database, only the first contains "web". The answer is
        // compared as a JSON tree, so field order does not matter, and description is expected to
        // be null.
        putJson("/api/docker/search/v1/repositories/team/webserver", "[{\"id\":\"aa0001\"}]");
        putJson("/api/docker/search/v1/repositories/team/database", "[{\"id\":\"bb0001\"}]");

        HttpResponse<byte[]> response = registry.get("/api/docker/search/v1/search?q=web");

        assertEquals(200, response.statusCode());
        assertEquals(readJson("{\"query\":\"web\",\"num_results\":1,\"results\":[{\"name\":\"team/webserver\",\"description\":null}]}"),
                readJson(text(response)));
    }

    /**
     * Tag "latest" on c (parent p, then g) and tag "other" on x (parent g), with the index naming
     * all four.
     */
    static void pushTaggedImages(RegistryClient client, String repoKey, String repository) {
        pushImage(client, repoKey, "gg0001", null);
        pushImage(client, repoKey, "pp0001", "gg0001");
        pushImage(client, repoKey, "cc0001", "pp0001");
        pushImage(client, repoKey, "xx0001", "gg0001");
        // The repository may be namespaced, as in "ns/app", and it is appended to the path
        // unchanged.
        String v1 = "/api/docker/" + repoKey + "/v1/repositories/" + repository;
        // The index names all four ids before any tag points at one of them.
        putJson(client, v1, "[{\"id\":\"cc0001\"},{\"id\":\"pp0001\"},{\"id\":\"gg0001\"},{\"id\":\"xx0001\"}]");
        putJson(client, v1 + "/tags/latest", "\"cc0001\"");
        putJson(client, v1 + "/tags/other", "\"xx0001\"");
    }

    static void pushImage(RegistryClient client, String repoKey, String id, String parent) {
        String v1 = "/api/docker/" + repoKey + "/v1/images/" + id;
        // With a null parent, the JSON has no parent field at all, unlike the explicit null that
        // is put for aa0001 above.
        String json = parent == null ? "{\"id\":\"" + id + "\"}" : "{\"id\":\"" + id + "\",\"parent\":\"" + parent + "\"}";
        // Both PUTs must answer 200, so a failed push stops the calling test inside this helper.
        assertEquals(200, client.send("PUT", v1 + "/json", bytes(json)).statusCode());
        assertEquals(200, client.send("PUT", v1 + "/layer", bytes("layer of " + id)).statusCode());
    }

    private static HttpResponse<byte[]> putJson(String path, String json) {
        // Shortcut that sends through the inherited registry client.
        return putJson(registry, path, json);
    }

    static HttpResponse<byte[]> putJson(RegistryClient client, String path, String json) {
        // Every JSON body is sent with Content-Type application/json.
        return client.send("PUT", path, bytes(json), "Content-Type", "application/json");
    }
}
