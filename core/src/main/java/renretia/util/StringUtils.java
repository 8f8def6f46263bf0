package renretia.util;

import org.apache.commons.lang3.tuple.Pair;

public class StringUtils {

    /**
     * Replaces each "{key}" of the expression by its value: "{id}/x" with (id, 7) gives "7/x".
     */
    @SafeVarargs
    public static String compileCurlyExpressionWithKeyValuePairs(String expression, Pair<String, String>... pairs) {
        for (Pair<String, String> pair : pairs) {
            expression = expression.replace("{" + pair.getKey() + "}", String.valueOf(pair.getValue()));
        }
        return expression;
    }

}
