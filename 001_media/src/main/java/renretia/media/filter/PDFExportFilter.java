/*
 * Serves a page as a PDF in place of the request. It strips the context path and the export suffix
 * from the request URI to find the page, includes that page into a buffer, and has Flying Saucer's
 * ITextRenderer lay out the buffered XHTML. The PDF is written straight to the response. The
 * request is never passed down the filter chain, so this filter answers it alone.
 */
package renretia.media.filter;

import com.google.inject.Singleton;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.xhtmlrenderer.pdf.ITextRenderer;

import com.lowagie.text.DocumentException;

/**
 * Answers a URI ending in /media/export/pdf/ with the page at the URI less that suffix, same
 * query string, rendered as PDF. The page must be XHTML.
 */
@Singleton
public class PDFExportFilter implements Filter {

    public static final String SUFFIX = "/media/export/pdf/";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String uri = request.getRequestURI();
        // For context "/app" and URI "/app/search/media/export/pdf/", page is "/search".
        // getRequestURI excludes the query string, and the include reuses the same request, so the
        // page sees the same parameters.
        String page = uri.substring(request.getContextPath().length(), uri.length() - SUFFIX.length());

        final CharArrayWriter html = new CharArrayWriter();
        // The wrapper sends the page's writer output into the buffer instead of the client, so
        // nothing reaches the response before the PDF.
        request.getRequestDispatcher(page).include(request, new HttpServletResponseWrapper(response) {
            @Override
            public PrintWriter getWriter() {
                return new PrintWriter(html);
            }
        });

        String url = request.getRequestURL().toString();
        ITextRenderer renderer = new ITextRenderer();
        // The renderer's shared context uses this agent as its callback, so the document's
        // resources are loaded through it, built from the current request.
        HttpHeaderUserAgent userAgent = new HttpHeaderUserAgent(renderer.getOutputDevice(), request);
        userAgent.setSharedContext(renderer.getSharedContext());
        renderer.getSharedContext().setUserAgentCallback(userAgent);
        // The export links of the tags write a bare "&" into their href, which XML does not allow.
        renderer.setDocumentFromString(html.toString().replaceAll("&(?![#\\w]+;)", "&amp;"), url.substring(0, url.length() - SUFFIX.length()));
        // layout must run before createPDF.
        renderer.layout();
        // The content type is set before any bytes are written to the output stream.
        response.setContentType("application/pdf");
        try {
            renderer.createPDF(response.getOutputStream());
        } catch (DocumentException e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
    }

}
