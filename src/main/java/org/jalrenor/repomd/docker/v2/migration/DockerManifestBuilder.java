/*
 * Builds a signed schema-1 Docker manifest for a tag stored in the old per-image layout, and
 * copies each layer into the destination repository on the way. build reads the tag's layer id
 * from the "docker.tag.content" attribute and loads that layer's ancestry list. For each id it
 * copies the layer binary to the destination under its SHA-256 name, adding a blobSum entry and
 * the layer's raw JSON as a history entry. The unsigned manifest is then serialized and signed
 * with an EC key as a JWS: protected header plus base64url payload, signed through
 * DockerSigningUtils, with the public key embedded as a JWK.
 */
package org.jalrenor.repomd.docker.v2.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.util.DockerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerManifestBuilder {

    private static final Logger log = LoggerFactory.getLogger(DockerManifestBuilder.class);

    /**
     * Source repository: holds tag attributes, ancestry lists, layer binaries and layer JSON.
     */
    private final Repo fromRepo;
    /**
     * Destination repository that receives each copied layer blob.
     */
    private final Repo toRepo;
    private final ObjectMapper mapper;
    /**
     * Key pair that build signs with; buildSignatures takes its own key as an argument instead.
     */
    private final KeyPair keyPair;

    public DockerManifestBuilder(Repo fromRepo, Repo toRepo, ObjectMapper mapper, KeyPair keyPair) {
        this.fromRepo = fromRepo;
        this.toRepo = toRepo;
        this.mapper = mapper;
        this.keyPair = keyPair;
    }

    /**
     * Use this constructor only if you only call build methods that doesn't use repositories
     */
    public DockerManifestBuilder(ObjectMapper mapper) {
        // Repositories and key stay null here; build dereferences all three, so an instance made
        // this way suits only buildSignatures.
        this.fromRepo = null;
        this.toRepo = null;
        this.mapper = mapper;
        this.keyPair = null;
    }

    /**
     * // @formatter:off
     * {
     * "name": "jss/debian",
     * "tag": "7",
     * "architecture": "amd64",
     * "fsLayers": [
     * {
     * "blobSum": "sha256:e060b6d11d20f47f3fe8293caafa54bce32340837531bec1b8a599666b98d377"
     * },
     * {
     * "blobSum": "sha256:2eaf2ede09b93fabfbb41936886dd201bfe4512ab7e1b8adb35abfeb9d513b2b"
     * }
     * ],
     * "history": [
     * {
     * "v1Compatibility": "{\"id\":\"4d9ad4cb14c1cc21d52a0fdb87c62eff2440a5c511511beda180849e58b43d27\",\"parent\":\"98c0a83ef518d0b852bdc8b75f4fc40d37945db65c3d2fd6ff6d09a968a4b194\",\"created\":\"2015-04-02T08:22:58.119046417Z\",\"container\":\"0ce4f92ff2bbe799bf006c90b06f94c4e015011d391074c5eeeb5a3b2f1c6dfa\",\"container_config\":{\"Hostname\":\"692bfe4488a3\",\"Domainname\":\"\",\"User\":\"\",\"AttachStdin\":false,\"AttachStdout\":false,\"AttachStderr\":false,\"ExposedPorts\":null,\"PublishService\":\"\",\"Tty\":false,\"OpenStdin\":false,\"StdinOnce\":false,\"Env\":[\"HOME=/\",\"PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin\"],\"Cmd\":[\"/bin/sh\",\"-c\",\"echo 'deb http://archive.debian.org/debian/ oldstable main' \\u003e\\u003e /etc/apt/sources.list\"],\"Image\":\"98c0a83ef518d0b852bdc8b75f4fc40d37945db65c3d2fd6ff6d09a968a4b194\",\"Volumes\":null,\"VolumeDriver\":\"\",\"WorkingDir\":\"\",\"Entrypoint\":null,\"NetworkDisabled\":false,\"MacAddress\":\"\",\"OnBuild\":null,\"SecurityOpts\":null,\"AppArmorProfile\":\"\",\"Label\":{}},\"docker_version\":\"1.5.0\",\"config\":{\"Hostname\":\"692bfe4488a3\",\"Domainname\":\"\",\"User\":\"\",\"AttachStdin\":false,\"AttachStdout\":false,\"AttachStderr\":false,\"ExposedPorts\":null,\"PublishService\":\"\",\"Tty\":false,\"OpenStdin\":false,\"StdinOnce\":false,\"Env\":[\"HOME=/\",\"PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin\"],\"Cmd\":null,\"Image\":\"98c0a83ef518d0b852bdc8b75f4fc40d37945db65c3d2fd6ff6d09a968a4b194\",\"Volumes\":null,\"VolumeDriver\":\"\",\"WorkingDir\":\"\",\"Entrypoint\":null,\"NetworkDisabled\":false,\"MacAddress\":\"\",\"OnBuild\":null,\"SecurityOpts\":null,\"AppArmorProfile\":\"\",\"Label\":{}},\"architecture\":\"amd64\",\"os\":\"linux\",\"Size\":0}\n"
     * },
     * {
     * "v1Compatibility": "{\"id\":\"1f1858a320848ef7827a4a2a70d05237f43b5dc994c95c2f09b0859cfa008ffc\",\"parent\":\"4d9ad4cb14c1cc21d52a0fdb87c62eff2440a5c511511beda180849e58b43d27\",\"created\":\"2015-04-01T20:19:50.402553304Z\",\"container\":\"c0126ffaf1dd42bfc2024a6a2c6cd3cb61dc29c6ba88a6c8da7511a9d1dc01f1\",\"container_config\":{\"Hostname\":\"692bfe4488a3\",\"Domainname\":\"\",\"User\":\"\",\"AttachStdin\":false,\"AttachStdout\":false,\"AttachStderr\":false,\"ExposedPorts\":null,\"PublishService\":\"\",\"Tty\":false,\"OpenStdin\":false,\"StdinOnce\":false,\"Env\":[\"HOME=/\",\"PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin\"],\"Cmd\":[\"/bin/sh\",\"-c\",\"apt-get dist-upgrade -y -f \\u0026\\u0026 apt-get install -y -f curl netcat zip unzip vim \\u0026\\u0026 apt-get clean\"],\"Image\":\"4d9ad4cb14c1cc21d52a0fdb87c62eff2440a5c511511beda180849e58b43d27\",\"Volumes\":null,\"VolumeDriver\":\"\",\"WorkingDir\":\"\",\"Entrypoint\":null,\"NetworkDisabled\":false,\"MacAddress\":\"\",\"OnBuild\":null,\"SecurityOpts\":null,\"AppArmorProfile\":\"\",\"Label\":{}},\"docker_version\":\"1.5.0\",\"config\":{\"Hostname\":\"692bfe4488a3\",\"Domainname\":\"\",\"User\":\"\",\"AttachStdin\":false,\"AttachStdout\":false,\"AttachStderr\":false,\"ExposedPorts\":null,\"PublishService\":\"\",\"Tty\":false,\"OpenStdin\":false,\"StdinOnce\":false,\"Env\":[\"HOME=/\",\"PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin\"],\"Cmd\":null,\"Image\":\"4d9ad4cb14c1cc21d52a0fdb87c62eff2440a5c511511beda180849e58b43d27\",\"Volumes\":null,\"VolumeDriver\":\"\",\"WorkingDir\":\"\",\"Entrypoint\":null,\"NetworkDisabled\":false,\"MacAddress\":\"\",\"OnBuild\":null,\"SecurityOpts\":null,\"AppArmorProfile\":\"\",\"Label\":{}},\"architecture\":\"amd64\",\"os\":\"linux\",\"Size\":0}\n"
     * }
     * ],
     * "schemaVersion": 1,
     * "signatures": [
     * {
     * "header": {
     * "jwk": {
     * "crv": "P-256",
     * "kty": "EC",
     * "x": "_jMpDMcu-AC9_cBX0qlBm6mOwKIhG-EDUfAXvP6Ymhc",
     * "y": "KxkorD7Wn-82TgJrqP7BHGteKSIOe-OO_NyJ8sL6D08"
     * },
     * "alg": "ES256"
     * },
     * "signature": "Mt41PL80J_XpLUdu1-kFJjTvroC3i7Q4AHyOI2kI13BcIkpZPhMgDqv_Q9XlrTe15_Duo7-MaO40XTuP7sEtrA",
     * "protected": "eyJmb3JtYXRMZW5ndGgiOjU5Niwi---VGFpbCI6Ikduti9uIiwidGltZSI6IjIwMTUtMDYtMTFUMTM6NTI6MTFaIn0"
     * }
     * ]
     * }
     * <p>
     * // @formatter:on
     */
    @SuppressWarnings({"OverlyLongMethod", "MethodMayBeStatic"})
    public ObjectNode build(String repoName, String tagName) throws IOException {
        ObjectNode manifestJson = mapper.createObjectNode();

        // Uses the same formatting as the blob paths in buildBlobSum, so the manifest's name
        // matches the folder its blobs are written to.
        manifestJson.put("name", MigrationUtils.formatRepoName(repoName));
        manifestJson.put("tag", tagName);
        manifestJson.put("architecture", "amd64");
        ArrayNode fsLayers = mapper.createArrayNode();
        // The arrays are attached before they are filled; the manifest holds the array nodes
        // themselves, so later adds appear in it.
        manifestJson.put("fsLayers", fsLayers);
        ArrayNode history = mapper.createArrayNode();
        manifestJson.put("history", history);

        // fsLayers and history follow the ancestry list's order, so entry i of each describes the
        // same layer.
        List<String> tagLayers = getTagLayers(repoName, tagName);
        for (String layerId : tagLayers) {
            fsLayers.add(buildBlobSum(layerId, repoName, tagName));
            history.add(buildRawJson(layerId));
        }

        manifestJson.put("schemaVersion", 1);
        // The bytes signed are the manifest serialized before "signatures" exists; the signature
        // block is attached afterwards and so is not part of what it signs.
        manifestJson.put("signatures", buildSignatures(keyPair, mapper.writeValueAsBytes(manifestJson)));

        return manifestJson;
    }

    /**
     * Signs in JWS order: the protected header is derived from the manifest bytes, the payload
     * joins that header and the base64url manifest with a dot, and the private key signs the
     * joined bytes. Both keys must be EC keys, or the casts throw ClassCastException.
     */
    public ArrayNode buildSignatures(KeyPair keyPair, byte[] manifestBytes) throws IOException {
        String protectedStr = buildProtected(manifestBytes);
        byte[] payload = buildPayload(manifestBytes, protectedStr);
        String signatureStr = DockerSigningUtils.sign((ECPrivateKey) keyPair.getPrivate(), payload);
        ArrayNode signatures = mapper.createArrayNode();
        ObjectNode signature = mapper.createObjectNode();
        ObjectNode header = mapper.createObjectNode();
        ObjectNode jwk = mapper.createObjectNode();
        jwk.put("crv", "P-256");
        jwk.put("kty", "EC");

        final ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
        // Coordinates are encoded using the bit size of the key's own curve field, so x and y come
        // out at a fixed width. The header still names P-256 and ES256, which therefore expects a
        // P-256 key pair.
        jwk.put("x", DockerSigningUtils.encodeCoordinate(
                publicKey.getParams().getCurve().getField().getFieldSize(),
                publicKey.getW().getAffineX()
        ));
        jwk.put("y", DockerSigningUtils.encodeCoordinate(
                publicKey.getParams().getCurve().getField().getFieldSize(),
                publicKey.getW().getAffineY()
        ));
        header.put("jwk", jwk);
        header.put("alg", "ES256");
        signature.put("header", header);
        signature.put("signature", signatureStr);
        signature.put("protected", protectedStr);
        // The array always holds exactly one signature entry.
        signatures.add(signature);

        return signatures;
    }

    private List<String> getTagLayers(String repoName, String tagName) throws IOException {
        String tagJsonPath = DockerUtils.tagJsonPath(repoName, tagName);
        // Holds the layer id whose ancestry defines the tag's layers; when it is blank the whole
        // tag fails with IOException before anything is copied.
        String tagLayerId = (String) fromRepo.getAttribute(tagJsonPath, "docker.tag.content");
        if (StringUtils.isBlank(tagLayerId)) {
            log.warn("Unable to find docker.tag.content property for repo '{}' and tag '{}'", repoName, tagName);
            throw new IOException("No docker.tag.content property for repo '" + repoName + "' and tag '" + tagName + "'");
        }
        String ancestryPath = DockerUtils.imageAncestryPath(tagLayerId);
        //[<id>, ..., <id>]
        try (InputStream inputStream = fromRepo.read(ancestryPath)) {
            // The ancestry file is a JSON array of layer id strings, and its order is kept as
            // read.
            return mapper.readValue(inputStream, new TypeReference<List<String>>() {
            });
        }
    }

    /**
     * Reads the layer binary twice: the first pass only hashes it, because the destination path
     * includes the hash; the second pass streams the same bytes into the destination under
     * "<formatted repo>/<tag>/sha256__<hex>". The hash is also stored as a "sha256" attribute.
     */
    private ObjectNode buildBlobSum(String layerId, String repoName, String tagName) throws IOException {
        try (InputStream stream = fromRepo.read(DockerUtils.imageBinaryPath(layerId))) {
            String sha256 = calcBlobSha256(stream);
            // Now write to new location
            try (InputStream blobStream = fromRepo.read(DockerUtils.imageBinaryPath(layerId))) {
                String blobPath = MigrationUtils.formatRepoName(repoName) + "/" + tagName + "/sha256__" + sha256;
                log.debug("Writing blob '{}'", blobPath);
                toRepo.write(blobPath, blobStream);
                toRepo.setAttribute(blobPath, "sha256", sha256);
            }
            ObjectNode blobSum = mapper.createObjectNode();
            // The blobSum uses the "sha256:<hex>" form, while the file name uses "sha256__<hex>".
            blobSum.put("blobSum", "sha256:" + sha256);
            return blobSum;
        }
    }

    /**
     * Drains the stream in 4096-byte chunks purely so the digest sees every byte; the loop ends
     * when read returns -1 at end of stream. The caller closes the stream, and the hex digest
     * comes out in lowercase.
     */
    private String calcBlobSha256(InputStream stream) throws IOException {
        DigestInputStream shaStream = new DigestInputStream(stream, DigestUtils.getSha256Digest());
        byte[] buffer = new byte[4096];
        //noinspection StatementWithEmptyBody
        while (shaStream.read(buffer) > 0) {
        }
        return Hex.encodeHexString(shaStream.getMessageDigest().digest());
    }

    private ObjectNode buildRawJson(String layerId) throws IOException {
        try (InputStream rawJsonStream = fromRepo.read(DockerUtils.imageJsonPath(layerId))) {
            ObjectNode rawJson = mapper.createObjectNode();
            // The layer JSON is copied as text, not parsed, so its exact characters become the
            // v1Compatibility value.
            rawJson.put("v1Compatibility", IOUtils.toString(rawJsonStream));
            return rawJson;
        }
    }

    /**
     * // @formatter:off
     * {
     * "formatLength": 1386,
     * "formatTail": "Cn0",
     * "time": "yyyy-MM-dd'T'h:m:ssZ"
     * }
     * // @formatter:on
     */
    private String buildProtected(byte[] manifestBytes) {
        ObjectNode protectedNode = mapper.createObjectNode();
        // e.g. a 1388-byte manifest gives formatLength 1386, as in the sample above.
        protectedNode.put("formatLength", manifestBytes.length - 2); // length without the two tail characters
        protectedNode.put("formatTail", "Cn0"); // base64url of the manifest's tail "\n}"
        // The time comes from the system clock, formatted in the default time zone with its
        // numeric offset.
        protectedNode.put("time", new SimpleDateFormat("yyyy-MM-dd'T'h:m:ssZ").format(new Date()));

        // Base64url without padding, as the JWS protected field uses.
        return Base64.encodeBase64URLSafeString(protectedNode.toString().getBytes());
    }

    /**
     * Builds the JWS signing input "<protected>.<base64url manifest>", which is the exact byte
     * sequence that gets signed.
     */
    private byte[] buildPayload(byte[] manifestBytes, String protectedStr) {
        String payloadStr = Base64.encodeBase64URLSafeString(manifestBytes);
        return (protectedStr + "." + payloadStr).getBytes();
    }
}
