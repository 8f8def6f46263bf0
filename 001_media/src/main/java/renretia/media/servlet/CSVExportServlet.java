/*
 * Streams search results for the configured platform as a downloadable CSV file. doGet checks the
 * media license, sets the download headers and builds a CSVExportBatchPlatform around the
 * platform, the event bus and the requested delimiter. The export writes straight into the
 * response writer while it runs the query. getFileName and getDelimiter are protected so the
 * offline subclass can reuse and extend them.
 */
package renretia.media.servlet;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.fig.Config;
import renretia.fig.annotation.Configure;
import renretia.license.LicenseManager;
import renretia.media.csv.CSVExportBatchPlatform;
import renretia.media.export.ExportBatchPlatform;
import renretia.model.Query;
import renretia.platform.Platform;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.ui.jsp.servlet.RenreTiaServlet;

@ServletPath(path = CSVExportServlet.PATH_PREFIX + "/{platform}")
public class CSVExportServlet extends RenreTiaServlet {

    public static final String PATH_PREFIX = "/media/export/csv";
    public static final String TEXT_CSV    = "text/csv";

    /**
     * The pattern produces names such as year-month-day_hour-minute, which sort in time order.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm");

    @Inject
    protected ConfiguredPlatformProvider platformProvider;

    @Configure.Value
    protected String platform;

    @Inject
    protected LicenseManager licenseManager;

    @Inject
    protected EventBus eventBus;

    /**
     * Yields "<timestamp>_<platform>.csv" from the current time and the configured platform value.
     */
    protected String getFileName() {
        return sdf.format(new Date()) + "_" + platform + ".csv";
    }

    /**
     * Only a missing parameter falls back to a tab; an empty delimiter parameter is returned as it
     * is.
     */
    protected String getDelimiter(HttpServletRequest req){
        return (req.getParameter("delimiter")!=null) ? req.getParameter("delimiter") : "\t";
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Query query, Config conf) throws ServletException, IOException {

        // Without a valid media license nothing is written, and the response is left empty.
        if (licenseManager.isValid("media")) {

            resp.setContentType(TEXT_CSV);
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + getFileName() + "\"");
            // The encoding is set before getWriter is called, because a writer takes its encoding
            // when it is obtained.
            resp.setCharacterEncoding("UTF-8");

            Platform p = platformProvider.get(platform);
            ExportBatchPlatform blp = new CSVExportBatchPlatform(p, eventBus, getDelimiter(req));
            blp.setWriter(resp.getWriter());
            // The search writes rows into the response writer set just above, so setWriter must
            // come first.
            blp.search(query);
        }
    }
}
