package org.jalrenor.repomd.docker.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One entry of a v1 repository's index images file, {"id": "<image id>"}. Images are equal by id.
 */
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image {
    public String id;
}
