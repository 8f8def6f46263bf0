/*
 * Registers the media module with Guice: it binds the default and the "cached" image service, maps
 * two image-resizing servlets and a PDF export filter, and loads Image I/O plugins during
 * configuration. On shutdown, destroy stops the cached service's cache manager first. It then
 * deregisters every Image I/O provider whose class came from the thread's context class loader.
 */
package renretia.media;

import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ServiceRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaApplication;
import renretia.frame.ImageIOService;
import renretia.frame.ImageService;
import renretia.media.filter.PDFExportFilter;
import renretia.media.services.CachedImageServiceServlet;
import renretia.media.services.CachedTIFFImageServiceServlet;
import renretia.media.util.RenreTiaCachedImageService;

public class MediaModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(MediaModule.class);

    protected void configure() {

        // Unqualified injections of ImageService get ImageIOService; only injection points marked
        // @Named("cached") get the caching implementation bound on the next line.
        bind(ImageService.class).to(ImageIOService.class);
        bind(ImageService.class).annotatedWith(Names.named("cached")).to(RenreTiaCachedImageService.class);

        install(new ServletModule() {

            protected void configureServlets() {

                serve("/renretia/services/images/resize/").with(CachedImageServiceServlet.class);
                serve("/renretia/services/images/resize/page/").with(CachedTIFFImageServiceServlet.class);

                filter("*/media/export/pdf/").through(PDFExportFilter.class);

            }

        });

        // Scans for Image I/O plugins before the format list is read, so formats added by plugin
        // jars show up in the log below.
        ImageIO.scanForPlugins();

        logger.info("Supported image formats:");

        for (String thisFormat : ImageIO.getReaderFormatNames()) {

            logger.info("\t- " + thisFormat);

        }

        logger.info("Media Module loaded!");

    }

    public void destroy() {

        // Fetched from the application-wide injector; the cache manager is shut down before
        // contextDestroyed deregisters the image providers.
        RenreTiaCachedImageService service = RenreTiaApplication.getInstance()
                .getInjector()
                .getInstance(RenreTiaCachedImageService.class);

        if (service != null) {

            service.shutdownCacheManager();

        }

        contextDestroyed();

    }

    public void contextDestroyed() {

        // Deregister image I/O providers loaded by the context class loader
        IIORegistry registry = IIORegistry.getDefaultInstance();
        LocalFilter filter = new LocalFilter(Thread.currentThread().getContextClassLoader());

        for (Iterator<Class<?>> categories = registry.getCategories(); categories.hasNext(); ) {

            Class<?> category = categories.next();

            // With useOrdering false the providers come back in no set order, and only those the
            // LocalFilter accepts are returned.
            Iterator<?> providers = registry.getServiceProviders(category, filter, false);
            final List<Object> providersCopy = new ArrayList<Object>();

            // Copy first so deregistering does not disturb the iteration
            while (providers.hasNext()) {

                providersCopy.add(providers.next());

            }

            for (Object thisProvider : providersCopy) {

                registry.deregisterServiceProvider(thisProvider);
                logger.info("Unregistered locally installed provider: {}", thisProvider.getClass());

            }

        }

        logger.info("Media Module shutdown complete.");

    }

    /**
     * Accepts a provider only when its class was loaded by exactly the given loader, compared by
     * identity, so providers from a parent or system loader stay registered.
     */
    static class LocalFilter implements ServiceRegistry.Filter {

        private final ClassLoader loader;

        public LocalFilter(ClassLoader loader) {

            this.loader = loader;

        }

        @Override
        public boolean filter(Object provider) {

            return provider.getClass().getClassLoader() == loader;

        }

    }

}
