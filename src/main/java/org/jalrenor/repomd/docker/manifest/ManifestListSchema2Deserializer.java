/*
 * Parses manifest-list JSON into ManifestListJson and returns null when the result lacks a
 * manifests array or, outside OCI, a mediaType.
 */
package org.jalrenor.repomd.docker.manifest;

import java.io.IOException;

import org.jalrenor.repomd.docker.util.JsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManifestListSchema2Deserializer
{
    private static final Logger log = LoggerFactory.getLogger(ManifestListSchema2Deserializer.class);

    public static ManifestListJson deserialize(byte[] manifest) throws IOException
    {
        return deserialize(manifest, false);
    }

    public static ManifestListJson deserialize(byte[] manifest, boolean isOci) throws IOException
    {
        ManifestListJson result = JsonUtil.readValue(manifest, ManifestListJson.class);
        // mediaType is required only when isOci is false; a parsed but invalid result is logged
        // before null is returned.
        if (result == null || result.manifests == null || (!isOci && result.mediaType == null))
        {
            if (null != result)
            {
                log.warn("Json result not valid. {} ", result);
            }
            return null;
        }
        if (isOci)
        {
            // OCI results always get the OCI index media type, replacing any parsed value.
            result.mediaType = ManifestType.OciIndex.toString();
        }

        return result;
    }
}
