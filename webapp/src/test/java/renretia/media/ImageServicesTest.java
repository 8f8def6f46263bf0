package renretia.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renretia.Web;

class ImageServicesTest {

    @TempDir
    Path folder;

    private BufferedImage picture(int width, int height, Color color) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = picture.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return picture;
    }

    private BufferedImage get(String service, Map<String, String> parameters) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = Web.get(Web.request("/renretia/services/images/resize/" + service, parameters), body);
        verify(response).setContentType("image/png");
        return ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
    }

    @Test
    void resizeKeepsTheRatioAndAnswersAgainFromTheCache() throws Exception {
        File file = folder.resolve("wide.png").toFile();
        ImageIO.write(picture(400, 200, Color.RED), "png", file);
        Map<String, String> parameters = Map.of("url", file.toURI().toString(), "width", "100", "cacheOriginal", "false");

        assertEquals(100, get("", parameters).getHeight() * 2);
        assertTrue(CacheManager.getInstance().cacheExists("media-images"));
        file.delete();
        BufferedImage cached = get("", parameters);
        assertEquals(100, cached.getWidth());
        assertEquals(Color.RED.getRGB(), cached.getRGB(50, 25));
    }

    @Test
    void pageGivesThatPageOfATiff() throws Exception {
        File file = folder.resolve("pages.tif").toFile();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(picture(300, 400, Color.RED), null, null), null);
            writer.writeToSequence(new IIOImage(picture(300, 400, Color.GREEN), null, null), null);
            writer.endWriteSequence();
        }

        BufferedImage page = get("page/", Map.of("url", file.toURI().toString(), "page", "1", "width", "150"));
        assertEquals(200, page.getHeight());
        assertEquals(Color.GREEN.getRGB(), page.getRGB(75, 100));
    }

}
