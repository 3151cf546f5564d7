// Stand-in for the host program that loads this module: a stored file as the host describes it.
package org.jalrenor.repomd;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A file of a repository: its place, size, time and checksums. Equal by repository and path.
 */
@Getter
@ToString
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Artifact {
    @EqualsAndHashCode.Include
    private final String repoId;
    @EqualsAndHashCode.Include
    private final String path;
    private final String name;
    private final long length;
    private final long lastModified;
    private final String sha256;
    private final String sha1;
    private final String md5;

    public String toRepoPath() {
        return repoId + "/" + path;
    }
}
