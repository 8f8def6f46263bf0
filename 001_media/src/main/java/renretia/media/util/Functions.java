/*
 * Static helpers that build export service URLs from a platform id and a query. Each call creates
 * its own QueryFactoryImpl with an ESAPIEncoder to turn the query into a string.
 */
package renretia.media.util;

import renretia.model.Query;
import renretia.util.ESAPIEncoder;
import renretia.util.QueryFactoryImpl;

public class Functions {

    public static String getExportExcelServiceURL(String platformId, String delimiter, Query query) {

        String params = new QueryFactoryImpl(new ESAPIEncoder()).getQueryString(query);

        // delimiter must be non-null, and an empty one is left out. Example: params "q=a",
        // delimiter ";" and platform "p" give
        // "/renretia/services/media/export/excel/p/?q=a&amp;delimiter=;".
        if (delimiter.length() > 0) {

            if (params.length() > 0) {
                params += "&amp;";
            }

            params += "delimiter=";
            params += delimiter;
        }

        return "/renretia/services/media/export/excel/" + platformId + "/?" + params;
    }

    public static String getExportCSVServiceURL(String platformId, Query query) {
        // Unlike the Excel helper, no delimiter is added. Neither helper adds a context path,
        // while the tag classes do.
        return "/renretia/services/media/export/csv/" + platformId + "/?"
                + new QueryFactoryImpl(new ESAPIEncoder()).getQueryString(query);
    }
}
