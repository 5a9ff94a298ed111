/*
 * Stores uploaded files under a configured base directory, grouped by a caller-given subdirectory,
 * and streams them back by relative path. Both endpoints build the target from location plus
 * prefix and compare canonical paths against that base, refusing anything that resolves to the
 * base itself or outside it. The path field that upload returns (separator, type, separator,
 * stored name) is the form that download accepts.
 */
package com.bravara.cloud.devops.web.controller;

import com.bravara.cloud.config.web.ExceptionResolverUtil;
import com.bravara.cloud.core.annotation.Log;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.aspectj.LogMessageObject;
import com.bravara.cloud.core.aspectj.LogUitls;
import com.bravara.cloud.core.properties.FileProperties;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.kit.FileKit;
import com.bravara.cloud.kit.ServletKit;
import com.bravara.cloud.kit.json.JSON;
import lombok.Cleanup;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@AutoApi("DevOps服务")
@RestController
@RequestMapping("/api/v1/file")
public class FileController {
    /**
     * Location and prefix are joined by plain string concatenation, so any separator between them
     * must already be part of the configured values.
     */
    @Resource
    private FileProperties properties;

    @ApiDoc(name = "文件上传", params = {
            @Param(name = "type", description = "类型/分类/目录", position = ParamPosition.PATH),
            @Param(name = "file", description = "文件流", required = true)
    })
    @Log(name = "文件上传")
    @PostMapping("/{type}/upload")
    public Object upload(@PathVariable String type, @RequestParam("file") MultipartFile file) {
        String fileName = file.getOriginalFilename();

        if (!file.isEmpty() && !StringUtils.isEmpty(fileName)) {
            long maxFileSize = properties.getMaxFileSize();
            // This is whole megabytes, rounded down, and appears only in the error message. A 10.5
            // MB file against a 10 MB limit is reported as 10 MB but is still rejected, because
            // the check compares raw bytes against 10 × 1024 × 1024 = 10485760.
            long fileSize = file.getSize() / 1024 / 1024;
            String fileExt = FileKit.getFileExt(fileName);

            // 判断文件是否超过最大允许上传的大小
            if (file.getSize() > maxFileSize * 1024 * 1024) {
                return WebResult.error("文件  \"" + fileName + "\" (" + fileSize + " MB) " + "超过最大允许上传 " + maxFileSize + " MB 的大小！");
            }

            // 生成文件名字
            String newFileName = FileKit.getRealName(fileName) + DateFormatUtils.format(new Date(), "yyyyMMddHHmmssSSSS");
            // The extension goes back on after the timestamp only when one was found, so a name
            // without an extension gets no trailing dot.
            newFileName = StringUtils.isEmpty(fileExt) ? newFileName : newFileName + "." + fileExt;
            String storePrefix = File.separator + type + File.separator;

            File baseDir = new File(properties.getLocation() + properties.getPrefix());
            File uploadFile = new File(properties.getLocation() + properties.getPrefix() + storePrefix, newFileName);
            // 拒绝解析到存储目录之外的路径
            try {
                // Appending the separator stops a sibling directory whose name merely begins with
                // the base name from passing. It also rejects a target equal to the base itself.
                if (!uploadFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    return WebResult.error("密钥上传失败");
                }
            } catch (IOException e) {
                return WebResult.error("密钥上传失败");
            }
            try {
                // Commons IO creates missing parent directories here, so a new type directory
                // needs no setup.
                FileUtils.writeByteArrayToFile(uploadFile, file.getBytes());
                LogUitls.putArgs(LogMessageObject.Info(String.format("上传文件：[%s]", fileName)));
                return JSON.JSONObject()
                        .put("original", fileName)
                        .put("name", newFileName)
                        .put("path", storePrefix + newFileName)
                        .put("size", file.getSize() / 1024 + " KB");
            } catch (Exception e) {
                // A partly written file is removed so a failed write leaves nothing under the
                // generated name.
                if (uploadFile.exists())
                    uploadFile.delete();
                return WebResult.error("密钥上传失败");
            }
        } else {
            // An empty upload, or one with no original name, is answered with a 404 JSON view
            // rather than a WebResult error.
            return ExceptionResolverUtil.renderJsonView(HttpStatus.NOT_FOUND.value(), "请选择私钥文件");
        }
    }

    @ApiDoc(name = "文件下载", params = {
            @Param(name = "path", description = "文件路径", required = true)
    })
    @Log(name = "文件下载")
    @GetMapping("/download")
    @SneakyThrows
    public ModelAndView download(HttpServletRequest request, HttpServletResponse response, @RequestParam String path) {
        @Cleanup InputStream input = null;
        LogUitls.putArgs(LogMessageObject.Info(String.format("下载文件：[路径:%s]", path)));
        // The separator is added even when the path already has one; java.io.File collapses the
        // duplicate, so upload's path value works as is. An empty path leaves the target equal to
        // the base, which the check below answers with 404.
        if (!StringUtils.isEmpty(path)) {
            path = File.separator + path;
        }
        try {
            File baseDir = new File(properties.getLocation() + properties.getPrefix());
            File target = new File(properties.getLocation() + properties.getPrefix() + path);
            // 拒绝解析到存储目录之外的路径
            if (!target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                return ExceptionResolverUtil.renderJsonView(HttpStatus.NOT_FOUND.value(), "资源未找到");
            }
            input = new FileInputStream(target);

            // The download name is the text after the last separator of the request path, so
            // /docs/a.txt gives a.txt.
            int pos = path.lastIndexOf(File.separator);
            String filename = pos >= 0 ? path.substring(pos + 1) : "";

            ServletKit.setFileDownloadHeader(request, response, filename);
            IOUtils.copy(input, response.getOutputStream());
        } catch (FileNotFoundException e) {
            // A missing file or a directory raises FileNotFoundException and maps to 404. Other
            // I/O errors escape through SneakyThrows.
            return ExceptionResolverUtil.renderJsonView(HttpStatus.NOT_FOUND.value(), "资源未找到");
        } finally {
            IOUtils.closeQuietly(input);
        }
        // Null tells Spring MVC the response is already handled, since the file bytes were written
        // to it directly.
        return null;
    }
}
