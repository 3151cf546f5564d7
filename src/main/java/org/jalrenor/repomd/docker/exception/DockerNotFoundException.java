/*
 * JAX-RS not-found exception (HTTP 404) that carries only the given message.
 */
package org.jalrenor.repomd.docker.exception;

import jakarta.ws.rs.NotFoundException;

public class DockerNotFoundException extends NotFoundException
{
    public DockerNotFoundException(String message)
    {
        super(message);
    }
}
