/*
 * Fetches an image from the URL named in the request and writes it back as PNG through the
 * injected cached-image service. doGet reads its parameters through getParameter, which supplies
 * defaults, and may collect the request's headers. It checks the target with isAllowed and only
 * then asks the service to load, size and optionally cache the image before writing it to the
 * response. getParameter and isAllowed are protected so subclasses can reuse the same parameter
 * handling and the same target check.
 */
package renretia.media.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.frame.Image;
import renretia.media.util.RenreTiaCachedImageService;

@Singleton
public class CachedImageServiceServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(CachedImageServiceServlet.class);

    /**
     * Request parameter names, also read by subclasses so both servlets accept the same query
     * string keys.
     */
    public static final String URL            = "url";
    public static final String HEIGHT         = "height";
    public static final String WIDTH          = "width";
    public static final String CACHE_ORIGINAL = "cacheOriginal";
    public static final String USE_HEADERS    = "useHeaders";
    

    @Inject
    protected RenreTiaCachedImageService service;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // A missing or empty parameter takes the default shown, so with no height and no width the
        // service receives -1 for both.
        String url = getParameter(request, URL, null);
        int height = Integer.parseInt(getParameter(request, HEIGHT, "-1"));
        int width = Integer.parseInt(getParameter(request, WIDTH, "-1"));
        boolean cacheOriginal = Boolean.parseBoolean(getParameter(request, CACHE_ORIGINAL, "true"));
        boolean useHeaders = Boolean.parseBoolean(getParameter(request, USE_HEADERS, "false"));
        
        response.setContentType(Image.ContentType.PNG.toString());
        URL location = new URL(url);
        // Null means no headers are passed to the service; a map is built only when useHeaders is
        // true and the host matches.
        Map<String, String> headers = null;
        // The request's headers, its cookies among them, go only to the host that they came for.
        if (useHeaders && location.getHost().equalsIgnoreCase(request.getServerName())) {
            headers = new HashMap<String, String>();
            @SuppressWarnings("rawtypes")
			Enumeration headerNames = request.getHeaderNames();
            // The servlet API lets a container return null here instead of an enumeration, so the
            // map then stays empty.
            if (headerNames != null) {
                while (headerNames.hasMoreElements()) {
                    String key = (String) headerNames.nextElement();
                    // getHeader yields only the first value of a repeated header, so each name
                    // maps to one value.
                    String value = request.getHeader(key);
                    headers.put(key, value);
                }
            }
        }
        
        // The check runs before any fetch, so a refused URL never reaches the service and the
        // client gets 403.
        if (!isAllowed(request, location)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        Image image = this.service.fromURL(location, cacheOriginal, headers, width, height);

        // When the service returns null nothing is written, and the response carries only the PNG
        // content type with an empty body.
        if (image != null) {
            this.service.write(image, response.getOutputStream());
        }
    }

    /**
     * An empty string counts as absent, so "?width=" gives the default just as a missing width
     * does.
     */
    protected String getParameter(HttpServletRequest request, String param, String def) {
        String parameter = request.getParameter(param);
        if (parameter != null && !"".equals(parameter)) {
            return parameter;
        }
        return def;
    }

    /**
     * Only http and https URLs are fetched, and an address inside the network only when it is
     * this application's own: this machine, at the port that the request came in on.
     */
    protected boolean isAllowed(HttpServletRequest request, URL url) throws IOException {
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            return false;
        }
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            boolean internal = address.isAnyLocalAddress() || address.isLoopbackAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress();
            // Every address the host resolves to is checked, and a single internal one that fails
            // rejects the URL. Example: localhost resolves to loopback, which has a local
            // interface, so it passes only when the request arrived on port 80.
            if (internal && (NetworkInterface.getByInetAddress(address) == null || port != request.getLocalPort())) {
                return false;
            }
        }
        return true;
    }

}
