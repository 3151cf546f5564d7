/*
 * Unchecked JAX-RS not-authorized exception that carries the given message and a prebuilt 401
 * Unauthorized response.
 */
package org.jalrenor.repomd.docker.exception;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.core.Response;

public class DockerAuthorizationException extends NotAuthorizedException
{
    public DockerAuthorizationException(String message)
    {
        super(message, Response.status(Response.Status.UNAUTHORIZED).build());
    }
}
