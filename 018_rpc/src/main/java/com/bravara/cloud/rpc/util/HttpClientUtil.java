/*
 * Sends a byte body by HTTP POST and reads an incoming servlet request body into bytes.
 * postRequest opens a new default client per call, closes it with try-with-resources and releases
 * the connection in finally, even on failure.
 */
package com.bravara.cloud.rpc.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {

    public static byte[] postRequest(String uri, byte[] data) throws IOException {
        // Stays null when the response has no entity.
        byte[] result = null;
        HttpPost httpPost = new HttpPost(uri);
        try {
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                if (data != null) {
                    // With null data the POST is sent without a body; otherwise the body is typed
                    // application/octet-stream.
                    httpPost.setEntity(new ByteArrayEntity(data, ContentType.DEFAULT_BINARY));
                }
                // The status code is not checked, so an error response body is returned like any
                // other.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = EntityUtils.toByteArray(entity);
                    EntityUtils.consume(entity);
                }
            }
        } finally {
            httpPost.releaseConnection();
        }
        return result;
    }

    public static byte[] readBytes(HttpServletRequest request) throws IOException {
        byte[] result = new byte[]{};
        request.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // getContentLength is -1 when the length is unknown, so such a body yields the empty
        // array.
        int contentLen = request.getContentLength();
        ServletInputStream inputStream = request.getInputStream();
        if (contentLen > 0) {
            // Reads in chunks of at most 8192; for 20000 bytes the reads are 8192, 8192 and 3616.
            byte[] buffer = new byte[Math.min(contentLen, 8192)];
            ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
            int readLen = 0;
            int readLengthThisTime;
            while (readLen != contentLen) {
                readLengthThisTime = inputStream.read(buffer, 0, Math.min(buffer.length, contentLen - readLen));
                // The stream ended before Content-Length bytes; the bytes read so far are
                // returned.
                if (readLengthThisTime == -1) {
                    break;
                }
                out.write(buffer, 0, readLengthThisTime);
                readLen += readLengthThisTime;
            }
            return out.toByteArray();
        }
        return result;
    }
}
