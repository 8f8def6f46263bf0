/*
 * URL-encodes through the OWASP ESAPI encoder, turning its checked EncodingException into an
 * IllegalArgumentException that keeps the cause.
 */
package renretia.util;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.EncodingException;

public class ESAPIEncoder implements Encoder {

    @Override
    public String encodeForURL(String input) {
        try {
            return ESAPI.encoder().encodeForURL(input);
        } catch (EncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

}
