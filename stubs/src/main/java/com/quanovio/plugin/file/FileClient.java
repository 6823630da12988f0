// Stand-in for the vendor's file storage client (com.quanovio.plugin.file), written for this project.
// It keeps the files in a local folder instead of OSS/OBS/FastDFS.
package com.quanovio.plugin.file;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * File store kept in the folder given by {@code plugin.file.local.dir}.
 * A stored path is relative to that folder, e.g. {@code dir/<uuid>_name.xlsx}, so a web server
 * serving the folder at the access URL serves the file at {@code <accessUrl>/<path>}.
 */
@Slf4j
@Component("fileClient")
public class FileClient {

    private final Path root;

    public FileClient(@Value("${plugin.file.local.dir:${java.io.tmpdir}/fdp-file-store}") String rootDir) {
        this.root = Paths.get(rootDir).toAbsolutePath().normalize();
        log.info("file store folder: {}", this.root);
    }

    /**
     * Opens a stored file.
     *
     * @param path stored path, relative to the store folder
     * @return the file's content, which the caller closes; null when no such file is stored
     *         (the callers test for null)
     * @throws UncheckedIOException when the file cannot be read
     *                              (unchecked: some callers have no IOException handling)
     */
    public InputStream downLoadToInputStream(String path) {
        Path file = resolve(path);
        try {
            if (!Files.isRegularFile(file)) {
                log.warn("file not found in file store: {}", path);
                return null;
            }
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Stores the stream's content as {@code <dir>/<unique prefix>_<fileName>}.
     *
     * @return the stored path, relative to the store folder
     */
    public String uploadFileByInputStream(String dir, String fileName, InputStream inputStream) throws IOException {
        String name = fileName == null ? "" : Paths.get(fileName.replace('\\', '/')).getFileName().toString();
        String storedName = UUID.randomUUID().toString().replace("-", "") + "_" + name;
        String cleanDir = dir == null ? "" : dir.replace('\\', '/').replaceAll("^/+|/+$", "");
        String path = cleanDir.isEmpty() ? storedName : cleanDir + "/" + storedName;
        Path file = resolve(path);
        Files.createDirectories(file.getParent());
        Files.copy(inputStream, file, StandardCopyOption.REPLACE_EXISTING);
        log.info("stored file: {}", path);
        return path;
    }

    private Path resolve(String path) {
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("file path is empty");
        }
        return root.resolve(path.replace('\\', '/').replaceAll("^/+", ""));
    }
}
