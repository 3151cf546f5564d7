/*
 * Turns a manifest into ManifestMetadata, picking a parser by manifest type. Schema 2 style
 * manifests are read together with their config blob fetched from the repository. Lists are first
 * resolved to a single schema 2 manifest, which is then handled the same way. Any other type falls
 * back to the schema 1 parser, which needs no config.
 */
package org.jalrenor.repomd.docker.manifest;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.docker.DockerWorkContext;
import org.jalrenor.repomd.docker.util.DockerSchemaUtils;
import org.jalrenor.repomd.docker.v2.model.DockerDigest;
import org.jalrenor.repomd.docker.v2.model.ManifestMetadata;

public class ManifestDeserializer
{
    /**
     * Overload that takes type, bytes and digest from the wrapper, which may compute and cache the
     * type and digest on this call.
     */
    public static ManifestMetadata deserialize(Repo<DockerWorkContext> repo, String dockerRepo, String tag, DockerManifest manifest)
    {
        return deserialize(repo,
                           dockerRepo,
                           tag,
                           manifest.getManifestType(),
                           manifest.getBytes(),
                           manifest.getDigest());
    }

    public static ManifestMetadata deserialize(Repo<DockerWorkContext> repo,
                                               String dockerRepo,
                                               String tag,
                                               ManifestType manifestType,
                                               byte[] manifest,
                                               DockerDigest digest)
    {
        // isNewManifest is tested before isList, so a type that answers true to both takes this
        // branch.
        if (manifestType.isNewManifest())
        {
            byte[] configBytes = DockerSchemaUtils.fetchSchema2ManifestConfig(repo, manifest, dockerRepo, tag);
            return ManifestSchema2Deserializer.deserialize(manifest, configBytes, dockerRepo, tag, digest);
        }
        else if (manifestType.isList())
        {
            // Resolve a schema 2 manifest path from the list and download it
            String schema2Path = DockerSchemaUtils.fetchSchema2Path(repo, dockerRepo, manifest, true);
            // The resolved manifest replaces the list bytes and is read with its config. The digest
            // passed on still identifies the original list, not the resolved manifest.
            manifest = DockerSchemaUtils.fetchSchema2Manifest(repo, schema2Path);
            byte[] configBytes = DockerSchemaUtils.fetchSchema2ManifestConfig(repo, manifest, dockerRepo, tag);
            return ManifestSchema2Deserializer.deserialize(manifest, configBytes, dockerRepo, tag, digest);
        }
        // Reached for any type that is neither new nor a list; only the bytes and digest are used.
        return ManifestSchema1Deserializer.deserialize(manifest, digest);
    }
}
