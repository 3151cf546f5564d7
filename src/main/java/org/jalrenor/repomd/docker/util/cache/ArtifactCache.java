package org.jalrenor.repomd.docker.util.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import lombok.Generated;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.repomd.Artifact;

@SuppressWarnings("UnstableApiUsage")
public class ArtifactCache {
    final Cache<String, ConcurrentMap<Artifact, Artifact>> cacheBySha256;

    public ArtifactCache(int cacheBySha256Size) {
        cacheBySha256 = CacheBuilder.newBuilder().maximumSize(cacheBySha256Size).recordStats().build();
    }

    public void put(Artifact artifact) {
        putCacheBySha256(artifact);
    }

    @Nonnull
    public Set<Artifact> getBySha256(String sha256) {
        ConcurrentMap<Artifact, Artifact> cached = cacheBySha256.getIfPresent(sha256);
        return cached != null ? cached.keySet() : Collections.emptySet();
    }

    public void invalidate(Artifact artifact) {
        invalidateCacheBySha256(artifact);
    }

    public void printSha256CacheStats(Consumer<Cache<String, ?>> statisticLogsConsumer) {
        statisticLogsConsumer.accept(cacheBySha256);
    }

    private synchronized void putCacheBySha256(Artifact artifact) {
        if (StringUtils.isNotBlank(artifact.getSha256())) {
            ConcurrentMap<Artifact, Artifact> newCacheEntry = Maps.newConcurrentMap();
            newCacheEntry.put(artifact, artifact);
            ConcurrentMap<Artifact, Artifact> existingCacheEntry = cacheBySha256.asMap().putIfAbsent(artifact.getSha256(), newCacheEntry);
            if (existingCacheEntry != null) {
                existingCacheEntry.put(artifact, artifact);
            }
        }
    }

    private synchronized void invalidateCacheBySha256(Artifact artifact) {
        if (StringUtils.isNotBlank(artifact.getSha256())) {
            ConcurrentMap<Artifact, Artifact> cached = cacheBySha256.getIfPresent(artifact.getSha256());
            if (cached != null) {
                cached.remove(artifact);
                if (cached.size() == 0) {
                    cacheBySha256.invalidate(artifact.getSha256());
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ArtifactCache{, Sha256 Cache Size: " + cacheBySha256.size() + "}";
    }

    @Generated
    public Cache<String, ConcurrentMap<Artifact, Artifact>> getCacheBySha256() {
        return this.cacheBySha256;
    }
}
