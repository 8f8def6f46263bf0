/*
 * Returns resized pictures from URLs, looking in a cache first. A cache hit decodes the stored PNG
 * bytes. On a miss the original comes from the offline folder or over the connection, is resized
 * and written as PNG, and those bytes are cached under a key of URL and size.
 */
package renretia.frame;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Resizes pictures fetched from URLs and keeps the results, as PNG bytes, in an Ehcache cache of
 * the shared cache manager.
 */
public class CachedImageIOService extends ImageIOService {

    private String offlinePath;
    private String cacheName;

    /**
     * With cacheOriginal the fetched original is kept under the offline path and read from there
     * next time. The headers, when not null, go with the fetch.
     */
    public Image fromURL(URL url, boolean cacheOriginal, Map<String, String> headers, int width, int height) throws IOException {
        // The named cache is created in the shared manager on first use; setCacheName must have
        // been called first.
        Ehcache cache = CacheManager.getInstance().addCacheIfAbsent(cacheName);
        // The key holds both sides, so "URL|100|-1" and "URL|100|50" are cached apart.
        String key = url + "|" + width + "|" + height;
        Element element = cache.get(key);
        if (element != null) {
            return read((byte[]) element.getObjectValue());
        }
        byte[] original;
        // The offline file is named after the SHA-256 hex digest of the URL, so each URL maps to
        // one file whatever the size asked for.
        File offlineFile = new File(offlinePath, Hashing.sha256().hashString(url.toString(), StandardCharsets.UTF_8).toString());
        if (cacheOriginal && offlineFile.isFile()) {
            original = Files.readAllBytes(offlineFile.toPath());
        } else {
            URLConnection connection = url.openConnection();
            if (headers != null) {
                // Headers must be set before getInputStream opens the connection.
                headers.forEach(connection::setRequestProperty);
            }
            try (InputStream in = connection.getInputStream()) {
                original = ByteStreams.toByteArray(in);
            }
            if (cacheOriginal) {
                // Creates the offline folder when it does not exist yet, so the write that follows
                // can succeed.
                offlineFile.getParentFile().mkdirs();
                Files.write(offlineFile.toPath(), original);
            }
        }
        Image image = resize(read(original), width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(image, out);
        // Stores the resized PNG bytes and returns the resized image, without decoding the stored
        // bytes again.
        cache.put(new Element(key, out.toByteArray()));
        return image;
    }

    private Image read(byte[] bytes) throws IOException {
        return new Image(ImageIO.read(new ByteArrayInputStream(bytes)));
    }

    public void setOfflinePath(String offlinePath) {
        this.offlinePath = offlinePath;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public void shutdownCacheManager() {
        CacheManager.getInstance().shutdown();
    }

}
