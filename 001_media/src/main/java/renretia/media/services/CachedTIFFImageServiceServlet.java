/*
 * Serves one page of a TIFF as PNG, reusing the parent's parameter names, parameter defaults and
 * URL check. The page is loaded directly by TIFFUtils instead of through the cache service, and
 * the service is used only to resize and write it.
 */
package renretia.media.services;

import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.frame.Image;
import renretia.frame.util.TIFFUtils;

@Singleton
public class CachedTIFFImageServiceServlet extends CachedImageServiceServlet {

    private static final Logger logger = LoggerFactory.getLogger(CachedTIFFImageServiceServlet.class);

    public static final String PAGE = "page";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String url = getParameter(request, URL, null);
        int height = Integer.parseInt(getParameter(request, HEIGHT, "-1"));
        int width = Integer.parseInt(getParameter(request, WIDTH, "-1"));
        // Pages are selected by number, with page 0 used when the parameter is absent.
        int page = Integer.parseInt(getParameter(request, PAGE, "0"));

        response.setContentType(Image.ContentType.PNG.toString());

        if (!isAllowed(request, new URL(url))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        Image image = TIFFUtils.getPage(url, page);

        if (image != null) {

            // A resize happens when either dimension is positive; width=200 with no height calls
            // resize(image, 200, -1).
            if (height > 0 || width > 0) {
                try {
                    image = this.service.resize(image, width, height);
                } catch (Exception e) {
                    logger.error("Failed to resize image", e);
                }
            }

            this.service.write(image, response.getOutputStream());
        }
    }

}
