package renretia.frame;

import java.io.IOException;
import java.io.OutputStream;

public interface ImageService {

    /**
     * A side of -1 follows the other side's ratio; with both -1 the size stays.
     */
    Image resize(Image image, int width, int height);

    /**
     * Writes the image as PNG.
     */
    void write(Image image, OutputStream out) throws IOException;

}
