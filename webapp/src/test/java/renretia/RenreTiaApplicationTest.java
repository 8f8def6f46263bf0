/*
 * Checks bindings held by the injector of the application that Web starts: the ImageService named
 * "cached" is a RenreTiaCachedImageService, and the set bound for ResourceProvider contains a
 * ClassicThemeModule.
 */
package renretia;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.util.Set;

import org.junit.jupiter.api.Test;

import renretia.frame.ImageService;
import renretia.media.util.RenreTiaCachedImageService;
import renretia.web.ResourceProvider;
import renretia.web.components.theme.classic.ClassicThemeModule;

class RenreTiaApplicationTest {

    @Test
    void installsTheModulesThatServiceLoaderFinds() {
        Injector injector = Web.application.getInjector();
        assertInstanceOf(RenreTiaCachedImageService.class, injector.getInstance(Key.get(ImageService.class, Names.named("cached"))));
        // The anonymous TypeLiteral keeps the generic type Set<ResourceProvider>, which a plain
        // class literal cannot express, so Guice finds the multibound set.
        Set<ResourceProvider> providers = injector.getInstance(Key.get(new TypeLiteral<Set<ResourceProvider>>() {}));
        assertTrue(providers.stream().anyMatch(p -> p instanceof ClassicThemeModule));
    }

}
