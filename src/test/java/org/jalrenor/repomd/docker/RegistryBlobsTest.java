/*
 * Exercises the v2 blob endpoints: the version check, chunked and monolithic uploads, cross-image
 * mounts, refusal of a wrong digest, and pulls with checksum headers. In a path, the segment after
 * /v2/ is the repo key ("repo") and the next segment is the image name. An upload starts with a
 * POST to .../blobs/uploads/, continues with PATCH requests to the returned Location, and ends
 * with a PUT carrying ?digest=. The tests then look into the Repo to see where the blob landed, or
 * that nothing did.
 */
package org.jalrenor.repomd.docker;

import static org.jalrenor.repomd.docker.RegistryClient.bytes;
import static org.jalrenor.repomd.docker.RegistryClient.digest;
import static org.jalrenor.repomd.docker.RegistryClient.header;
import static org.jalrenor.repomd.docker.RegistryClient.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.junit.jupiter.api.Test;

class RegistryBlobsTest extends RegistryTestBase {

    @Test
    void versionCheckAnswersTheRegistryVersion() {
        // Both the bare /v2/ and a repo-key path answer the version check with an empty JSON
        // object.
        for (String path : new String[]{"/v2/", "/v2/repo/"}) {
            HttpResponse<byte[]> response = registry.get(path);
            assertEquals(200, response.statusCode());
            assertEquals("registry/2.0", header(response, "Docker-Distribution-Api-Version"));
            assertEquals("{}", text(response));
        }
    }

    @Test
    void blobUploadedByPatchAndPutLiesInUploads() {
        byte[] content = bytes("whole layer");
        HttpResponse<byte[]> started = registry.send("POST", "/v2/repo/app/blobs/uploads/", null);
        assertEquals(202, started.statusCode());
        String location = header(started, "Location");
        // The Location ends with the value of Docker-Upload-UUID, which ties the session URL to
        // its id.
        assertTrue(location.endsWith("/v2/repo/app/blobs/uploads/" + header(started, "Docker-Upload-UUID")), location);

        HttpResponse<byte[]> patched = registry.send("PATCH", location, content);
        assertEquals(202, patched.statusCode());
        // The Range is inclusive: the 11 bytes of "whole layer" give "0-10".
        assertEquals("0-" + (content.length - 1), header(patched, "Range"));

        HttpResponse<byte[]> completed = registry.send("PUT", location + "?digest=" + digest(content), null);
        assertEquals(201, completed.statusCode(), text(completed));
        assertEquals(digest(content), header(completed, "Docker-Content-Digest"));
        // A finished blob is stored under <image>/_uploads/sha256__<hex>, with the digest's colon
        // written as a double underscore. It carries a sha256 attribute and the content's length.
        String blobPath = "app/_uploads/sha256__" + DigestUtils.sha256Hex(content);
        assertEquals(DigestUtils.sha256Hex(content), registry.repo("repo").getAttribute(blobPath, "sha256"));
        assertEquals(content.length, registry.repo("repo").artifact(blobPath).getLength());
    }

    @Test
    void chunksAreAppendedOnlyInOrder() {
        // 150 bytes of value 7, sent as bytes 0-99 and then bytes 100-149.
        byte[] content = new byte[150];
        Arrays.fill(content, (byte) 7);
        String location = header(registry.send("POST", "/v2/repo/chunked/blobs/uploads/", null), "Location");

        HttpResponse<byte[]> first = registry.send("PATCH", location, Arrays.copyOfRange(content, 0, 100), "Content-Range", "0-99");
        assertEquals("0-99", header(first, "Range"));
        // A GET on the upload location answers 204 and reports the range received so far, without
        // adding any data.
        HttpResponse<byte[]> status = registry.get(location);
        assertEquals(204, status.statusCode());
        assertEquals("0-99", header(status, "Range"));

        // A chunk that starts at 120 would leave a gap after byte 99, so it is refused with 416.
        // The session stays at 0-99, so the retry at 100-149 is accepted and the range grows to
        // 0-149.
        HttpResponse<byte[]> outOfOrder = registry.send("PATCH", location, Arrays.copyOfRange(content, 100, 150), "Content-Range", "120-169");
        assertEquals(416, outOfOrder.statusCode());

        HttpResponse<byte[]> second = registry.send("PATCH", location, Arrays.copyOfRange(content, 100, 150), "Content-Range", "100-149");
        assertEquals(202, second.statusCode());
        assertEquals("0-149", header(second, "Range"));
        assertEquals(201, registry.send("PUT", location + "?digest=" + digest(content), null).statusCode());
        assertArrayEquals(content, registry.get("/v2/repo/chunked/blobs/" + digest(content)).body());
    }

