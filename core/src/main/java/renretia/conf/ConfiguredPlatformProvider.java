package renretia.conf;

import com.google.inject.Inject;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.platform.Platform;

/**
 * The platforms of platforms.properties: NAME.class names the Platform, which gets the other
 * NAME.* settings in its constructor.
 */
public class ConfiguredPlatformProvider {

    @Inject
    private Fig fig;

    /**
     * Null when no platform of that name is configured.
     */
    public Platform get(String name) {
        Config config = fig.get("platforms", name);
        if (config == null) {
            return null;
        }
        try {
            return (Platform) Class.forName(config.value("class").as_string())
                    .getConstructor(Config.class)
                    .newInstance(config);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create platform " + name, e);
        }
    }

}
