package renretia.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record found, its fields in field order.
 */
public class Result {

    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

    public Map<String, Field> getFields() {
        return fields;
    }

}
