// Stand-in for the host program that loads this module: marker of metadata a module reads of a package.
package org.jalrenor.repomd;

public interface PackageMetadata {
}
