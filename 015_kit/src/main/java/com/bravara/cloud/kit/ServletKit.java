package com.bravara.cloud.kit;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.springframework.util.StringUtils;

/**
 * Http与Servlet工具类
 */
public class ServletKit {
    /**
     * 设置文件下载的Content-Disposition Header.
     */
    @SneakyThrows
    public static void setFileDownloadHeader(HttpServletRequest request, HttpServletResponse response, String fileName) {
        // 中文文件名支持
        String agent = request.getHeader("User-Agent");
        // With no User-Agent header the URL-encoded default set here is used.
        String encodedfileName = "filename=\"" + EncodeKit.urlEncode(fileName) + "\"";
        if (StringUtils.hasText(agent)) {
            agent = agent.toLowerCase();
            // Chrome user agents also contain "safari", and this branch is tested before msie and
            // opera.
            if (agent.contains("firefox") ||
                    agent.contains("chrome") ||
                    agent.contains("safari")) {
                // Bytes in the platform default charset are re-read as ISO-8859-1 so each byte
                // becomes one header char; with a UTF-8 default the browser sees raw UTF-8 bytes.
                encodedfileName = "filename=\"" + new String((fileName).getBytes(), "ISO8859-1") + "\"";
            } else if (agent.contains("msie")) {
                encodedfileName = "filename=\"" + EncodeKit.urlEncode(fileName) + "\"";
            } else if (agent.contains("opera")) {
                encodedfileName = "filename*=\"" + StandardCharsets.UTF_8.name() + fileName + "\"";
            } else {
                encodedfileName = "filename=\"" + EncodeKit.urlEncode(fileName) + "\"";
            }
        }

        response.setHeader("Content-Disposition", "attachment; " + encodedfileName);
    }

    /**
     * 直接输出字符串.
     *
     * @param response HttpServletResponse
     * @param text     输出字符串
     */
    public static void renderText(HttpServletResponse response, Object text) {
        render(response, text, "text/plain");
    }

    /**
     * 直接输出JSON字符串.
     *
     * @param response HttpServletResponse
     * @param json     输出JSON字符串
     */
    public static void renderJson(HttpServletResponse response, Object json) {
        render(response, json, "application/json");
    }

    /**
     * 直接输出XML字符串.
     *
     * @param response HttpServletResponse
     * @param xml      输出XML字符串
     */
    public static void renderXml(HttpServletResponse response, Object xml) {
        render(response, xml, "text/xml");
    }

    /**
     * 页面通用输出.
     *
     * @param response    HttpServletResponse
     * @param output      输出内容
     * @param contentType 输出类型
     */
    public static void render(HttpServletResponse response, Object output, String contentType) {
        // Encoding and content type must be set before getWriter, since the writer's charset is
        // fixed when it is obtained. The container reports ISO-8859-1 when nothing was set, so UTF-8 is always set.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(StringUtils.isEmpty(contentType) ? "text/plain" : contentType);
        // Closing the writer commits the response, so nothing can be added after render.
        // IOExceptions are swallowed and the caller gets no signal.
        try (PrintWriter writer = response.getWriter()) {
            writer.print(output);
            writer.flush();
        } catch (IOException e) {
            //不输出
        }
    }
}
