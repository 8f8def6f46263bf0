/*
 * Runs the request's query on the configured platform and returns the results as a single-sheet
 * .xls workbook. Row 0 holds the header labels built by addHeaderRow, and each later row holds one
 * result, filled by addResultRows. For each cell, setCellValue looks up a field by name and writes
 * a typed or joined value. Header labels come from the "header" parameter, then from the query's
 * field list, then from the first result's field names. Nothing is written when the license is
 * invalid, the platform is unknown or the search returns no results.
 */
package renretia.media.servlet;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.license.LicenseManager;
import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;
import renretia.model.Value;
import renretia.platform.Platform;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.ui.jsp.servlet.RenreTiaServlet;

@ServletPath(path = ExcelExportServlet.PATH_PREFIX + "/{platform}")
public class ExcelExportServlet extends RenreTiaServlet {

    private static final Logger logger = LoggerFactory.getLogger(ExcelExportServlet.class);

    public static final String APPLICATION_VND_MS_EXCEL        = "application/vnd.ms-excel";
    public static final String PATH_PREFIX                     = "/media/export/excel";
    /**
     * Joins the values of a multi-valued field into one cell; "a", "b" and "c" become "a, b, c".
     */
    public static final String MULTIPLE_VALUES_DELIMITER = ", ";


    @Inject
    private Fig fig;

    @Inject
    private ConfiguredPlatformProvider platformProvider;

    @Configure.Value
    private String platform;


    @Inject
    private LicenseManager licenseManager;

    @Override
    protected void doGet(final HttpServletRequest servletRequest,
                         final HttpServletResponse servletResponse,
                         final Query query,
                         final Config conf) throws ServletException, IOException {

        // Each of these early returns leaves the response without a body or attachment headers.
        if (!licenseManager.isValid("media")) {
            return;
        }

        final Platform platform = platformProvider.get(this.platform);
        if (platform == null) {
            logger.debug("No platform definition found for {}", this.platform);
            return;
        }

        final Response searchResponse = platform.search(query);
        // addHeaderRow may read the first result's fields, so an empty result list has to stop
        // here.
        if (searchResponse ==null || searchResponse.getResults().size()==0){
            return;
        }

        final Workbook workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("results");
        final CreationHelper createHelper = workbook.getCreationHelper();

        // The returned names are the ones used to look up fields when no explicit field list is
        // given.
        final List<String> headerNames = addHeaderRow(servletRequest, query, searchResponse, workbook, sheet, createHelper);

        addResultRows(query, searchResponse, workbook, sheet, createHelper, headerNames);

        // The headers are set before the workbook is written, since the servlet API ignores
        // headers once the output is committed.
        getResponse().setContentType(APPLICATION_VND_MS_EXCEL);
        getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + this.platform + ".xls\"");

