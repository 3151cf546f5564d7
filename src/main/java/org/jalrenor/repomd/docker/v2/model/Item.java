/*
 * Mutable media type, size and digest string with Lombok-generated accessors, equality and
 * hashing.
 */
package org.jalrenor.repomd.docker.v2.model;

import lombok.Data;

@Data
public class Item {
    public String mediaType;
    public long size;
    public String digest;
}
