/*
 * Holds raw manifest bytes and derives the digest and manifest type from them on first request,
 * caching each result in a field. fromStream reads a whole stream into memory, and a type supplied
 * there spares the parse only when it is OCI. The list and schema checks and the manifest-list
 * conversion all go through getManifestType.
 */
package org.jalrenor.repomd.docker.manifest;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.docker.v2.helpers.DockerManifestDigester;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;

/**
 * A wrapper for docker manifest json.
 * As a central point to manage the manifest data
 */
public class DockerManifest
{

    private final byte[] manifestBytes;
    private DockerDigest dockerDigest;
    private ManifestType manifestType;

    @Nullable
    @Setter
    @Getter
    private String subjectDigest;

    public DockerManifest(byte[] manifestBytes)
    {
        this.manifestBytes = manifestBytes;
    }

    public static DockerManifest fromStream(@Nonnull InputStream is, @Nullable ManifestType manifestType) throws IOException
    {
        byte[] manifestBytes = IOUtils.toByteArray(is);
        DockerManifest dockerManifest = new DockerManifest(manifestBytes);

        // A supplied type is kept only when it is OCI; any other type, or null, is left for
        // getManifestType to parse from the bytes.
        if (manifestType != null && manifestType.isOci())
        {
            dockerManifest.manifestType = manifestType;
        }
        return dockerManifest;
    }

    public byte[] getBytes()
    {
        return manifestBytes;
    }

    public DockerDigest getDigest()
    {
        // Computed once from the bytes; the checked IOException is rethrown unchecked so callers
        // need no throws clause.
        if (dockerDigest == null)
        {
            try
            {
                dockerDigest = DockerManifestDigester.calc(manifestBytes);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return dockerDigest;
    }

    @Nonnull
    public ManifestType getManifestType()
    {
        if (manifestType == null)
        {
            try
            {
                manifestType = ManifestType.from(manifestBytes);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return manifestType;
    }

    @Nullable
    public ManifestListJson toManifestListJsonObject() throws IOException
    {
        // Returns null when the bytes don't form a valid list; for OCI types the mediaType check
        // is skipped and the OCI index media type is set.
        return ManifestListSchema2Deserializer.deserialize(getBytes(), getManifestType().isOci());
    }

    public boolean isManifestList()
    {
        // Compares against Schema2List alone, so any other list type, OCI index included, gives
        // false.
        return ManifestType.Schema2List.equals(this.getManifestType());
    }

    public boolean isManifestSchema2()
    {
        return ManifestType.Schema2.equals(this.getManifestType());
    }
}
