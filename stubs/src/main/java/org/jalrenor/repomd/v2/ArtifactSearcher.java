// Stand-in for the host program that loads this module: marker of a module's artifact searcher.
package org.jalrenor.repomd.v2;

public interface ArtifactSearcher {
}
