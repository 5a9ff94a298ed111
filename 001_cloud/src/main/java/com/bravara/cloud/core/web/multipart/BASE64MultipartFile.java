/*
 * Serves an in-memory byte array as a Spring MultipartFile, taking its extension and content type
 * from a data-URI header. Names are generated on each call from the clock and a random number, so
 * two calls give different names. Size, bytes, stream and transfer all read the same array.
 */
package com.bravara.cloud.core.web.multipart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Optional;

import org.springframework.lang.NonNull;
import org.springframework.web.multipart.MultipartFile;

/**
 * 扩展MultpartFile
 *
 */
@SuppressWarnings("ALL")
public class BASE64MultipartFile implements MultipartFile {
    private final byte[] bytes;
    private final String fileExt;
    private final String contentType;

    /**
     * Example: data:image/png;base64 is cut at the first ; to data:image/png. The text after /
     * gives fileExt png, and the text after : gives contentType image/png. A header lacking either
     * separator throws RuntimeException.
     */
    public BASE64MultipartFile(byte[] bytes, String data) {
        this.bytes = bytes;
        data = data.split(";")[0];
        this.fileExt = Optional.of(data.split("/")).filter(arr -> arr.length > 1).map(arr -> arr[1]).orElseThrow(() -> new RuntimeException("非法数据流"));
        this.contentType = Optional.of(data.split(":")).filter(arr -> arr.length > 1).map(arr -> arr[1]).orElseThrow(() -> new RuntimeException("非法数据流"));
    }

    @NonNull
    @Override
    public String getName() {
        // The long timestamp and the random double are added numerically before concatenation, so
        // a timestamp of 1000 and a random value of 0.42 give 1000.42.png.
        return System.currentTimeMillis() + Math.random() + "." + fileExt;
    }

    @Override
    public String getOriginalFilename() {
        // Here the random part is cast to an int from 0 to 9999 and added to the timestamp, giving
        // a whole number before the extension.
        return System.currentTimeMillis() + (int) (Math.random() * 10000) + "." + fileExt;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isEmpty() {
        return Objects.isNull(bytes) || bytes.length == 0;
    }

    @Override
    public long getSize() {
        return bytes.length;
    }

    @NonNull
    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @NonNull
    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream that starts at the beginning of the shared array.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void transferTo(@NonNull File file) throws IOException, IllegalStateException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
