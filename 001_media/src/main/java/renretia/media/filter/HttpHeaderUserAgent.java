/*
 * Lets the PDF renderer fetch resources through a plain URLConnection whenever the triggering HTTP
 * request is known, and forwards that request's headers to resources on the same server. Without a
 * request it falls back to the superclass's loading.
 */
package renretia.media.filter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextUserAgent;

public class HttpHeaderUserAgent extends ITextUserAgent {

    private static final Logger logger = LoggerFactory.getLogger(HttpHeaderUserAgent.class);

    private final HttpServletRequest request;

    public HttpHeaderUserAgent(ITextOutputDevice iTextOutputDevice, HttpServletRequest request) {

        super(iTextOutputDevice);

        this.request = request;

    }

    @Override
    protected InputStream resolveAndOpenStream(String uri) {

        // When a request is present, any failure below is logged and null is returned; the
        // superclass is not tried.
        if (request != null) {

            InputStream inputStream = null;

            // Relative URIs are resolved against the renderer's base URL before they are parsed.
            uri = resolveURI(uri);

            try {

                URL url = new URL(uri);

                // Create connection
                URLConnection urlConnection = url.openConnection();

                // copy the headers when the resource is served by the same server as the request
                if (isSameServer(url)) {

                    // Each header of the incoming request is copied under the same name, but a
                    // header with several values passes only the one getHeader returns.
                    Enumeration headerNames = request.getHeaderNames();

                    while (headerNames.hasMoreElements()) {

                        String headerName = (String) headerNames.nextElement();

                        urlConnection.setRequestProperty(headerName, request.getHeader(headerName));

                    }

                }

                inputStream = urlConnection.getInputStream();

            } catch (MalformedURLException e) {

                logger.error("Invalid URI encountered when requesting PDF resource: " + uri, e);

            } catch (FileNotFoundException e) {

                logger.error("File not found when requesting PDF resource: " + uri, e);

            } catch (IOException e) {

                logger.error("IO error requesting PDF resource: " + uri, e);

            }

            return inputStream;

        }

        return super.resolveAndOpenStream(uri);

    }

    /**
     * Same server means http or https, a host equal to the request's server name ignoring case,
     * and an equal port.
     */
    private boolean isSameServer(URL url) {

        String protocol = url.getProtocol();

        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {

            return false;

        }

        String host = url.getHost();

        if (host == null || !host.equalsIgnoreCase(request.getServerName())) {

            return false;

        }

        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

        return port == request.getServerPort();

    }

}
