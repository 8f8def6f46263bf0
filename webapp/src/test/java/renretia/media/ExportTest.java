/*
 * Runs the media export services end to end through Web on the demo platform. It covers a CSV
 * download built from several pages, an Excel sheet whose cells keep number, boolean and text
 * types, an offline CSV that lands zipped in the user's export folder and is announced on the
 * application's EventBus, and an offline export whose destination folder does not exist.
 */
package renretia.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renretia.Web;
import renretia.conf.ConfiguredPlatformProvider;
import renretia.media.csv.CSVExportBatchPlatform;
import renretia.media.export.ExportCompleted;
import renretia.media.export.OfflineExportThread;
import renretia.model.Query;

class ExportTest {

    @Test
    void csvHasAHeaderAndARowForEachResultOfAllPages() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = Web.get(Web.request("/renretia/services/media/export/csv/demo",
                Map.of("q", "river", "fields", "id,title", "maxResults", "3", "resultsPerPage", "2", "delimiter", ";")), body);
        verify(response).setContentType("text/csv");
        verify(response).setHeader(contains("Content-Disposition"), contains("_demo.csv"));
        // Rows end in CRLF, and without a header parameter the header row is the field names in
        // the order asked for.
        assertEquals("id;title\r\np01;River at dawn\r\np02;Mountain river\r\np05;River delta from above\r\n", body.toString("UTF-8"));
    }

    @Test
    void excelGivesCellsTheirTypesAndAnUnknownPlatformNothing() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // header renames the columns in order; tags holds several values, which end up in one cell
        // joined with ", ".
        HttpServletResponse response = Web.get(Web.request("/renretia/services/media/export/excel/demo",
                Map.of("q", "dawn", "fields", "title,rating,available,tags", "header", "Title,Rating,Available,Tags")), body);
        verify(response).setContentType("application/vnd.ms-excel");
        try (Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(body.toByteArray()))) {
            Row header = workbook.getSheetAt(0).getRow(0);
            Row row = workbook.getSheetAt(0).getRow(1);
            assertEquals("Title", header.getCell(0).getStringCellValue());
            assertTrue(workbook.getFontAt(header.getCell(0).getCellStyle().getFontIndex()).getBold());
            assertEquals("River at dawn", row.getCell(0).getStringCellValue());
            assertEquals(4.5, row.getCell(1).getNumericCellValue());
            assertTrue(row.getCell(2).getBooleanCellValue());
            assertEquals("river, morning", row.getCell(3).getStringCellValue());
        }

        body.reset();
        // A platform name that is not configured writes no bytes at all.
        Web.get(Web.request("/renretia/services/media/export/excel/nowhere", Map.of("q", "dawn")), body);
        assertEquals(0, body.size());
    }

    @Test
    void offlineCsvIsWrittenToTheUsersFolderThenAnnounced() throws Exception {
        CompletableFuture<ExportCompleted> completed = new CompletableFuture<ExportCompleted>();
        // The export completes after the response, so the test registers on the application's own
        // bus and later waits up to 20 seconds on the future this subscriber completes.
        Web.application.getInjector().getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void on(ExportCompleted event) {
                completed.complete(event);
            }
        });
        HttpServletRequest request = Web.request("/renretia/services/media/export/offline/csv/demo", Map.of("q", "fog", "fields", "id"));
        // The principal name and the server name become the last two parts of the export folder
        // checked below.
        when(request.getUserPrincipal()).thenReturn(() -> "ann");
        when(request.getServerName()).thenReturn("example.org");
        HttpServletResponse response = Web.get(request, new ByteArrayOutputStream());
        // The service answers with a redirect rather than with the file.
        verify(response).sendRedirect("/export-in-progress/");

        ExportCompleted event = completed.get(20, TimeUnit.SECONDS);
        assertEquals("/tmp/renretia/exports/example.org/ann", event.getDestination().getParent());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(event.getDestination()))) {
            zip.getNextEntry();
            // The archive's first entry is the CSV; only record p04 matches "fog".
            assertEquals("id\r\np04\r\n", new String(zip.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    void anExportThatCannotBeMovedStaysWhereItIsAndIsNotAnnounced(@TempDir Path folder) throws Exception {
        EventBus eventBus = new EventBus();
        List<ExportCompleted> completed = new ArrayList<ExportCompleted>();
        eventBus.register(new Object() {
            @Subscribe
            public void on(ExportCompleted event) {
                completed.add(event);
            }
        });
        Query query = new Query();
        query.setQ("fog");
        query.setFields("id");
        File tempFile = folder.resolve("export.csv").toFile();
        // Built directly on the demo platform with a comma delimiter and a private EventBus, so
        // the only events the test can see are those this export posts.
        CSVExportBatchPlatform platform = new CSVExportBatchPlatform(Web.application.getInjector().getInstance(ConfiguredPlatformProvider.class).get("demo"), eventBus, ",");

        // The destination lies in a folder that does not exist; run is called on the test's own
        // thread, so its outcome is there for the assertions at once.
        new OfflineExportThread(platform, eventBus, query, tempFile, folder.resolve("missing/export.csv").toFile(), false, null).run();
        assertEquals("id\r\np04\r\n", Files.readString(tempFile.toPath()));
        assertTrue(completed.isEmpty());
    }

}