        // write it as an excel attachment
        workbook.write(getResponse().getOutputStream());
    }

    private void addResultRows(final Query query, final Response searchResponse, final Workbook workbook, final Sheet sheet, final CreationHelper createHelper, final List<String> headerNames) {
        final CellStyle standardStyle = createStandardStyle(workbook);
        Row row;
        // Numbering starts at 1 because row 0 holds the header.
        int rowID = 1;
        for (final Result result : searchResponse.getResults()) {
            row = sheet.createRow(rowID++);
            // An explicit field list other than "*" decides the column order, even when a "header"
            // parameter supplied the labels. For example, fields "title,author" put title in
            // column 0 and author in column 1.
            if (query.getFields().length() > 0 && !query.getFields().equals("*")) {
                final String[] fieldNames = query.getFields().split(",");

                populateRowCells(row, Arrays.asList(fieldNames), result, createHelper, standardStyle);
            } else {
                populateRowCells(row, headerNames, result, createHelper, standardStyle);
            }
        }
    }

    private void populateRowCells(Row row, List<String> headerNames,
                                  Result result, CreationHelper createHelper, CellStyle standardStyle) {
        int i = 0;
        for (final String headerName : headerNames) {
            // When the result lacks the named field, a new Field is passed instead, so each column
            // index still gets a cell and the columns stay aligned with the header row.
            Field field = new Field();
            if (result.getFields().containsKey(headerName)) {
                field = result.getFields().get(headerName);
            }

            final Cell cell = row.createCell(i++);
            setCellValue(createHelper, standardStyle, cell, field);
        }
    }

    private List<String> addHeaderRow(HttpServletRequest servletRequest,
                                      Query query,
                                      Response searchResponse,
                                      Workbook workbook,
                                      Sheet sheet,
                                      CreationHelper createHelper) {
        List<String> headerNames = new ArrayList<String>();
        final Row headerRow = sheet.createRow(0);
        int f = 0;
        final CellStyle headerStyle = createHeaderStyle(workbook);

        // The "header" parameter gives labels only; split on commas, "Title,Author" fills header
        // cells 0 and 1 and becomes the name list.
        if (servletRequest.getParameter("header") != null && servletRequest.getParameter("header").length()>0) {
            for (final String header : servletRequest.getParameter("header").split(",")) {
                final Cell headerCell = headerRow.createCell(f++);
                headerCell.setCellStyle(headerStyle);
                headerCell.setCellValue(createHelper.createRichTextString(header));
                headerNames.add(header);
            }

        } else if (query.getFields().length() > 0 && !query.getFields().equals("*")) {
            final String[] fieldNames = query.getFields().split(",");
            for (String fieldName : fieldNames) {
                final Cell headerCell = headerRow.createCell(f++);
                headerCell.setCellStyle(headerStyle);
                headerCell.setCellValue(createHelper.createRichTextString(fieldName));
                headerNames.add(fieldName);
            }
        } else {
            // The columns follow the iteration order of the first result's field map, and later
            // results are matched to them by name.
            for (final Field field : searchResponse.getResults().get(0).getFields().values()) {
                final Cell headerCell = headerRow.createCell(f++);
                headerCell.setCellStyle(headerStyle);
                headerCell.setCellValue(createHelper.createRichTextString(field.getName()));
                headerNames.add(field.getName());
            }
        }
        return headerNames;
    }

	private void setCellValue(final CreationHelper createHelper, final CellStyle standardStyle, final Cell cell, Field field) {
		cell.setCellStyle(standardStyle);
		// The empty string is written first so the cell holds a value even when the field or its
		// value is null.
		cell.setCellValue(createHelper.createRichTextString(""));
		if (field != null && field.getValue() != null) {
			// A single value keeps its type, so Double, Boolean and Date become numeric, boolean
			// and date cells, and any other value becomes text. Several values are joined into one
			// text cell instead.
			if (field.getValues().size() == 1) {
				final Value value = field.getValue();
				if (value.getActual() instanceof Double) {
					cell.setCellValue((Double) value.getActual());
				} else if (value.getActual() instanceof Boolean) {
					cell.setCellValue((Boolean) value.getActual());
				} else if (value.getActual() instanceof Date) {
					cell.setCellValue((Date) value.getActual());
				} else {
					cell.setCellValue(createHelper.createRichTextString(value.getActualAsString()));
				}
			} else {
				final StringBuilder multipleValuesDelimited = new StringBuilder();
				for (Iterator<Value> valueIterator = field.getValues().iterator(); valueIterator.hasNext(); ) {
					final Value value = valueIterator.next();
					multipleValuesDelimited.append(value.getActualAsString());
					if (valueIterator.hasNext()) {
						multipleValuesDelimited.append(MULTIPLE_VALUES_DELIMITER);
					}
				}
				cell.setCellValue(multipleValuesDelimited.toString());
			}

		}
	}

    /**
     * Header cells are bold with a thin bottom border; data cells use the default style from
     * createStandardStyle.
     */
    private static CellStyle createHeaderStyle(Workbook workbook) {
        final CellStyle cellStyle = workbook.createCellStyle();
        final Font font = workbook.createFont();
        font.setBold(true);
        cellStyle.setFont(font);
        cellStyle.setBorderBottom(BorderStyle.THIN);

        return cellStyle;
    }

    private static CellStyle createStandardStyle(Workbook workbook) {
        return workbook.createCellStyle();
    }

}
