package org.jalrenor.repomd.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.host.HostDockerWorkContext;
import org.jalrenor.repomd.host.RegistryStart;

/**
 * Runs the README's start on a free port over a storage folder, and speaks HTTP to it.
 */
class RegistryClient implements AutoCloseable {
    /**
     * Media types sent as Content-Type when a manifest is put, and listed in Accept headers when
     * one is pulled.
     */
    static final String OCI_MANIFEST = "application/vnd.oci.image.manifest.v1+json";
    static final String OCI_INDEX = "application/vnd.oci.image.index.v1+json";
    static final String DOCKER_MANIFEST = "application/vnd.docker.distribution.manifest.v2+json";
    static final String DOCKER_LIST = "application/vnd.docker.distribution.manifest.list.v2+json";
    static final String SCHEMA1_SIGNED = "application/vnd.docker.distribution.manifest.v1+prettyjws";

    private final RegistryStart start;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Has no trailing slash; every path given to send starts with "/".
     */
    final String base;

    RegistryClient(Path storage, String... settings) {
        // Port 0 and the storage path come first, so any setting pair can override them or add
        // keys. A trailing name with no value is skipped, because the loop needs i + 1 < length.
        Map<String, String> values = new HashMap<>(Map.of("port", "0", "storage", storage.toString()));
        for (int i = 0; i + 1 < settings.length; i += 2) {
            values.put(settings[i], settings[i + 1]);
        }
        try {
            start = new RegistryStart(values);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so the constructor declares no checked
            // exception.
            throw new UncheckedIOException(e);
        }
        // The real port is read from start, since 0 only asked for any free one.
        base = "http://127.0.0.1:" + start.getPort();
    }

    HostDockerWorkContext host() {
        return start.getWorkContext();
    }

    Repo<DockerWorkContext> repo(String key) {
        // Tests use this to inspect stored paths and attributes directly, without going through
        // HTTP.
        return host().repo(key);
    }

    /**
     * Sends a request to a path of the start, or to a whole URL; headers come as name, value pairs.
     */
    HttpResponse<byte[]> send(String method, String path, byte[] body, String... headers) {
        // A path that starts with "http", such as an absolute upload Location, is used as is; any
        // other path is appended to base. A null body is sent as no body.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // Headers come in name, value pairs, and a lone trailing name is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so the caller's thread still sees
            // that it was interrupted.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    HttpResponse<byte[]> get(String path, String... headers) {
        return send("GET", path, null, headers);
    }

    static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    static String header(HttpResponse<byte[]> response, String name) {
        // Answers the first value, or null when the header is absent; tests rely on that null with
        // assertNull.
        return response.headers().firstValue(name).orElse(null);
    }

    static String digest(byte[] content) {
        // Gives "sha256:" followed by 64 lowercase hex characters, the form used in paths and in
        // ?digest=.
        return "sha256:" + DigestUtils.sha256Hex(content);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uploads a blob in one request and answers its digest.
     */
    String pushBlob(String repo, String image, byte[] content) {
        String digest = digest(content);
        // The digest is computed locally and sent as a query parameter. Any answer other than 201
        // fails the test, with the response body as the message.
        HttpResponse<byte[]> response = send("POST", "/v2/" + repo + "/" + image + "/blobs/uploads/?digest=" + digest, content);
        assertEquals(201, response.statusCode(), text(response));
        return digest;
    }

    /**
     * Puts a manifest by tag or digest and answers the response.
     */
    HttpResponse<byte[]> putManifest(String repo, String image, String reference, String mediaType, String manifest) {
        return send("PUT", "/v2/" + repo + "/" + image + "/manifests/" + reference, bytes(manifest), "Content-Type", mediaType);
    }

    /**
     * Pushes the config and the layers of a one-layer image, then its manifest of the given type
     * (Docker schema 2 or OCI), and answers the manifest.
     */
    String pushImage(String repo, String image, String reference, String mediaType, String layerText) {
        String manifest = imageManifest(repo, image, mediaType, layerText);
        HttpResponse<byte[]> response = putManifest(repo, image, reference, mediaType, manifest);
        assertEquals(201, response.statusCode(), text(response));
        return manifest;
    }

    /**
     * Pushes the config and layer of a one-layer image and answers its manifest, not yet pushed.
     */
    String imageManifest(String repo, String image, String mediaType, String layerText) {
        // Only OCI_MANIFEST selects the OCI config and layer types; any other media type gets the
        // Docker ones.
        boolean oci = OCI_MANIFEST.equals(mediaType);
        byte[] layer = bytes(layerText);
        // The config's diff_ids names the layer's digest. layerText also appears in a label and in
        // history, so different layer texts give different configs and digests.
        String config = """
                {"architecture":"amd64","os":"linux","created":"2026-01-01T00:00:00Z",
                 "config":{"Labels":{"org.example.title":"%s"}},
                 "rootfs":{"type":"layers","diff_ids":["%s"]},
                 "history":[{"created":"2026-01-01T00:00:00Z","created_by":"ADD %s /"}]}"""
                .formatted(layerText, digest(layer), layerText);
        // The config blob is pushed before the layer, both under the same image. The manifest
        // sizes are the byte lengths of the UTF-8 encodings.
        String configDigest = pushBlob(repo, image, bytes(config));
        String layerDigest = pushBlob(repo, image, layer);
        return """
                {"schemaVersion":2,"mediaType":"%s",
                 "config":{"mediaType":"%s","digest":"%s","size":%d},
                 "layers":[{"mediaType":"%s","digest":"%s","size":%d}]}"""
                .formatted(mediaType, oci ? "application/vnd.oci.image.config.v1+json" : "application/vnd.docker.container.image.v1+json",
                        configDigest, bytes(config).length,
                        oci ? "application/vnd.oci.image.layer.v1.tar+gzip" : "application/vnd.docker.image.rootfs.diff.tar.gzip",
                        layerDigest, layer.length);
    }

    @Override
    public void close() {
        start.stop();
    }
}
