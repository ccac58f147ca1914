package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the JPEG encoder that the JDK dropped in Java 7; it hands the image on to
 * javax.imageio.
 */
public class JPEGImageEncoder {

    private OutputStream m_Out;

    JPEGImageEncoder(OutputStream out) {
        m_Out = out;
    }

    public void encode(BufferedImage image) throws IOException {
        ImageIO.write(image, "jpg", m_Out);
    }
}
