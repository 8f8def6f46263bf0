/*
 * Fetches the aggregated CSS from the resources service and checks that it comes out compiled: a
 * theme colour and the image figure rule are present, and no @ remains.
 */
package renretia.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

import renretia.Web;

class ResourceAggregatorTest {

    @Test
    void classicThemeCssComesOutCompiled() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Web.get(Web.request("/renretia/services/resources/css", Map.of()), body);
        String css = body.toString("UTF-8");
        assertTrue(css.contains("color: #8b1a1a;"), css);
        assertTrue(css.contains("figure.image div"), css);
        assertFalse(css.contains("@"), css);
    }

}
