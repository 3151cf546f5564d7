/*
 * JAX-RS bad-request exception (HTTP 400) that carries only the given message.
 */
package org.jalrenor.repomd.docker.exception;

import jakarta.ws.rs.BadRequestException;

public class DockerBadRequestException extends BadRequestException
{
    public DockerBadRequestException(String message)
    {
        super(message);
    }
}
