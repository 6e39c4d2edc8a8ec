// Stand-in for Minecraft's NativeImage: a decoded PNG image (decoded with the JDK's image reader).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10};

    private BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    /**
     * Only PNG data is accepted, as in the game.
     */
    public static NativeImage read(byte[] bytes) throws IOException {
        if (bytes.length < PNG_SIGNATURE.length) {
            throw new IOException("Bad PNG Signature");
        }
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                throw new IOException("Bad PNG Signature");
            }
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) {
            throw new IOException("Could not load image");
        }
        return new NativeImage(decoded);
    }

    public int getWidth() {
        return image().getWidth();
    }

    public int getHeight() {
        return image().getHeight();
    }

    public BufferedImage image() {
        if (image == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return image;
    }

    @Override
    public void close() {
        // Here close only drops the reference; Minecraft's NativeImage frees the native pixel
        // memory it allocated.
        image = null;
    }
}
