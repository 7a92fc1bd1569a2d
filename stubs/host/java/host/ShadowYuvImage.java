/*
 * Host stand-in: the JPEG encoding of android.graphics.YuvImage, which Robolectric lacks (its
 * compressToJpeg writes nothing). This Robolectric shadow, registered in robolectric.properties,
 * encodes the NV21 image's rectangle to JPEG at the given quality with the JDK's encoder.
 */
package host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Encodes the given rectangle of an NV21 image to JPEG with the JDK's ImageIO writer, converting
 * each pixel from luma and its shared chroma pair to clamped RGB. Any other format gives false
 * here, unlike Android, which also encodes YUY2.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        int frameSize = width * realYuvImage.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int fx = rectangle.left + x;
                int fy = rectangle.top + y;
                int luma = yuv[fy * width + fx] & 0xFF;
                int chroma = frameSize + (fy / 2) * width + (fx / 2) * 2;
                int v = (yuv[chroma] & 0xFF) - 128;
                int u = (yuv[chroma + 1] & 0xFF) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(output);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
