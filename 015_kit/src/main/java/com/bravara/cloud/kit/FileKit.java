/*
 * Static helpers for local files: splitting names at the last dot, writing or buffering streams,
 * moving and deleting files, listing directories and zipping a folder. Paths are plain strings
 * turned into java.io.File, with Commons IO doing moves and forced deletes. ZIP opens the archive
 * and passes one ZipOutputStream down through ZIPDir and ZIPFile, which recurse once per
 * subfolder. @SneakyThrows lets checked I/O exceptions escape without being declared.
 */
package com.bravara.cloud.kit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.Assert;

public class FileKit {
    /**
     * Returns the text after the last dot, lower-cased: "Report.TAR.GZ" gives "gz", and a name
     * with no dot gives "". A blank name fails the Assert.
     */
    public static String getFileExt(String fileName) {
        Assert.hasText(fileName, "文件不存在");
        int lastIndex = fileName.lastIndexOf(".");
        return (lastIndex >= 0) ? fileName.substring(lastIndex + 1).toLowerCase() : "";
    }

    /**
     * Returns everything before the last dot: "a.b.txt" gives "a.b", and a name with no dot gives
     * "".
     */
    public static String getRealName(String fileName) {
        Assert.hasText(fileName, "文件名不能为空");
        int endIndex = fileName.lastIndexOf(".");
        return (endIndex == -1) ? "" : fileName.substring(0, endIndex);
    }

    /**
     * 上传文件
     */
    @SneakyThrows
    public static void uploadFile(InputStream input, String path) {
        // Creates or overwrites the file at path. input is read to its end but not closed here, so
        // the caller still owns it.
        try (OutputStream os = new FileOutputStream(new File(path))) {
            byte[] b = new byte[1024];
            for (int len; (len = input.read(b)) != -1; ) {
                os.write(b, 0, len);
            }
            os.flush();
        }
    }

    /**
     * InputStream复制
     */
    @SneakyThrows
    public static ByteArrayInputStream copy(InputStream input) {
        // Buffers all of input in memory and returns a new stream over that copy. input is left
        // open.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = input.read(buffer)) > -1; ) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * 移动文件
     */
    @SneakyThrows
    public static void cutFile(String source, String target) {
        Assert.hasText(source, "源路径不能为空");
        Assert.hasText(target, "目标路径不能为空");
        // source must contain a '/'. With "a/b/c.txt" and target "x/y", the file a/b/c.txt is
        // moved to x/y/c.txt.
        String fileName = source.substring(source.lastIndexOf("/") + 1);
        String srcPath = source.substring(0, source.lastIndexOf("/"));

        // The folders are compared as plain strings, so "a/b" and "a/b/" count as different.
        if (srcPath.equals(target)) return;

        File srcFile = new File(srcPath.replace("/", File.separator), fileName);
        File destFile = new File(target.replace("/", File.separator), fileName);
        // A missing source is ignored. Commons IO moveFile throws if the destination file already
        // exists.
        if (srcFile.exists()) {
            FileUtils.moveFile(srcFile, destFile);
        }
    }

    /**
     * 删除文件（危险）
     */
    @SneakyThrows
    public static void deleteFile(String path) {
        Assert.hasText(path, "目录不存在");
        File file = new File(path);
        // forceDelete also removes a directory together with its contents.
        if (file.exists()) FileUtils.forceDelete(file);
    }

    /**
     * 批量删除文件(排除列表)
     */
    @SneakyThrows
    public static void deleteFiles(String path, List<String> exclude) {
        File directory = new File(path);
        if (!directory.exists() || !directory.isDirectory())
            return;

        String[] names = directory.list();
        // Exclusion matches bare names at every depth, so excluding "keep" spares any entry with
        // that name in any subfolder.
        if (null != names)
            for (String name : names) {
                // 判断是否排除文件
                if (CollectionUtils.isNotEmpty(exclude))
                    if (exclude.contains(name))
                        continue;

                String subName = path + File.separator + name;

                File file = new File(subName);
                if (file.isFile()) {
                    FileUtils.forceDelete(file);
                } else {
                    // Subfolders are descended into but never removed themselves. Only their
                    // non-excluded files are deleted.
                    deleteFiles(subName, exclude);
                }
            }
    }

    /**
     * 统计目录下文件数量
     */
    public static Integer countFiles(String path) {
        // Counts direct entries only, files and folders alike. A missing path or a non-directory
        // gives 0.
        int num = 0;
        File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            String[] names = directory.list();
            num = Objects.nonNull(names) ? names.length : 0;
        }
        return num;
    }

    /**
     * 列出所有文件
     */
    public static List<File> getFiles(String path) {
        List<File> fileList = new ArrayList<>();
        File directory = new File(path);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (ArrayUtils.isNotEmpty(files)) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Flattens the tree into every non-directory at any depth, with no folders
                        // included, in listFiles order.
                        fileList.addAll(getFiles(file.getPath()));
                    } else {
                        fileList.add(file);
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * 文件夹压缩
     */
    @SneakyThrows
    public static void ZIP(String source) {
        // The archive is written beside the source as source + ".zip". It is created before the
        // directory check, and closing zos finishes it.
        try (FileOutputStream fos = new FileOutputStream(new File(source + ".zip"));
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            File file = new File(source);
            // For "/data/report" holding a.txt and sub/b.txt, the entries are report/,
            // report/a.txt, report/sub/ and report/sub/b.txt.
            if (file.isDirectory()) ZIPDir(source, file.getName(), zos);
        }
    }

    /**
     * The "dir/" entry is written first so that empty folders survive. Names are joined with '/'
     * on every platform, and a null listing writes nothing.
     */
    @SneakyThrows
    public static void ZIPDir(String source, String dir, ZipOutputStream zos) {
        File[] files = new File(source).listFiles();
        if (Objects.nonNull(files)) {
            zos.putNextEntry(new ZipEntry(dir + "/"));
            for (File subFile : files) {
                if (subFile.isDirectory()) {
                    ZIPDir(subFile.getPath(), dir + "/" + subFile.getName(), zos);
                } else {
                    ZIPFile(subFile.getPath(), dir + "/" + subFile.getName(), zos);
                }
            }
        }
    }

    @SneakyThrows
    public static void ZIPFile(String source, String target, ZipOutputStream zos) {
        // putNextEntry closes the previous entry, so no entry is closed explicitly. File bytes are
        // copied in 2 KB chunks.
        ZipEntry zipEntry = new ZipEntry(target);
        zos.putNextEntry(zipEntry);
        try (FileInputStream fis = new FileInputStream(new File(source))) {
            int position;
            byte[] bf = new byte[1024 << 1];
            while ((position = fis.read(bf)) != -1) zos.write(bf, 0, position);
        }
    }
}
