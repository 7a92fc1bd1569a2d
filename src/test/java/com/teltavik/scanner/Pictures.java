/*
 * Builds in-memory images for tests that show pictures to the camera. These are black-on-white QR
 * and EAN-13 codes drawn from ZXing bit matrices, blocks of seeded colours, and a quarter-turn
 * helper.
 */
package com.teltavik.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Pictures for the camera to look at in tests */
final class Pictures {

    static BufferedImage qrCode(String text) throws Exception {
        return image(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300));
    }

    static BufferedImage ean13(String digits) throws Exception {
        return image(new EAN13Writer().encode(digits, BarcodeFormat.EAN_13, 300, 150));
    }

    /** @return a picture of coloured blocks, 3:4, laid out by the seed */
    static BufferedImage blocks(int seed) {
        // Six columns by eight rows of 40-pixel blocks fill the 240×320 image, 48 blocks in all.
        BufferedImage picture = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        // A seeded Random repeats the same colours for the same seed, so a test can rebuild the
        // same picture.
        java.util.Random random = new java.util.Random(seed);
        for (int y = 0; y < 320; y += 40) {
            for (int x = 0; x < 240; x += 40) {
                // Each channel stays below 200, so no block is near white.
                graphics.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
                graphics.fillRect(x, y, 40, 40);
            }
        }
        graphics.dispose();
        return picture;
    }

    /** @return the picture turned a quarter turn anticlockwise */
    static BufferedImage turned(BufferedImage picture) {
        BufferedImage turned = new BufferedImage(picture.getHeight(), picture.getWidth(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // Pixel (x, y) moves to (y, width − 1 − x). In a 240-wide picture, the top-right
                // pixel (239, 0) lands at (0, 0).
                turned.setRGB(y, picture.getWidth() - 1 - x, picture.getRGB(x, y));
            }
        }
        return turned;
    }

    private static BufferedImage image(BitMatrix matrix) {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set bits become black pixels and clear bits become white.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        return image;
    }
}
