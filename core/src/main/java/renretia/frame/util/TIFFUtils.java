/*
 * Reads a single page of a multi-page TIFF with an ImageIO reader.
 */
package renretia.frame.util;

import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import renretia.frame.Image;

public class TIFFUtils {

    /**
     * Page (from 0) of the TIFF at the URL.
     */
    public static Image getPage(String url, int page) throws IOException {
        // Takes the first reader registered for "tiff"; next() throws NoSuchElementException when
        // none is installed.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new URL(url).openStream())) {
            reader.setInput(in);
            return new Image(reader.read(page));
        } finally {
            // The reader is disposed even when opening the stream or reading the page fails.
            reader.dispose();
        }
    }

}
