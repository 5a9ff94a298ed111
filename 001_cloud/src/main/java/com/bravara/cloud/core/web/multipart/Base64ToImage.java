/*
 * Turns a data-URI string into a MultipartFile. The part after the first comma is Base64-decoded,
 * and the header before it goes to BASE64MultipartFile for the extension and content type.
 */
package com.bravara.cloud.core.web.multipart;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 将base64字符串转换成MultipartFile
 *
 */

public class Base64ToImage {
    private static final Logger log = LoggerFactory.getLogger(Base64ToImage.class);

    public static MultipartFile base64ToMutipartFile(String base64Image) {
        // Input like data:image/png;base64,<payload> splits into header and payload; text without
        // a comma throws RuntimeException.
        String[] arr = base64Image.split(",");
        if (arr.length < 2) {
            throw new RuntimeException("非Base64编码图片");
        }
        byte[] bytes = Base64.decodeBase64(arr[1]);
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 0) {
                //调整异常数据
                bytes[i] += 256;
            }
        }
        return new BASE64MultipartFile(bytes, arr[0]);
    }
}
