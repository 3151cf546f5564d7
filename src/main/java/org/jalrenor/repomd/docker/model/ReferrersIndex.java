/*
 * Maps string keys to referrer items in an unordered HashMap; putting an existing key replaces its
 * item.
 */
package org.jalrenor.repomd.docker.model;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jalrenor.repomd.docker.v2.rest.handler.OciReferrersHandler;

@NoArgsConstructor
@AllArgsConstructor
public class ReferrersIndex {
    @Getter
    private HashMap<String, OciReferrersHandler.OciReferrerItem> referrers = new HashMap<>();
}
