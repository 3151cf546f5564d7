package org.jalrenor.repomd.docker.v2.convertion;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.util.JsonUtil;
import org.jalrenor.repomd.docker.v2.migration.DockerManifestBuilder;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;

/**
 * schema1 lists run newest layer first, so history entry i lands at index size-1-i, and index 0
 * holds the last entry.
 */
public class DockerSchema2Converter {


    /**
     * convert a schema2 manifest to a signed schema1 manifest
     *
     * @param name      this is the name of the docker image, it becomes name in schema1
     * @param tag       this is the tag of the docker image, it becomes the tag in schema1 manifest

     * @param configJson    json of the docker v2 image spec
     * @param blobs         list of blobs, should match the number of layers specified in the config's rootfs
     */
    public static byte[] convert(String name, String tag, byte[] configJson, List<DockerDigest> blobs, KeyPair keyPair) throws IOException {

        // extract
        ManifestSchema2 schema2 = JsonUtil.readValue(configJson, ManifestSchema2.class);

        // need at leasrt one entry in history, otherwise it makes no sense to even do a pull
        if (schema2.history.size() == 0) {
            // Also makes the last-index read below valid; a single entry skips the loop and yields
            // one layer with no parent.
            throw new IllegalArgumentException("Empty history when trying to create schema1 manifest");
        }

        // need one blob on disk per entry in rootfs
        if (schema2.rootFS.diffs.size() != blobs.size()) {
            // Blobs are taken in order, one per non-empty history entry.
            throw new IllegalArgumentException("number of blobs and number of layers in rootfs must match");
        }

        // 'digests' and 'history' are built in reverse order to simplify inheritance between layers
        // if there are no emptyLayers in history, we map each digest to each history
        // otherwise we map each digest to each NON-empty history one

        DockerDigest[] fsLayerList = new DockerDigest[schema2.history.size()];
        // Sized by history, not blobs, because empty layers also get an fsLayer and a history
        // entry.
        String[] history = new String[schema2.history.size()];
        String parent = "";
        int layerCounter = 0;
        // going over each layer, and calculate its schema1 info using the schema2 one
        for (int i = 0; i < schema2.history.size() - 1; i++) {
            // The last entry is handled after the loop because it carries the full config.
            ManifestSchema2.History layer = schema2.history.get(i);
            DockerDigest digest;
            if (layer.emptyLayer) {
                // no blob, use the empty blob digest
                digest = DockerSchemaUtils.emptyBlobDigest();
            } else {
                // if there are more non-empty layers in 'history' than in the actual rootfs
                if (schema2.rootFS.diffs.size() <= layerCounter) {
                    // Keeps blobs.get inside the list when history marks more layers non-empty
                    // than rootfs has.
                    throw new IllegalArgumentException("Too many non-empty layers in History section");
                }
                // non-empty layer, grab a blob that matches this layer
                digest = blobs.get(layerCounter);
                layerCounter++;
            }

            // Each id hashes the digest hex plus the previous id, so reordering layers changes
            // every later id.
            V1Compatibility v1Compatibility = new V1Compatibility();
            // create the id of this layer in schema1. this id is later used as the 'parent' of the following layer
            v1Compatibility.id = calcV1ID(digest.getHex() + " " + parent);
            v1Compatibility.parent = parent;
            v1Compatibility.comment = layer.comment;
            v1Compatibility.created = layer.created;

            // created_by becomes inside 'container_config'
            v1Compatibility.containerConfig.cmd.add(layer.createdBy);
            if (layer.emptyLayer) {
                // this is how we mark the layer as empty
                v1Compatibility.throwaway = true;
            }

            // schema1 should be populated in reverse order, each layer inherits its parent, so when creating it in schema1 we need to populate the
            // the last layer first. thats why the reversedIndex is done
            int reversedIndex = (schema2.history.size() - i - 1);
            history[reversedIndex] = JsonUtil.writeValue(v1Compatibility);
            fsLayerList[reversedIndex] = digest;
            parent = v1Compatibility.id;
        }

        // the last layer that contains the original physical image spec
        ManifestSchema2.History latestHistory = schema2.history.get(schema2.history.size() - 1);
        DockerDigest digest;
        if (latestHistory.emptyLayer) {
            // empty digest
            digest = DockerSchemaUtils.emptyBlobDigest();
        } else {
            // Same guard as in the loop; layerCounter is not advanced because no layer follows.
            if (schema2.rootFS.diffs.size() <= layerCounter) {
                throw new IllegalArgumentException("Too many non-empty layers in History section");
            }
            // get the corresponding blob for this last layer
            digest = blobs.get(layerCounter);
        }
        // The loop's reversed indexes only run from size-1 down to 1, leaving index 0 free.
        fsLayerList[0] = digest;

        // get an id
        String id = calcV1ID(digest.getHex() + " " + parent + " " + new String(configJson));

        // The top entry keeps the whole config JSON, and its id also covers the config text.
        history[0] = makeV1ConfigFromV2(configJson, id, parent, latestHistory.emptyLayer);

        // calculate the signature, and return the full manifest json
        ManifestSchema1 manifestSchema1 = new ManifestSchema1();
        manifestSchema1.name = name;
        manifestSchema1.tag = tag;
        manifestSchema1.architecture = schema2.architecture;

        // fsLayers[i] pairs with history[i]; e.g. three entries with the middle one empty and
        // blobs b0, b1 give [b1, empty, b0].
        for (DockerDigest layerDigest : fsLayerList) {
            manifestSchema1.fsLayers.add(new ManifestSchema1.FSLayer(layerDigest.toString()));
        }
        for (String v1comp : history) {
            manifestSchema1.history.add(new ManifestSchema1.V1Compatibility(v1comp));
        }
        return sign(manifestSchema1, keyPair);
    }


    private static byte[] sign(ManifestSchema1 manifestSchema1, KeyPair keyPair) throws IOException {
        ObjectMapper mapper = getObjectMapper();
        // Set before the first write so the still-null signatures field is left out of the signed
        // bytes.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        DockerManifestBuilder builder = new DockerManifestBuilder(mapper);
        // Both writes share one mapper, so the output repeats the signed bytes plus the signatures
        // entry.
        manifestSchema1.signatures = builder.buildSignatures(keyPair, mapper.writeValueAsBytes(manifestSchema1));
        return mapper.writeValueAsBytes(manifestSchema1);
    }

    private static ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        return mapper;
    }

    /**
     * to keep things pure, doing the modifications on the whole json without losing any info
     */
    private static String makeV1ConfigFromV2(byte[] configJson, String id, String parent, boolean emptyLayer) throws IOException {
        Map<String, Object> map = JsonUtil.readMap(configJson);
        // Layer links are carried by id and parent instead of rootfs and history.
        map.remove("rootfs");
        map.remove("history");
        map.put("id", id);
        // there isnt always a parent, for the first layer
        if (StringUtils.isNotBlank(parent)) {
            map.put("parent", parent);
        }
        if (emptyLayer) {
            map.put("throwaway", true);
        }
        return JsonUtil.writeValue(map);
    }

    private static String calcV1ID(String data) {
        MessageDigest digest = DigestUtils.getSha256Digest();
        DigestUtils.updateDigest(digest, data);
        return Hex.encodeHexString(digest.digest());
    }

}
