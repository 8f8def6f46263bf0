package renretia.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class RemoteFileUtils {

    /**
     * True when the URL answers with content whose type starts with contentTypePrefix.
     */
    public static boolean exists(String url, String contentTypePrefix) {
        try {
            URLConnection connection = new URL(url).openConnection();
            // Opening fails on a missing file or an HTTP error
            connection.getInputStream().close();
            String contentType = connection.getContentType();
            return contentType != null && contentType.startsWith(contentTypePrefix);
        } catch (IOException e) {
            return false;
        }
    }

}
