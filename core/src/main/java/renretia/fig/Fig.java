package renretia.fig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import renretia.fig.annotation.Configure;

/**
 * The application's configuration: one NAME.properties file a name in the configuration folder,
 * read once.
 */
public class Fig {

    private final File folder;
    private final Map<String, Properties> files = new ConcurrentHashMap<String, Properties>();

    public Fig(File folder) {
        this.folder = folder;
    }

    /**
     * get("services", "media", "export") gives the keys "media.export.*" of services.properties,
     * without that prefix; null when there are none.
     */
    public Config get(String... path) {
        Properties properties = files.computeIfAbsent(path[0], this::load);
        if (properties == null) {
            return null;
        }
        String prefix = path.length > 1 ? String.join(".", path).substring(path[0].length() + 1) + "." : "";
        Map<String, String> values = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                values.put(key.substring(prefix.length()), properties.getProperty(key));
            }
        }
        return values.isEmpty() ? null : new Config(values);
    }

    /**
     * Reads NAME.properties once; null when there is no such file.
     */
    private Properties load(String name) {
        File file = new File(folder, name + ".properties");
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + file, e);
        }
        return properties;
    }

    /**
     * Sets each String field annotated @Configure.Value that its file sets; the others keep
     * their values.
     */
    public void configure(Object object) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Configure.Value annotation = field.getAnnotation(Configure.Value.class);
                Config config = annotation == null || annotation.with().isEmpty() ? null : get(annotation.with());
                if (config != null && config.has(annotation.name())) {
                    try {
                        field.setAccessible(true);
                        field.set(object, config.value(annotation.name()).as_string());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

}
