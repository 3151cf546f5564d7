/*
 * Drives the registry's manifest endpoints over HTTP through the shared RegistryClient that
 * RegistryTestBase starts once for the class. The tests cover pushing, pulling by tag and by
 * digest, deleting, and paged listing of tags and of the catalog. They also cover serving a schema
 * 2 image to schema 1 clients as a signed manifest, and rewriting foreign layer URLs. Each test
 * checks status codes and headers, and where it matters also the files and attributes the push
 * left in the Repo. Because every test shares one registry and storage folder, the tests mostly
 * use their own repository key, and a test that changes a host setting restores it.
 */
package org.jalrenor.repomd.docker;

import static org.jalrenor.repomd.docker.RegistryClient.DOCKER_LIST;
import static org.jalrenor.repomd.docker.RegistryClient.DOCKER_MANIFEST;
import static org.jalrenor.repomd.docker.RegistryClient.OCI_INDEX;
import static org.jalrenor.repomd.docker.RegistryClient.OCI_MANIFEST;
import static org.jalrenor.repomd.docker.RegistryClient.SCHEMA1_SIGNED;
import static org.jalrenor.repomd.docker.RegistryClient.bytes;
import static org.jalrenor.repomd.docker.RegistryClient.digest;
import static org.jalrenor.repomd.docker.RegistryClient.header;
import static org.jalrenor.repomd.docker.RegistryClient.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryManifestsTest extends RegistryTestBase {
    /**
     * Schema 1 is left out of this Accept list, so the pull tests expect the manifest back in the
     * media type it was pushed as.
     */
    private static final String CURRENT_CLIENT_ACCEPT = String.join(",", OCI_MANIFEST, DOCKER_MANIFEST, DOCKER_LIST, OCI_INDEX);
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Given to the second client as "foreign-layers-base-url"; stored foreign layers must then
     * point at this base followed by "/app/blobs/<digest>".
     */
    private static final String FOREIGN_BASE = "http://foreign.example/remote";

    /**
     * A separate folder, so the second client, with its own configuration, never shares files with
     * the class's main registry.
     */
    @TempDir
    static Path foreignStorage;

    /**
     * imageManifest returns the manifest text; its last argument becomes a layer's bytes and the
     * value of the "org.example.title" label.
     */
    @Test
    void imageManifestPushStoresTheImageUnderItsTag() {
        String manifest = registry.imageManifest("push", "lib/app", DOCKER_MANIFEST, "pushed");
        HttpResponse<byte[]> response = registry.putManifest("push", "lib/app", "1.0", DOCKER_MANIFEST, manifest);

        assertEquals(201, response.statusCode(), text(response));
        // The digest header is computed over the exact bytes sent.
        assertEquals(digest(bytes(manifest)), header(response, "Docker-Content-Digest"));
        Repo<DockerWorkContext> repo = registry.repo("push");
        JsonNode json = readJson(manifest);
        // Blobs are kept beside the manifest in the tag folder, with ':' turned into "__", so
        // "sha256:ab12…" is stored as "sha256__ab12…".
        assertTrue(repo.exists("lib/app/1.0/" + json.at("/config/digest").asText().replace(":", "__")));
        assertTrue(repo.exists("lib/app/1.0/" + json.at("/layers/0/digest").asText().replace(":", "__")));
        // The manifest file carries its media type, digest, tag, image name, labels under
        // "docker.label.", and the os and architecture of the config.
        String manifestPath = "lib/app/1.0/manifest.json";
        assertEquals(DOCKER_MANIFEST, repo.getAttribute(manifestPath, "docker.manifest.type"));
        assertEquals(digest(bytes(manifest)), repo.getAttribute(manifestPath, "docker.manifest.digest"));
        assertEquals("1.0", repo.getAttribute(manifestPath, "docker.manifest"));
        assertEquals("lib/app", repo.getAttribute(manifestPath, "docker.repoName"));
        assertEquals("pushed", repo.getAttribute(manifestPath, "docker.label.org.example.title"));
        assertEquals("linux", repo.getAttribute(manifestPath, "docker.os"));
        assertEquals("amd64", repo.getAttribute(manifestPath, "docker.architecture"));
    }

    @Test
    void manifestNamingABlobNeverPushedIsInvalid() {
        // The layer's digest is swapped for the digest of bytes never uploaded, so the manifest
        // names a blob the registry lacks.
        String manifest = registry.imageManifest("invalid", "app", OCI_MANIFEST, "layer")
                .replace(digest(bytes("layer")), digest(bytes("never pushed")));
        HttpResponse<byte[]> response = registry.putManifest("invalid", "app", "1.0", OCI_MANIFEST, manifest);

        assertEquals(400, response.statusCode());
        assertTrue(text(response).contains("MANIFEST_INVALID"), text(response));
        // A refused manifest leaves nothing behind under the tag.
        assertFalse(registry.repo("invalid").exists("app/1.0/manifest.json"));
    }

    @Test
    void schema1PushIsRefusedWhereTheRepositoryBlocksIt() {
        // The registry reads this flag through isRepoBlockingSchema1 and must refuse before
        // storing anything.
        registry.repo("blocking").setBlockingSchema1(true);
        HttpResponse<byte[]> response = registry.putManifest("blocking", "app", "1.0", SCHEMA1_SIGNED,
                "{\"schemaVersion\":1,\"name\":\"app\",\"tag\":\"1.0\",\"fsLayers\":[],\"history\":[]}");

        assertEquals(403, response.statusCode());
        assertFalse(registry.repo("blocking").exists("app/1.0/manifest.json"));
    }

    @Test
    void tagRetentionKeepsTheOverwrittenManifest() {
        // tagRetention lives on the host that every test of the class shares. At 2, the manifest a
        // push overwrites is kept; the finally block sets it back to 1 even when an assertion
        // fails.
        registry.host().tagRetention = 2;
        try {
            String first = registry.pushImage("retained", "app", "latest", OCI_MANIFEST, "first");
            String second = registry.pushImage("retained", "app", "latest", OCI_MANIFEST, "second");

            // The kept copy is a folder named after the first manifest's digest, e.g.
            // "app/sha256__<hex>".
            String keptTag = "app/" + digest(bytes(first)).replace(":", "__");
            Repo<DockerWorkContext> repo = registry.repo("retained");
            assertTrue(repo.exists(keptTag + "/manifest.json"));
            assertTrue(repo.exists(keptTag + "/" + digest(bytes("first")).replace(":", "__")));
            // The tag itself now serves the second manifest.
            assertArrayEquals(bytes(second), registry.get("/v2/retained/app/manifests/latest", "Accept", OCI_MANIFEST).body());
        } finally {
            registry.host().tagRetention = 1;
        }
    }

    @Test
    void manifestIsPulledByTagAndByDigest() {
        String manifest = registry.pushImage("pull", "app", "1.0", OCI_MANIFEST, "pulled");
        String digest = digest(bytes(manifest));

        // The same checks run once with the tag and once with the digest as the reference.
        for (String reference : new String[]{"1.0", digest}) {
            HttpResponse<byte[]> get = registry.get("/v2/pull/app/manifests/" + reference, "Accept", CURRENT_CLIENT_ACCEPT);
            assertEquals(200, get.statusCode(), text(get));
            assertArrayEquals(bytes(manifest), get.body());
            assertEquals(OCI_MANIFEST, header(get, "Content-Type"));
            assertEquals(digest, header(get, "Docker-Content-Digest"));

            // HEAD sends no body but must give the same headers, with Content-Length equal to the
            // manifest's byte count.
            HttpResponse<byte[]> head = registry.send("HEAD", "/v2/pull/app/manifests/" + reference, null, "Accept", CURRENT_CLIENT_ACCEPT);
            assertEquals(200, head.statusCode());
            assertEquals(OCI_MANIFEST, header(head, "Content-Type"));
            assertEquals(digest, header(head, "Docker-Content-Digest"));
            assertEquals(String.valueOf(bytes(manifest).length), header(head, "Content-Length"));
        }
        // After the pulls, the manifest must be in the host's cache under repository key, image
        // and digest.
        assertTrue(registry.host().getDockerCache().getManifest("pull", "app", new DockerDigest(digest)).isPresent());
    }

    @Test
    void unknownManifestIsAnsweredManifestUnknown() {
        registry.pushImage("unknown", "app", "1.0", OCI_MANIFEST, "known");
        // Both an unknown tag and a well-formed digest that no manifest has give 404
        // MANIFEST_UNKNOWN.
        for (String reference : new String[]{"2.0", digest(bytes("not a manifest"))}) {
            HttpResponse<byte[]> response = registry.get("/v2/unknown/app/manifests/" + reference, "Accept", CURRENT_CLIENT_ACCEPT);
            assertEquals(404, response.statusCode());
            assertTrue(text(response).contains("MANIFEST_UNKNOWN"), text(response));
        }
    }

    @Test
    void schema2ImageIsServedAsSignedSchema1ToOldClients() throws Exception {
        registry.pushImage("old", "app", "1.0", DOCKER_MANIFEST, "converted");
        // With only the signed schema 1 type acceptable, the registry must convert the stored
        // schema 2 image.
        HttpResponse<byte[]> response = registry.get("/v2/old/app/manifests/1.0", "Accept", SCHEMA1_SIGNED);

        assertEquals(200, response.statusCode(), text(response));
        assertEquals(SCHEMA1_SIGNED, header(response, "Content-Type"));
        JsonNode schema1 = mapper.readTree(response.body());
        assertEquals(1, schema1.path("schemaVersion").asInt());
        assertEquals(digest(bytes("converted")), schema1.at("/fsLayers/0/blobSum").asText());

        // The protected header decodes to JSON with formatLength and formatTail. The signed
        // payload is the body's first formatLength bytes followed by the decoded tail. With
        // formatLength 500, for example, that is bytes 0 to 499 and then the tail, leaving out the
        // signatures block.
        JsonNode signature = schema1.at("/signatures/0");
        String protectedHeader = signature.path("protected").asText();
        JsonNode format = mapper.readTree(Base64.decodeBase64(protectedHeader));
        byte[] payload = ArrayUtils.addAll(Arrays.copyOf(response.body(), format.path("formatLength").asInt()),
                Base64.decodeBase64(format.path("formatTail").asText()));
        // The digest header covers that payload, not the whole body with its signatures.
        assertEquals(digest(payload), header(response, "Docker-Content-Digest"));

        // The P1363 form reads the signature as the raw r and s values that JWS uses, not as DER.
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(publicKey(signature.at("/header/jwk")));
        // The signing input is the protected header, a dot, and the payload in base64url without
        // padding.
        verifier.update((protectedHeader + "." + Base64.encodeBase64URLSafeString(payload)).getBytes(StandardCharsets.US_ASCII));
        assertTrue(verifier.verify(Base64.decodeBase64(signature.path("signature").asText())));
    }

    @Test
    void signedSchema1PushIsStoredWithItsLayersUnderItsPayloadDigest() {
        // The converted schema 1 text is pushed back under tag "s1" as a round trip.
        registry.pushImage("old", "signed", "1.0", DOCKER_MANIFEST, "schema1 layer");
        HttpResponse<byte[]> converted = registry.get("/v2/old/signed/manifests/1.0", "Accept", SCHEMA1_SIGNED);

        HttpResponse<byte[]> response = registry.putManifest("old", "signed", "s1", SCHEMA1_SIGNED, text(converted));

        assertEquals(201, response.statusCode(), text(response));
        // A signed schema 1 push is identified by its payload digest, so it must match the digest
        // the conversion reported.
        assertEquals(header(converted, "Docker-Content-Digest"), header(response, "Docker-Content-Digest"));
        assertTrue(registry.repo("old").exists("signed/s1/" + digest(bytes("schema1 layer")).replace(":", "__")));
        assertArrayEquals(converted.body(), registry.get("/v2/old/signed/manifests/s1", "Accept", SCHEMA1_SIGNED).body());
        HttpResponse<byte[]> byDigest = registry.get("/v2/old/signed/manifests/" + header(response, "Docker-Content-Digest"),
                "Accept", SCHEMA1_SIGNED);
        assertEquals(200, byDigest.statusCode(), text(byDigest));
        assertArrayEquals(converted.body(), byDigest.body());
    }

    @Test
    void manifestIsDeletedByTagAndByDigest() {
        // The same manifest is put under tags "one" and "two", so one digest stands for both.
        String manifest = registry.pushImage("delete", "app", "one", OCI_MANIFEST, "deleted");
        registry.putManifest("delete", "app", "two", OCI_MANIFEST, manifest);
        registry.pushImage("delete", "app", "three", OCI_MANIFEST, "kept");
        registry.pushImage("delete", "gone", "1.0", OCI_MANIFEST, "gone");
        assertEquals("[\"one\",\"three\",\"two\"]", tags("delete", "app"));
        assertTrue(text(registry.get("/v2/delete/_catalog")).contains("gone"));

        // Deleting by digest removes every tag holding that manifest and answers 202, leaving
        // "three".
        assertEquals(202, registry.send("DELETE", "/v2/delete/app/manifests/" + digest(bytes(manifest)), null).statusCode());
        assertFalse(registry.repo("delete").exists("app/one"));
        assertFalse(registry.repo("delete").exists("app/two"));
        assertEquals("[\"three\"]", tags("delete", "app"));

        // Deleting an image's only tag also drops the image from the catalog.
        assertEquals(202, registry.send("DELETE", "/v2/delete/gone/manifests/1.0", null).statusCode());
        assertFalse(registry.repo("delete").exists("gone/1.0"));
        assertFalse(text(registry.get("/v2/delete/_catalog")).contains("gone"));

        // A tag that never existed and a digest already deleted both answer 404.
        assertEquals(404, registry.send("DELETE", "/v2/delete/app/manifests/1.0", null).statusCode());
        assertEquals(404, registry.send("DELETE", "/v2/delete/app/manifests/" + digest(bytes(manifest)), null).statusCode());
    }

    @Test
    void tagsAreListedSortedAndPaged() {
        // The tags are pushed out of order so the listing has to sort them.
        for (String tag : new String[]{"b", "a", "c"}) {
            registry.pushImage("tags", "app", tag, OCI_MANIFEST, "tagged");
        }
        HttpResponse<byte[]> all = registry.get("/v2/tags/app/tags/list");
        assertEquals(200, all.statusCode());
        assertEquals("{\"name\":\"app\",\"tags\":[\"a\",\"b\",\"c\"]}", text(all));

        // With n=2 the page holds "a" and "b", and the Link header resumes after "b" with the same
        // page size.
        HttpResponse<byte[]> page = registry.get("/v2/tags/app/tags/list?n=2");
        assertEquals("[\"a\",\"b\"]", readJson(text(page)).path("tags").toString());
        String link = header(page, "Link");
        assertEquals("</v2/tags/app/tags/list?last=b&n=2>; rel=\"next\"", link);
        // The request path is taken from between the angle brackets of the Link header.
        HttpResponse<byte[]> next = registry.get(link.substring(1, link.indexOf('>')));
        assertEquals("[\"c\"]", readJson(text(next)).path("tags").toString());
        // The last page carries no Link header.
        assertEquals(null, header(next, "Link"));

        // A tag pushed after the listings shows up in the next listing.
        registry.pushImage("tags", "app", "d", OCI_MANIFEST, "tagged");
        assertEquals("[\"a\",\"b\",\"c\",\"d\"]", tags("tags", "app"));
    }

    @Test
    void tagsOfAnUnknownImageAreAnsweredNameUnknown() {
        HttpResponse<byte[]> response = registry.get("/v2/tags/nothing/tags/list");
        assertEquals(404, response.statusCode());
        assertTrue(text(response).contains("NAME_UNKNOWN"), text(response));
    }

    @Test
    void catalogListsTheImagesSortedAndPaged() {
        // The names include a nested "lib/app". "alpha" gets a second tag but must still be listed
        // once.
        for (String image : new String[]{"zeta", "lib/app", "alpha"}) {
            registry.pushImage("catalog", image, "1.0", OCI_MANIFEST, "listed");
        }
        registry.pushImage("catalog", "alpha", "2.0", OCI_MANIFEST, "listed");
        assertEquals("{\"repositories\":[\"alpha\",\"lib/app\",\"zeta\"]}", text(registry.get("/v2/catalog/_catalog")));

        // last=alpha with n=1 gives the single name after "alpha"; its Link then carries
        // last=lib/app with the slash unencoded.
        HttpResponse<byte[]> page = registry.get("/v2/catalog/_catalog?n=1&last=alpha");
        assertEquals("{\"repositories\":[\"lib/app\"]}", text(page));
        String link = header(page, "Link");
        assertEquals("</v2/catalog/_catalog?last=lib/app&n=1>; rel=\"next\"", link);
        assertEquals("{\"repositories\":[\"zeta\"]}", text(registry.get(link.substring(1, link.indexOf('>')))));
    }

    @Test
    void foreignLayerUrlsAreRewrittenToTheBaseUrl() {
        // A second registry with the foreign layer base set; try-with-resources closes it.
        try (RegistryClient foreign = new RegistryClient(foreignStorage, "foreign-layers-base-url", FOREIGN_BASE)) {
            String pushed = foreignImageManifest(foreign, "layers", "app");
            HttpResponse<byte[]> response = foreign.putManifest("layers", "app", "1.0", DOCKER_MANIFEST, pushed);

            assertEquals(201, response.statusCode(), text(response));
            byte[] stored = foreign.get("/v2/layers/app/manifests/1.0", "Accept", DOCKER_MANIFEST).body();
            String layerDigest = digest(bytes("foreign layer"));
            assertEquals("[\"" + FOREIGN_BASE + "/app/blobs/" + layerDigest + "\"]", readJson(new String(stored)).at("/layers/0/urls").toString());
            // The stored bytes differ from the pushed ones; the header reports the stored digest,
            // and the pushed digest is kept as docker.manifest.original.digest.
            assertEquals(digest(stored), header(response, "Docker-Content-Digest"));
            assertNotEquals(digest(bytes(pushed)), digest(stored));
            assertEquals(digest(bytes(pushed)), foreign.repo("layers").getAttribute("app/1.0/manifest.json", "docker.manifest.original.digest"));

            // A manifest with a foreign layer cannot be served as schema 1, which gives 400
            // MANIFEST_INVALID.
            HttpResponse<byte[]> schema1 = foreign.get("/v2/layers/app/manifests/1.0", "Accept", SCHEMA1_SIGNED);
            assertEquals(400, schema1.statusCode());
            assertTrue(text(schema1).contains("MANIFEST_INVALID"), text(schema1));
        }
    }

    /**
     * A Docker schema 2 manifest whose only layer is a foreign one, with its config pushed.
     */
    static String foreignImageManifest(RegistryClient client, String repo, String image) {
        // Only the config is pushed; the foreign layer's blob never is, and the push must still
        // succeed.
        String layerDigest = digest(bytes("foreign layer"));
        String config = """
                {"architecture":"amd64","os":"windows","rootfs":{"type":"layers","diff_ids":["%s"]},
                 "history":[{"created_by":"foreign base"}]}""".formatted(layerDigest);
        String configDigest = client.pushBlob(repo, image, bytes(config));
        // "size":13 is the length of "foreign layer" (7 + 1 + 5 bytes).
        return """
                {"schemaVersion":2,"mediaType":"%s",
                 "config":{"mediaType":"application/vnd.docker.container.image.v1+json","digest":"%s","size":%d},
                 "layers":[{"mediaType":"application/vnd.docker.image.rootfs.foreign.diff.tar.gzip","digest":"%s",
                            "size":13,"urls":["https://origin.example/layer"]}]}"""
                .formatted(DOCKER_MANIFEST, configDigest, bytes(config).length, layerDigest);
    }

    /**
     * Returns the "tags" array as JSON text, e.g. ["a","b"].
     */
    private static String tags(String repo, String image) {
        return readJson(text(registry.get("/v2/" + repo + "/" + image + "/tags/list"))).path("tags").toString();
    }

    /**
     * Wraps the checked parse failure so that callers can use it inside expressions and lambdas.
     */
    static JsonNode readJson(String json) {
        try {
            return mapper.readTree(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rebuilds the P-256 public key from the JWK's x and y. BigInteger(1, …) reads the bytes as
     * unsigned, so a high first bit is not taken as a sign.
     */
    private static PublicKey publicKey(JsonNode jwk) throws Exception {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, Base64.decodeBase64(jwk.path("x").asText())),
                new BigInteger(1, Base64.decodeBase64(jwk.path("y").asText())));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }
}
