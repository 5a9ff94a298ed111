/*
 * Exercises FileKit's file-name splitting and a round trip in a JUnit temporary directory: files
 * are written from streams, the directory is zipped, then every file except a kept name is
 * deleted.
 */
package com.bravara.cloud.kit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipFile;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class FileKitTest {
    @Test
    void splitsFileNames() {
        // The extension is what follows the last dot, lower-cased: "archive.TAR.GZ" gives "gz"; a
        // name without a dot gives "".
        assertThat(FileKit.getFileExt("archive.TAR.GZ")).isEqualTo("gz");
        assertThat(FileKit.getFileExt("README")).isEmpty();
        // The real name is everything before the last dot, so "a.b.txt" gives "a.b"; with no dot
        // it is "", not the whole name.
        assertThat(FileKit.getRealName("a.b.txt")).isEqualTo("a.b");
        assertThat(FileKit.getRealName("README")).isEmpty();
        // A blank name is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> FileKit.getFileExt(" ")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void uploadsZipsAndDeletesFiles(@TempDir Path tmp) throws IOException {
        File dir = tmp.resolve("reports").toFile();
        // mkdirs returns true only if it created the directories, which also confirms the
        // temporary directory started empty.
        assertThat(new File(dir, "sub").mkdirs()).isTrue();
        FileKit.uploadFile(new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)), new File(dir, "a.csv").getPath());
        FileKit.uploadFile(new ByteArrayInputStream("b".getBytes(StandardCharsets.UTF_8)), new File(dir, "sub/b.csv").getPath());
        FileKit.uploadFile(new ByteArrayInputStream("k".getBytes(StandardCharsets.UTF_8)), new File(dir, "keep.txt").getPath());
        assertThat(new String(Files.readAllBytes(new File(dir, "a.csv").toPath()), StandardCharsets.UTF_8)).isEqualTo("a");

        // The archive is written as reports.zip beside the directory, with entries named relative
        // to its parent, so each starts with "reports/" and includes the subdirectory.
        FileKit.ZIP(dir.getPath());
        try (ZipFile zip = new ZipFile(dir.getPath() + ".zip")) {
            assertThat(zip.stream().map(e -> e.getName()).collect(Collectors.toList()))
                    .contains("reports/a.csv", "reports/keep.txt", "reports/sub/b.csv");
        }

        FileKit.deleteFiles(dir.getPath(), Collections.singletonList("keep.txt"));
        // Only keep.txt is listed afterwards, yet sub still exists: files outside the keep list
        // go, directories stay.
        assertThat(FileKit.getFiles(dir.getPath())).extracting(File::getName).containsExactly("keep.txt");
        assertThat(new File(dir, "sub")).isDirectory();
    }
}
