/*
 * Wraps a BufferedImage, with the content types the images are written in.
 */
package renretia.frame;

import java.awt.image.BufferedImage;

public class Image {

    public enum ContentType {

        PNG("image/png");

        private final String type;

        ContentType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            // Gives the MIME type, for example "image/png", so the constant can be used directly
            // as a content type.
            return type;
        }

    }

    private final BufferedImage bufferedImage;

    public Image(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

}
