/*
 * Unchecked exception for manifest sync failures, with an optional cause to wrap a lower-level
 * error.
 */
package org.jalrenor.repomd.docker.exception;

public class DockerManifestSyncException extends RuntimeException
{
    public DockerManifestSyncException(String msg)
    {
        super(msg);
    }

    public DockerManifestSyncException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
