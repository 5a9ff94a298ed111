/*
 * Serves QR codes that let the currently authenticated user log in on another client. Each
 * endpoint takes the username from SecurityUtils, stores it with QrCodeCacheHelper.put and encodes
 * the ticket that put returns. LoginController.loginByQrcode later decodes that ticket and checks
 * it against the same cache. The image is either written straight to the response stream or
 * returned as a Base64 string, and any failure is rethrown as ServiceException carrying only the
 * original message.
 */
package com.bravara.cloud.account.web.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.bravara.cloud.account.support.QrCodeCacheHelper;
import com.bravara.cloud.core.api.annotation.ApiDoc;
import com.bravara.cloud.core.api.annotation.AutoApi;
import com.bravara.cloud.core.api.annotation.Param;
import com.bravara.cloud.core.web.qrcode.QrCodeUtils;
import com.bravara.cloud.domain.enums.ParamPosition;
import com.bravara.cloud.dto.WebResult;
import com.bravara.cloud.exception.ServiceException;
import com.bravara.cloud.security.SecurityUtils;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 二维码控制器
 */
@AutoApi("账户服务")
@RestController
@RequestMapping("/api/v1/qrcode")
public class QrCodeController {
    private static final String DEFAULT_LOGO = "/static/images/qrcode.png";

    @ApiDoc(name = "生成二维码", description = "生成包含用户身份的二维码图片")
    @GetMapping
    public void qrcode(HttpServletResponse response) {
        try {
            String username = SecurityUtils.getUsername();
            // The code holds the cache ticket, not the bare username, so a login from it succeeds
            // only while QrCodeCacheHelper still has that ticket.
            QrCodeUtils.encode(QrCodeCacheHelper.put(username), response.getOutputStream());
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    @ApiDoc(name = "生成内嵌LOGO二维码",
            description = "生成包含用户身份的内嵌LOGO二维码图片",
            params = {
                    @Param(name = "logo", description = "logo路径", defaultValue = DEFAULT_LOGO, position = ParamPosition.QUERY),
                    @Param(name = "width", description = "logo宽度", defaultValue = "53", position = ParamPosition.QUERY),
                    @Param(name = "height", description = "logo高度", defaultValue = "53", position = ParamPosition.QUERY)
            })
    @GetMapping("/logo")
    public void qrcodeWithLogo(HttpServletResponse response,
                               @RequestParam(defaultValue = DEFAULT_LOGO) String logo,
                               @RequestParam(defaultValue = "53") Integer width,
                               @RequestParam(defaultValue = "53") Integer height) {
        try {
            String username = SecurityUtils.getUsername();
            // Works like qrcode but draws the given logo at width × height, 53 × 53 by default.
            QrCodeUtils.encode(QrCodeCacheHelper.put(username), logo, width, height, response.getOutputStream());
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }

    @ApiDoc(name = "生成Base64编码的二维码图片", description = "生成包含用户身份的Base64编码的二维码图片")
    @GetMapping("/encode")
    public JsonNode qrcodeEncode() {
        try {
            String username = SecurityUtils.getUsername();
            String base64Image = QrCodeUtils.base64Encode(QrCodeCacheHelper.put(username));
            // Returns the image as base64_image inside a JSON success result instead of writing
            // bytes, for clients that embed the image themselves.
            return WebResult.success().put("base64_image", base64Image);
        } catch (Exception e) {
            throw new ServiceException(e.getMessage());
        }
    }
}
