/*
 * Settings read from a configuration file, looked up by key; each lookup is wrapped in a Value
 * that converts the string.
 */
package renretia.fig;

import java.util.Map;

/**
 * The settings below one key prefix of a configuration file.
 */
public class Config {

    private final Map<String, String> values;

    public Config(Map<String, String> values) {
        this.values = values;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public Value value(String key) {
        // A missing key still gives a Value: as_string returns null and as_boolean returns false.
        return new Value(values.get(key));
    }

    public static class Value {

        private final String value;

        public Value(String value) {
            this.value = value;
        }

        public String as_string() {
            return value;
        }

        public boolean as_boolean() {
            return Boolean.parseBoolean(value);
        }

    }

}
