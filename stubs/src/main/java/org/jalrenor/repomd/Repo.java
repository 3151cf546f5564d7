// Stand-in for the host program that loads this module: one repository of files by key, kept in a
// folder of the storage root, with attributes and checksums held in memory.
package org.jalrenor.repomd;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paths are relative to the repository's folder, "" being the folder itself. Every permission is
 * granted unless the repository is made read-only.
 */
public class Repo<W extends WorkContext> {
    private static final Logger log = LoggerFactory.getLogger(Repo.class);

    @Getter
    private final String id;
    private final Path root;
    @Getter
    private final W workContext;
    /**
     * Told the paths of the files that are written or deleted.
     */
    private final Consumer<List<String>> changeListener;
    private final Map<String, SetMultimap<String, String>> attributes = new HashMap<>();
    /**
     * sha256, sha1 and md5 of each file, computed as it is written.
     */
    private final Map<String, String[]> checksums = new HashMap<>();
    @Setter
    private boolean readOnly;
    @Setter
    private boolean blockingSchema1;

    public Repo(String id, Path root, W workContext, Consumer<List<String>> changeListener) {
        this.id = id;
        this.root = root;
        this.workContext = workContext;
        this.changeListener = changeListener;
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return Files.exists(file(path));
    }

    public Artifact artifact(String path) {
        Path file = file(path);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            String[] sums = checksums(path);
            return new Artifact(id, path, file.getFileName().toString(), Files.size(file),
                    Files.getLastModifiedTime(file).toMillis(), sums[0], sums[1], sums[2]);
        } catch (IOException e) {
            return null;
        }
    }

    public Optional<InputStream> artifactStream(String path) {
        return Files.isRegularFile(file(path)) ? Optional.of(read(path)) : Optional.empty();
    }

    public InputStream read(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Replaces the file with the stream's bytes and closes the stream.
     */
    public void write(String path, InputStream content) {
        Path file = file(path);
        try (InputStream in = content) {
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(root.getParent(), ".write", null);
            MessageDigest[] digests = {DigestUtils.getSha256Digest(), DigestUtils.getSha1Digest(), DigestUtils.getMd5Digest()};
            InputStream digesting = in;
            for (MessageDigest digest : digests) {
                digesting = new DigestInputStream(digesting, digest);
            }
            Files.copy(digesting, temp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            synchronized (checksums) {
                checksums.put(path, new String[]{Hex.encodeHexString(digests[0].digest()),
                        Hex.encodeHexString(digests[1].digest()), Hex.encodeHexString(digests[2].digest())});
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        changeListener.accept(List.of(path));
    }

    /**
     * Writes the content and applies the context's attributes. Answers 201 with the checksums, 403
     * without write permission and 409 when the content does not have the sha256 the context names.
     */
    public Response upload(UploadContext context) {
        String path = context.getPath();
        if (!canWrite(path)) {
            return Response.status(Response.Status.FORBIDDEN).entity("No permission to write " + toRepoPath(path)).build();
        }
        write(path, context.getContent());
        Artifact artifact = artifact(path);
        if (context.getSha256() != null && !context.getSha256().equals(artifact.getSha256())) {
            delete(path);
            return Response.status(Response.Status.CONFLICT).entity("Checksum mismatch for " + toRepoPath(path)).build();
        }
        for (String name : context.getAttributes().keySet()) {
            synchronized (attributes) {
                attributesOf(path).replaceValues(name, context.getAttributes().get(name));
            }
        }
        trackPackageUsage(context.isSkipPackageUsageTrack(), path);
        return Response.status(Response.Status.CREATED)
                .header("X-Checksum-Sha256", artifact.getSha256())
                .header("X-Checksum-Sha1", artifact.getSha1())
                .header("X-Checksum-Md5", artifact.getMd5())
                .build();
    }

    /**
     * 200 with the bytes (none for HEAD), 403 without read permission, 404 when missing.
     */
    public Response download(DownloadContext context) {
        String path = context.getPath();
        if (!canRead(path)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Artifact artifact = artifact(path);
        if (artifact == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        trackPackageUsage(context.isSkipPackageUsageTrack(), path);
        Response.ResponseBuilder response = Response.ok()
                .header("Content-Length", artifact.getLength())
                .header("Last-Modified", new Date(artifact.getLastModified()))
                .header("X-Checksum-Sha256", artifact.getSha256());
        if (!HttpMethod.HEAD.equals(context.getMethod())) {
            response.entity(read(path));
        }
        return response.build();
    }

    /**
     * Copies a file or a folder with its attributes; false when the source does not exist.
     */
    public boolean copy(String fromPath, String toPath) {
        return copyTo(fromPath, this, toPath);
    }

    /**
     * Copies a file or folder of this repository, with attributes, to another repository.
     */
    public boolean copyTo(String fromPath, Repo<?> target, String toPath) {
        if (!exists(fromPath)) {
            return false;
        }
        for (String path : pathsBelow(fromPath)) {
            String targetPath = toPath + path.substring(fromPath.length());
            if (Files.isRegularFile(file(path))) {
                target.write(targetPath, read(path));
            }
            target.setAttributes(targetPath, getAttributes(path));
        }
        return true;
    }

    /**
     * Deletes a file or a folder; false when nothing was deleted.
     */
    public boolean delete(String path) {
        if (!exists(path) || StringUtils.isEmpty(path)) {
            return false;
        }
        List<String> deleted = pathsBelow(path);
        try {
            FileUtils.forceDelete(file(path).toFile());
        } catch (IOException e) {
            log.warn("Unable to delete '{}': {}", toRepoPath(path), e.getMessage());
            return false;
        }
        synchronized (attributes) {
            deleted.forEach(attributes::remove);
        }
        synchronized (checksums) {
            deleted.forEach(checksums::remove);
        }
        changeListener.accept(deleted);
        return true;
    }

    /**
     * The first value of the attribute, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String path, String name) {
        synchronized (attributes) {
            SetMultimap<String, String> values = attributes.get(path);
            return values == null ? null : (T) values.get(name).stream().findFirst().orElse(null);
        }
    }

    public void setAttribute(String path, String name, String value) {
        setAttributes(path, Map.of(name, value));
    }

    public void setAttributes(String path, Map<String, String> values) {
        synchronized (attributes) {
            values.forEach((name, value) -> attributesOf(path).replaceValues(name, List.of(value)));
        }
    }

    /**
     * The first value of every attribute of the path.
     */
    public Map<String, String> getAttributes(String path) {
        Map<String, String> values = new HashMap<>();
        synchronized (attributes) {
            attributesOf(path).asMap().forEach((name, all) -> values.put(name, all.iterator().next()));
        }
        return values;
    }

    public boolean canRead(String path) {
        return true;
    }

    public boolean canWrite(String path) {
        return !readOnly;
    }

    public boolean canDelete(String path) {
        return !readOnly;
    }

    public String toRepoPath(String path) {
        return id + "/" + path;
    }

    /**
     * Files of that name anywhere below the path.
     */
    public Iterable<Artifact> findArtifacts(String path, String fileName) {
        return files(path, Integer.MAX_VALUE, file -> file.getName().equals(fileName));
    }

    /**
     * Files whose attributes match every entry; '*' in a value matches any run of characters.
     */
    public Iterable<Artifact> findArtifacts(Map<String, String> query) {
        return files("", Integer.MAX_VALUE, file -> query.entrySet().stream().allMatch(entry -> {
            String value = getAttribute(file.getPath(), entry.getKey());
            return value != null && Pattern.compile(Stream.of(entry.getValue().split("\\*", -1))
                    .map(Pattern::quote).reduce((a, b) -> a + ".*" + b).orElse("")).matcher(value).matches();
        }));
    }

    /**
     * Files directly in the folder.
     */
    public List<Artifact> readableChildrenFilesOnly(String path) {
        return files(path, 1, file -> canRead(file.getPath()));
    }

    public boolean isRepoBlockingSchema1() {
        return blockingSchema1;
    }

    public void trackLocalDownloadPackage() {
        log.info("Package download tracked in '{}'", id);
    }

    /**
     * Files at most depth levels below the folder that match, in path order.
     */
    public List<Artifact> files(String path, int depth, Predicate<Artifact> filter) {
        Path folder = file(path);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(folder, depth)) {
            return walk.filter(Files::isRegularFile).sorted()
                    .map(file -> artifact(relative(file)))
                    .filter(artifact -> artifact != null && filter.test(artifact))
                    .toList();
        } catch (IOException | UncheckedIOException e) {
            log.debug("Unable to list '{}': {}", toRepoPath(path), e.getMessage());
            return List.of();
        }
    }

    private List<String> pathsBelow(String path) {
        try (Stream<Path> walk = Files.walk(file(path))) {
            return walk.sorted(Comparator.naturalOrder()).map(this::relative).toList();
        } catch (IOException e) {
            return new ArrayList<>(List.of(path));
        }
    }

    private String[] checksums(String path) throws IOException {
        synchronized (checksums) {
            String[] sums = checksums.get(path);
            if (sums == null) {
                try (InputStream sha256 = read(path); InputStream sha1 = read(path); InputStream md5 = read(path)) {
                    sums = new String[]{DigestUtils.sha256Hex(sha256), DigestUtils.sha1Hex(sha1), DigestUtils.md5Hex(md5)};
                }
                checksums.put(path, sums);
            }
            return sums;
        }
    }

    private SetMultimap<String, String> attributesOf(String path) {
        return attributes.computeIfAbsent(path, key -> LinkedHashMultimap.create());
    }

    private void trackPackageUsage(boolean skip, String path) {
        if (!skip) {
            log.debug("Package usage of '{}' tracked", toRepoPath(path));
        }
    }

    private Path file(String path) {
        return root.resolve(StringUtils.strip(path, "/"));
    }

    private String relative(Path file) {
        return root.relativize(file).toString().replace('\\', '/');
    }
}
