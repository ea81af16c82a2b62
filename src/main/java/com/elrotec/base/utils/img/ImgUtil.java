/*
 * Converts images to and from Base64 text. compressB64Img draws a BufferedImage onto a new RGB
 * canvas of the requested size, encodes it as JPEG at quality 0.7, and streams the bytes through a
 * Base64 encoder into memory, optionally prefixed with a data-URI header. imageFromB64 strips that
 * header and decodes the text back into an image. Any IOException is rethrown unchecked.
 */
package com.elrotec.base.utils.img;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * 图片工具类
 *
 */
public class ImgUtil {


    /**
     * 压缩图片
     *
     * @param img 图片
     * @return 封装为base64之后的图片
     */
    public static String compressB64Img(BufferedImage img, int width, int height, boolean prefix) {
        String b64 = prefix ? "data:image/jpg;base64," : "";
        // 定义压缩后图片大小
        BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The canvas has no alpha channel, which JPEG cannot store anyway.
        Graphics2D graphics2D = newImage.createGraphics();
        // Stretches to exactly width by height without keeping the aspect ratio, so a 400x100
        // source becomes 200x200 with the defaults.
        graphics2D.drawImage(img, 0, 0, width, height, null);
        graphics2D.dispose();
        // 压缩图片
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
            JPEGImageWriteParam jpegParams = new JPEGImageWriteParam(null);
            // 设置压缩品质：0.0 到 1.0
            jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            jpegParams.setCompressionQuality(0.7f);
            // 获取ImageWriter对象，并设置压缩参数
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            //将字节流进行base64编码
            OutputStream b64Out = Base64.getEncoder().wrap(bos);
            ImageOutputStream ios = ImageIO.createImageOutputStream(b64Out);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(newImage, null, null), jpegParams);
            // 刷出缓存并补齐base64结尾
            ios.close();
            // Closing the encoder writes the final Base64 padding; without it the string read from
            // bos would be cut short.
            b64Out.close();
            writer.dispose();
            // bos holds only ASCII Base64 characters, so decoding with the default charset loses
            // nothing.
            b64 += bos.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return b64;
    }

    /**
     * 默认带前缀的压缩图片200*200
     *
     * @param img 图片
     * @return 封装为base64之后的图片
     */
    public static String compressB64Img(BufferedImage img) {
        return compressB64Img(img, 200, 200, true);
    }

    /**
     * 通过image base64 获取图片
     *
     * @param b64 base64字符串
     * @return 图片
     */
    public static BufferedImage imageFromB64(String b64) {
        // Keeps only the text after "base64,", so "data:image/png;base64,AAAA" becomes "AAAA".
        b64 = b64.startsWith("data:image") ? b64.substring(b64.indexOf("base64,") + "base64,".length()).trim() : b64;
        // ImageIO.read returns null when no installed reader recognizes the decoded bytes.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(b64.getBytes());) {
            //解码并返回图片
            return ImageIO.read(Base64.getDecoder().wrap(bis));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }


}