    @Test
    void monolithicUploadAndMountAnswerCreated() {
        byte[] content = bytes("monolithic layer");
        String digest = digest(content);
        // A POST that carries both ?digest= and the body finishes the upload in one request with
        // 201.
        HttpResponse<byte[]> uploaded = registry.send("POST", "/v2/repo/mono/blobs/uploads/?digest=" + digest, content);
        assertEquals(201, uploaded.statusCode(), text(uploaded));
        assertEquals(digest, header(uploaded, "Docker-Content-Digest"));

        // Mounting the blob of image mono into image other answers 201 with the digest, like a
        // finished upload, and with no Docker-Upload-UUID header.
        HttpResponse<byte[]> mounted = registry.send("POST", "/v2/repo/other/blobs/uploads/?mount=" + digest + "&from=mono", null);
        assertEquals(201, mounted.statusCode());
        assertEquals(digest, header(mounted, "Docker-Content-Digest"));
        assertNull(header(mounted, "Docker-Upload-UUID"));
    }

    @Test
    void uploadOfWrongDigestIsRefusedAndLeavesNoBlob() {
        byte[] content = bytes("some layer");
        String wrong = digest(bytes("other layer"));
        String location = header(registry.send("POST", "/v2/repo/wrong/blobs/uploads/", null), "Location");
        // The PATCH response is not checked; only the final digest check matters here.
        registry.send("PATCH", location, content);

        // The digest of different content makes the PUT answer 400 with BLOB_UPLOAD_INVALID. No
        // readable file is left in wrong/_uploads afterwards, and the same holds for the
        // one-request POST below.
        HttpResponse<byte[]> completed = registry.send("PUT", location + "?digest=" + wrong, null);
        assertEquals(400, completed.statusCode());
        assertTrue(text(completed).contains("BLOB_UPLOAD_INVALID"), text(completed));
        assertTrue(registry.repo("repo").readableChildrenFilesOnly("wrong/_uploads").isEmpty());

        HttpResponse<byte[]> monolithic = registry.send("POST", "/v2/repo/wrong/blobs/uploads/?digest=" + wrong, content);
        assertEquals(400, monolithic.statusCode());
        assertTrue(registry.repo("repo").readableChildrenFilesOnly("wrong/_uploads").isEmpty());
    }

    @Test
    void blobIsCheckedAndPulledWithItsChecksums() {
        byte[] content = bytes("pulled layer");
        String digest = registry.pushBlob("repo", "pull", content);

        // HEAD answers the length, the digest and the sha256, sha1 and md5 hex checksums of the
        // content.
        HttpResponse<byte[]> head = registry.send("HEAD", "/v2/repo/pull/blobs/" + digest, null);
        assertEquals(200, head.statusCode());
        assertEquals(String.valueOf(content.length), header(head, "Content-Length"));
        assertEquals(digest, header(head, "Docker-Content-Digest"));
        assertEquals(DigestUtils.sha256Hex(content), header(head, "X-Checksum-Sha256"));
        assertEquals(DigestUtils.sha1Hex(content), header(head, "X-Checksum-Sha1"));
        assertEquals(DigestUtils.md5Hex(content), header(head, "X-Checksum-Md5"));

        HttpResponse<byte[]> get = registry.get("/v2/repo/pull/blobs/" + digest);
        assertEquals(200, get.statusCode());
        assertEquals(digest, header(get, "Docker-Content-Digest"));
        assertArrayEquals(content, get.body());
    }

    @Test
    void unknownBlobIsAnsweredBlobUnknown() {
        String unknown = digest(bytes("never pushed"));
        for (String method : new String[]{"GET", "HEAD"}) {
            // GET and HEAD both answer 404. Only the GET body is checked for BLOB_UNKNOWN, since a
            // HEAD answer has no body.
            HttpResponse<byte[]> response = registry.send(method, "/v2/repo/pull/blobs/" + unknown, null);
            assertEquals(404, response.statusCode());
        }
        assertTrue(text(registry.get("/v2/repo/pull/blobs/" + unknown)).contains("BLOB_UNKNOWN"));
    }

    @Test
    void emptyLayerIsAnsweredWithoutStorage() {
        // The empty-blob digest is served even though nothing was pushed. The GET body hashes back
        // to that digest, and HEAD reports a length of 32.
        String emptyDigest = DockerSchemaUtils.emptyBlobDigest().toString();
        HttpResponse<byte[]> get = registry.get("/v2/repo/nothing/blobs/" + emptyDigest);
        assertEquals(200, get.statusCode());
        assertEquals(emptyDigest, digest(get.body()));
        assertEquals("32", header(registry.send("HEAD", "/v2/repo/nothing/blobs/" + emptyDigest, null), "Content-Length"));
        // The image folder "nothing" never appears, so the answer does not touch storage.
        assertFalse(registry.repo("repo").exists("nothing"));
    }
}
