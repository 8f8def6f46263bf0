/*
 * doGet turns the path's type into a ResourceType, then has each injected provider call back
 * addResource, which keeps only entries of that type. It reads the kept entries in the order added
 * as UTF-8 text, one newline after each, and writes the result with a content type that matches
 * the resource type.
 */
package renretia.web;

import com.github.sommeri.less4j.Less4jException;
import com.github.sommeri.less4j.core.DefaultLessCompiler;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.model.Query;
import renretia.ui.jsp.servlet.RenreTiaServlet;
import renretia.ui.jsp.servlet.ServletPath;

/**
 * Serves the resources that every bound ResourceProvider contributes, at resources/css and
 * resources/js: the scripts joined, the styles joined and compiled as LESS. A "classpath:"
 * resource comes from the class path, any other from the web application.
 */
@ServletPath(path = "/resources/{type}")
public class ResourceAggregator extends RenreTiaServlet {

    @Inject
    private Set<ResourceProvider> providers;

    @Configure.Value
    private String type;

    private final List<String> resources = new ArrayList<String>();
    private ResourceType resourceType;

    /**
     * A provider may add both kinds; entries of the other kind are dropped here. Before the first
     * request resourceType is null, so nothing is kept.
     */
    public void addResource(String resource, ResourceType type) {
        if (type == resourceType) {
            resources.add(resource);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Query query, Config conf) throws ServletException, IOException {
        // "css" becomes CSS; a type with no constant, such as "png", makes valueOf throw
        // IllegalArgumentException.
        resourceType = ResourceType.valueOf(type.toUpperCase());
        for (ResourceProvider provider : providers) {
            provider.contribute(this);
        }
        StringBuilder joined = new StringBuilder();
        for (String resource : resources) {
            try (InputStream in = resource.startsWith("classpath:")
                    ? Thread.currentThread().getContextClassLoader().getResourceAsStream(resource.substring("classpath:".length()))
                    : getServletContext().getResourceAsStream(resource)) {
                // The newline after each resource keeps the last line of one file from running
                // into the first line of the next.
                joined.append(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8)).append('\n');
            }
        }
        String content = joined.toString();
        if (resourceType == ResourceType.CSS) {
            try {
                // Plain CSS is valid LESS, so ordinary stylesheets pass through; a LESS error is
                // rethrown as ServletException.
                content = new DefaultLessCompiler().compile(content).getCss();
            } catch (Less4jException e) {
                throw new ServletException(e);
            }
        }
        resp.setContentType(resourceType == ResourceType.CSS ? "text/css" : "application/javascript");
        // The encoding is set before getWriter is called, which the servlet API needs for the
        // writer to use it.
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(content);
    }

}
