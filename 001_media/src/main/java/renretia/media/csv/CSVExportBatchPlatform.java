/*
 * Writes search results as CSV through the writer inherited from ExportBatchPlatform. onResponse
 * fixes the column list, either from the query's comma-separated field list or, when that is empty
 * or "*", from the result with the most fields. It then creates the CSVPrinter with the configured
 * delimiter and prints the header row. Each later addResults call prints one row per result in
 * that column order, so onResponse must set a non-empty column list before any page arrives.
 */
package renretia.media.csv;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.media.export.ExportBatchPlatform;
import renretia.model.Field;
import renretia.model.Response;
import renretia.model.Result;
import renretia.platform.Platform;

public class CSVExportBatchPlatform extends ExportBatchPlatform {

    private static final Logger logger = LoggerFactory.getLogger(CSVExportBatchPlatform.class);

    private class ColumnHeaders {

        private List<String> columnHeaders;

        public ColumnHeaders() {
        }

        public void add(String columnHeader) {

            columnHeaders.add(columnHeader);

        }

        public List<String> getColumnHeaders() {
            return columnHeaders;
        }

        public void setColumnHeaders(List<String> columnHeaders) {
            this.columnHeaders = columnHeaders;
        }

    }

    protected ColumnHeaders columnHeaders = new ColumnHeaders();

    /**
     * Passed to CSVFormat as the delimiter for both the header and the data rows.
     */
    protected String delimiter;

    private CSVPrinter printer;

    public CSVExportBatchPlatform(Platform platform, EventBus eventBus, String delimiter) {
        super(platform, eventBus);

        this.delimiter = delimiter;

    }

    public void onResponse(Response response) {

        logger.debug("Got response");

        List<String> headerNames = new ArrayList<String>();

        // A field list such as "title,author" gives the columns title and author in that order;
        // the names are used as split, without trimming.
        if (response.getQuery().getFields().length() > 0 && !response.getQuery().getFields().equals("*")) {

            headerNames = Arrays.asList(response.getQuery().getFields().split(","));

        } else {

            // we need to find a record that has the highest number of fields

            List<Result> results = response.getResults();

            if (results != null && !results.isEmpty()) {

                // Columns come from this one result only, so a field that appears only in other
                // results gets no column.
                Result result = getResultWithMaximumNumberOfFields(results);

                // we can now add the headers

                for (Field field : result.getFields().values()) {

                    headerNames.add(field.getName());

                }

            }

        }

        if (headerNames != null && !headerNames.isEmpty()) {

            columnHeaders.setColumnHeaders(headerNames);

            printHeaderRow();

        }


    }

    private void printHeaderRow() {

        try {

            // The printer is created only here, when the header is printed, so the writer must
            // already be set when onResponse runs.
            printer = new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setDelimiter(delimiter).build());

            printRow(null, true);

        } catch (IOException ex) {

            logger.error("Unable to print header row to the CSV printer", ex);

        }

    }

    /**
     * Keeps the first result whose field count is strictly greater than every count seen before
     * it, so ties go to the earlier result: for sizes 3, 5, 5 the second result is returned. The
     * list must not be empty, because its first element is read before the loop.
     */
    public Result getResultWithMaximumNumberOfFields(List<Result> results) {

        Result thisResult = results.get(0);

        int numberOfFields = 0;

        for (Result result : results) {

            if (result.getFields().size() > numberOfFields) {

                thisResult = result;

                numberOfFields = result.getFields().size();

            }

        }

        return thisResult;

    }

    public void addResults(List<Result> results, long page) {

        logger.debug("Got results for page {}", page);

        try {

            for (Result result : results) {

                printRow(result);

            }


        } catch (IOException ex) {

            logger.error("Unable to print result row to the CSV printer", ex);

        }

    }

    private void printRow(Result result) throws IOException {

        printRow(result, false);

    }

    private void printRow(Result result, boolean isHeader) throws IOException {

        // print each column value, or the column name for the header row

        for (String headerName : columnHeaders.getColumnHeaders()) {

            if (isHeader) {

                printer.print(headerName);

            } else {

                // A result that lacks a column's field gets an empty cell, so every row stays as
                // wide as the header.
                String fieldValue = "";

                Field field = result.getFields().get(headerName);

                if (field != null) {

                    fieldValue = field.getValue().getActualAsString();

                }

                printer.print(fieldValue);

            }

        }

        printer.println();

    }

}
