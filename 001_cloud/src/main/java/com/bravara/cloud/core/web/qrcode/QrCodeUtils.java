/*
 * Generates QR codes as 300 by 300 PNG images and reads codes back from uploaded images. Every
 * encoder goes through createImage, so error correction, UTF-8 charset and margin are shared; the
 * logo variant draws onto that image before writing it, and base64Encode reuses the plain encoder.
 * Decoding turns unreadable files, I/O failures and images without a code into ServiceException.
 */
package com.bravara.cloud.core.web.qrcode;

import com.google.zxing.BarcodeFormat;
import com.bravara.cloud.exception.ServiceException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.web.multipart.MultipartFile;

/**
 * 二维码(ZXing): 生成 PNG, 可内嵌 classpath 上的 LOGO; 解析上传的二维码图片
 */
public class QrCodeUtils {
    /**
     * Side length of every code; the logo offset is computed against it.
     */
    private static final int SIZE = 300;
    private static final String FORMAT = "png";

    /**
     * Level H recovers about 30% of damaged modules, which leaves room for a logo drawn over the
     * center; margin 1 keeps a thin quiet zone.
     */
    private static BufferedImage createImage(String content) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints));
    }

    public static void encode(String content, OutputStream output) throws WriterException, IOException {
        ImageIO.write(createImage(content), FORMAT, output);
    }

    /**
     * width and height are the drawn logo size, centered, so a 60 by 60 logo starts at (120, 120);
     * if the classpath resource is not found the plain code is written.
     */
    public static void encode(String content, String logo, Integer width, Integer height, OutputStream output) throws WriterException, IOException {
        BufferedImage image = createImage(content);
        try (InputStream in = QrCodeUtils.class.getResourceAsStream(logo)) {
            if (in != null) {
                BufferedImage src = ImageIO.read(in);
                Graphics2D graph = image.createGraphics();
                graph.drawImage(src, (SIZE - width) / 2, (SIZE - height) / 2, width, height, null);
                graph.dispose();
            }
        }
        ImageIO.write(image, FORMAT, output);
    }

    /**
     * data URI: data:image/png;base64,...
     */
    public static String base64Encode(String content) throws WriterException, IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        encode(content, output);
        // Prefixing the Base64 bytes gives a string that can be used directly as an image source.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(output.toByteArray());
    }

    public static String decode(MultipartFile file) {
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try (InputStream in = file.getInputStream()) {
            BufferedImage image = ImageIO.read(in);
            // ImageIO.read returns null when no installed reader understands the format.
            if (image == null) {
                throw new ServiceException("二维码解析异常：无法识别的图片格式");
            }
            // HybridBinarizer turns the image into black and white before the reader searches it
            // for a code.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))), hints).getText();
        } catch (IOException | NotFoundException e) {
            throw new ServiceException("二维码解析异常：" + e.getMessage());
        }
    }
}
