/*
 * Resizes images with bilinear interpolation and writes them as PNG through ImageIO.
 */
package renretia.frame;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class ImageIOService implements ImageService {

    @Override
    public Image resize(Image image, int width, int height) {
        BufferedImage source = image.getBufferedImage();
        // A width and height that are both zero or less return the same image, with no copy made.
        if (width <= 0 && height <= 0) {
            return image;
        }
        if (width <= 0) {
            // Keeps the aspect ratio: a 400x200 source with height 100 gets width 400*100/200 =
            // 200. Math.max keeps each side at least 1.
            width = Math.max(1, source.getWidth() * height / source.getHeight());
        } else if (height <= 0) {
            height = Math.max(1, source.getHeight() * width / source.getWidth());
        }
        // ARGB keeps the source's transparency in the resized image.
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        return new Image(target);
    }

    @Override
    public void write(Image image, OutputStream out) throws IOException {
        ImageIO.write(image.getBufferedImage(), "png", out);
    }

}
