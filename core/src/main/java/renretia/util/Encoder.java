/*
 * Encodes a string for a URL; QueryFactoryImpl gets one injected.
 */
package renretia.util;

public interface Encoder {

    String encodeForURL(String input);

}
