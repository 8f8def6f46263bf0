/*
 * Sets up the cached image service's offline path and cache name from the "renretia"
 * configuration, falling back to a temp-directory path and "frame-cache".
 */
package renretia.media.util;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.frame.CachedImageIOService;

public class RenreTiaCachedImageService extends CachedImageIOService {

    /**
     * These defaults apply only when the "renretia" configuration has no value.
     */
    @Configure.Value(with = "renretia", name = "services.images.offline.path")
    private String offlinePath = System.getProperty("java.io.tmpdir")
            + "/renretia/offline/";

    @Configure.Value(with = "renretia", name = "services.images.cache.name")
    private String cacheName = "frame-cache";

    @Inject
    public RenreTiaCachedImageService(Fig fig) {
        // configure must run before the setters, which pass the fields' final values on to
        // CachedImageIOService.
        fig.configure(this);
        setOfflinePath(offlinePath);
        setCacheName(cacheName);
    }


}
