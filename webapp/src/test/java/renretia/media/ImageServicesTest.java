/*
 * Tests the image resize services through Web against a small HTTP server on the loopback address
 * that serves the files of a temporary folder and records each request's headers. The cases check
 * that a width keeps the aspect ratio and that a repeat is answered after the file is gone, that
 * the page service picks one page of a multi-page TIFF, and that fetching is refused for another
 * port or a file URL and sends no cookie to a host other than the server name.
 */
package renretia.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.ehcache.CacheManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renretia.Web;

class ImageServicesTest {

    @TempDir
    Path folder;

    private HttpServer server;
    /**
     * Headers of every request the file server got, in arrival order; the size shows how many
     * fetches reached it.
     */
    private final List<Headers> received = new ArrayList<Headers>();

    /**
     * Serves the files of folder on this machine, as the application serves its own pictures.
     */
    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress for URLs and for
        // the faked local port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders());
            // The URL path without its leading slash names a file in folder, so "/wide.png" serves
            // folder/wide.png.
            byte[] file = Files.readAllBytes(folder.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private String url(File file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getName();
    }

    /**
     * A request that came in on the port of the application, which is the server's.
     */
    private HttpServletRequest request(String service, Map<String, String> parameters) {
        HttpServletRequest request = Web.request("/renretia/services/images/resize/" + service, parameters);
        // A request from Web.request alone returns 0 here, and the last test shows such a request
        // refused the same URL.
        when(request.getLocalPort()).thenReturn(server.getAddress().getPort());
        return request;
    }

    private BufferedImage picture(int width, int height, Color color) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = picture.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return picture;
    }

    private BufferedImage get(HttpServletRequest request) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = Web.get(request, body);
        // Answers are PNG whatever the source format, a TIFF included.
        verify(response).setContentType("image/png");
        return ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
    }

    @Test
    void resizeKeepsTheRatioAndAnswersAgainFromTheCache() throws Exception {
        File file = folder.resolve("wide.png").toFile();
        ImageIO.write(picture(400, 200, Color.RED), "png", file);
        Map<String, String> parameters = Map.of("url", url(file), "width", "100", "cacheOriginal", "false");

        // A 400x200 picture asked for at width 100 must come back 50 high, the same 2:1 ratio.
        assertEquals(100, get(request("", parameters)).getHeight() * 2);
        assertTrue(CacheManager.getInstance().cacheExists("media-images"));
        // With the source deleted, the second answer can only come from a cache, and it must still
        // be the red 100x50 picture, checked at its centre (50, 25).
        file.delete();
        BufferedImage cached = get(request("", parameters));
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

        // Pages count from zero, so page 1 is the green second image; 300x400 scaled to width 150
        // gives height 200, and (75, 100) is its centre.
        BufferedImage page = get(request("page/", Map.of("url", url(file), "page", "1", "width", "150")));
        assertEquals(200, page.getHeight());
        assertEquals(Color.GREEN.getRGB(), page.getRGB(75, 100));
    }

    @Test
    void onlyThisApplicationIsFetchedInsideTheNetworkAndOnlyItsOwnHostGetsTheHeaders() throws Exception {
        File file = folder.resolve("small.png").toFile();
        ImageIO.write(picture(20, 10, Color.BLUE), "png", file);
        HttpServletRequest request = request("", Map.of("url", url(file), "useHeaders", "true", "cacheOriginal", "false"));
        when(request.getServerName()).thenReturn("localhost");
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(List.of("Cookie")));
        when(request.getHeader("Cookie")).thenReturn("JSESSIONID=1");
        assertEquals(20, get(request).getWidth());
        assertNull(received.get(0).getFirst("Cookie"));

        // Without the faked local port, the same URL counts as another server and is refused with
        // 403.
        HttpServletResponse otherPort = Web.get(Web.request("/renretia/services/images/resize/", Map.of("url", url(file))), new ByteArrayOutputStream());
        verify(otherPort).sendError(HttpServletResponse.SC_FORBIDDEN);
        // A file: URL is refused too, on the page service as well.
        HttpServletResponse localFile = Web.get(request("page/", Map.of("url", file.toURI().toString())), new ByteArrayOutputStream());
        verify(localFile).sendError(HttpServletResponse.SC_FORBIDDEN);
        // Only the first, allowed request reached the server; neither refused one fetched
        // anything.
        assertEquals(1, received.size());
    }

}
