/*
 * Starts the application as a Guice servlet listener. On the first getInjector call it builds one
 * injector from each module ServiceLoader finds, plus an inner module. That inner module binds the
 * configuration, event bus, query factory and encoder, and maps each class found with @ServletPath
 * to a regex. A PathServlet serves each regex; on every request it asks the injector for an
 * instance and fills its path-variable fields before calling service. When the context stops, each
 * installed module's destroy runs before the Guice listener shuts down.
 */
package renretia;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.servlet.GuiceServletContextListener;
import com.google.inject.servlet.ServletModule;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.search.QueryFactory;
import renretia.ui.jsp.servlet.RenreTiaServlet;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.util.ESAPIEncoder;
import renretia.util.Encoder;
import renretia.util.QueryFactoryImpl;
import renretia.web.ResourceProvider;

/**
 * The web application's listener. It installs every AbstractRenreTiaModule that ServiceLoader
 * finds, reads the configuration from WEB-INF/conf and serves each @ServletPath class below
 * /renretia/services.
 */
public class RenreTiaApplication extends GuiceServletContextListener {

    private static final Logger logger = LoggerFactory.getLogger(RenreTiaApplication.class);

    private static final String SERVICES_PATH = "/renretia/services";

    /**
     * Set in contextInitialized; tags reach the injector through it.
     */
    private static RenreTiaApplication instance;

    /**
     * Kept after the injector is built, so contextDestroyed can call destroy on the same module
     * instances.
     */
    private final List<AbstractRenreTiaModule> modules = new ArrayList<AbstractRenreTiaModule>();
    private ServletContext servletContext;
    private Injector injector;

    public static RenreTiaApplication getInstance() {
        return instance;
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        instance = this;
        // This must come before super.contextInitialized, which builds the injector;
        // ApplicationModule reads servletContext while it configures.
        servletContext = servletContextEvent.getServletContext();
        super.contextInitialized(servletContextEvent);
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        for (AbstractRenreTiaModule module : modules) {
            module.destroy();
        }
        super.contextDestroyed(servletContextEvent);
    }

    @Override
    public synchronized Injector getInjector() {
        if (injector == null) {
            for (AbstractRenreTiaModule module : ServiceLoader.load(AbstractRenreTiaModule.class)) {
                logger.info("Installing module {}", module.getClass().getName());
                modules.add(module);
            }
            // The discovered modules come first, then ApplicationModule, all in a single injector.
            injector = Guice.createInjector(Iterables.concat(modules, List.of(new ApplicationModule())));
        }
        return injector;
    }

    private class ApplicationModule extends ServletModule {

        @Override
        protected void configureServlets() {
            // Configuration files are read from the real filesystem path of WEB-INF/conf.
            bind(Fig.class).toInstance(new Fig(new File(servletContext.getRealPath("/WEB-INF/conf"))));
            bind(EventBus.class).toInstance(new EventBus());
            bind(QueryFactory.class).to(QueryFactoryImpl.class);
            bind(Encoder.class).to(ESAPIEncoder.class);
            // Declaring the set with no elements lets Set<ResourceProvider> be injected even when
            // no module adds a provider.
            Multibinder.newSetBinder(binder(), ResourceProvider.class);
            // Only classes in the renretia packages are scanned; try-with-resources closes the
            // scan once the servlets are registered.
            try (ScanResult scanResult = new ClassGraph().enableAnnotationInfo().acceptPackages("renretia").scan()) {
                for (Class<?> type : scanResult.getClassesWithAnnotation(ServletPath.class.getName()).loadClasses()) {
                    String path = SERVICES_PATH + type.getAnnotation(ServletPath.class).path();
                    // Each "{name}" becomes a named group matching one segment, and a trailing
                    // slash is optional. For example, "/media/export/{format}" becomes
                    // "/renretia/services/media/export/(?<format>[^/]+)/?".
                    String regex = path.replaceAll("\\{(\\w+)\\}", "(?<$1>[^/]+)") + "/?";
                    logger.info("Serving {} at {}", type.getName(), path);
                    // asSubclass throws ClassCastException at startup for an annotated class that
                    // does not extend RenreTiaServlet.
                    serveRegex(regex).with(new PathServlet(type.asSubclass(RenreTiaServlet.class), path, Pattern.compile(regex)));
                }
            }
        }

    }

    /**
     * Hands each request to a new instance of the servlet class, whose @Configure.Value fields
     * named like the path's variables get their segments.
     */
    private class PathServlet extends HttpServlet {

        private final Class<? extends RenreTiaServlet> type;
        private final String path;
        private final Pattern pattern;

        PathServlet(Class<? extends RenreTiaServlet> type, String path, Pattern pattern) {
            this.type = type;
            this.path = path;
            this.pattern = pattern;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // The instance comes from the injector, so its @Inject members are set before the path
            // fields are filled.
            RenreTiaServlet servlet = injector.getInstance(type);
            // The regex is matched against the URI without the context path, as it was registered.
            // matches() has to run before group() can read the named groups.
            Matcher matcher = pattern.matcher(req.getRequestURI().substring(req.getContextPath().length()));
            matcher.matches();
            try {
                // Walks from the servlet class up to RenreTiaServlet, which is itself not scanned,
                // so inherited path fields are filled too.
                for (Class<?> current = type; current != RenreTiaServlet.class; current = current.getSuperclass()) {
                    for (Field field : current.getDeclaredFields()) {
                        // Only fields whose name appears as "{name}" in the path are set, so
                        // group(name) always names an existing group.
                        if (field.isAnnotationPresent(Configure.Value.class) && path.contains("{" + field.getName() + "}")) {
                            field.setAccessible(true);
                            field.set(servlet, matcher.group(field.getName()));
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new ServletException(e);
            }
            // The fresh instance is initialized with this servlet's config before it serves, once
            // per request.
            servlet.init(getServletConfig());
            servlet.service(req, resp);
        }

    }

}
