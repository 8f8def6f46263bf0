/*
 * Starts the application once per JVM for tests. The static block initialises it on a mocked
 * ServletContext whose paths resolve under src/main/webapp, then initialises a GuiceFilter with
 * that same context. request builds a mocked GET request answering from a parameter map, and get
 * sends it through the filter, collecting what the response writes, by writer or output stream,
 * into the caller's buffer.
 */
package renretia;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.inject.servlet.GuiceFilter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The web application as its container starts it, over the files of src/main/webapp, and requests
 * through its filter.
 */
public class Web {

    public static final RenreTiaApplication application = new RenreTiaApplication();
    private static final GuiceFilter filter = new GuiceFilter();

    static {
        try {
            ServletContext context = mock(ServletContext.class);
            when(context.getContextPath()).thenReturn("");
            // A context path such as "/WEB-INF/x" becomes the file "src/main/webapp/WEB-INF/x",
            // relative to the working directory, for both real paths and resource streams.
            when(context.getRealPath(anyString())).thenAnswer(i -> "src/main/webapp" + i.getArgument(0));
            when(context.getResourceAsStream(anyString())).thenAnswer(i -> new FileInputStream("src/main/webapp" + i.getArgument(0)));
            application.contextInitialized(new ServletContextEvent(context));
            FilterConfig config = mock(FilterConfig.class);
            when(config.getServletContext()).thenReturn(context);
            filter.init(config);
        } catch (Exception e) {
            // A failure here makes the first use of Web fail with ExceptionInInitializerError and
            // later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static HttpServletRequest request(String uri, Map<String, String> parameters) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getContextPath()).thenReturn("");
        // A parameter missing from the map gives null, as a real request does for an absent one.
        when(request.getParameter(anyString())).thenAnswer(i -> parameters.get(i.getArgument(0)));
        when(request.getHeaderNames()).thenReturn(Collections.emptyEnumeration());
        return request;
    }

    /**
     * The response to the request, its body in body.
     */
    public static HttpServletResponse get(HttpServletRequest request, ByteArrayOutputStream body) throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        // getWriter returns this same PrintWriter on every call, so the flush in get pushes the
        // text into body.
        when(response.getWriter()).thenReturn(new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8), true));
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener writeListener) {
            }

            public void write(int b) {
                body.write(b);
            }
        });
        // The chain does nothing, so a request that no Guice-bound servlet or filter handles
        // leaves the body empty.
        filter.doFilter(request, response, (req, resp) -> { });
        response.getWriter().flush();
        return response;
    }

}
