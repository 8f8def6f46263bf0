/*
 * Checks the export URLs built by Functions for a query with only its terms set.
 */
package renretia.media.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import renretia.model.Query;

class FunctionsTest {

    @Test
    void exportUrlsCarryTheQueryAndTheDelimiter() {
        Query query = new Query();
        query.setQ("a");
        assertEquals("/renretia/services/media/export/csv/p/?q=a", Functions.getExportCSVServiceURL("p", query));
        assertEquals("/renretia/services/media/export/excel/p/?q=a&amp;delimiter=;", Functions.getExportExcelServiceURL("p", ";", query));
        // An empty delimiter leaves the delimiter parameter out. When there are several
        // parameters, the expected URL joins them with "&amp;", not a bare "&".
        assertEquals("/renretia/services/media/export/excel/p/?q=a", Functions.getExportExcelServiceURL("p", "", query));
    }

}
