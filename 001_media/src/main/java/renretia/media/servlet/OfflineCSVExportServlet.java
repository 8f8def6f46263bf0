/*
 * Starts a CSV export of the query's results in a background thread and immediately redirects the
 * browser to a progress page. init reads the folder, compression, temp folder and redirect path
 * from the services/media/export/offline configuration, with defaults for any missing entry. doGet
 * builds the CSV export platform, a temp file and a destination path whose folder expression is
 * filled from the current user. It hands these to OfflineExportThread and redirects the request
 * without waiting for the export.
 */
package renretia.media.servlet;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.media.csv.CSVExportBatchPlatform;
import renretia.media.export.ExportBatchPlatform;
import renretia.media.export.OfflineExportThread;
import renretia.model.Query;
import renretia.model.auth.User;
import renretia.platform.Platform;
import renretia.security.SecurityProvider;
import renretia.ui.jsp.servlet.ServletPath;
import renretia.util.StringUtils;

@ServletPath(path = OfflineCSVExportServlet.PATH_PREFIX + "/{platform}")
public class OfflineCSVExportServlet extends CSVExportServlet {

    private static final Logger logger = LoggerFactory.getLogger(OfflineCSVExportServlet.class);

    public static final String PATH_PREFIX = "/media/export/offline/csv";

    @Inject
    protected Fig fig;

    @Inject
    protected SecurityProvider securityProvider;

    @Configure.Value
    protected String platform;
    /**
     * These four fields are set once in init and then only read by the doGet and getFileName calls
     * that follow.
     */
    protected File tempFolder;
    protected boolean compress;
    protected String folderExpression;
    protected String redirectPath;

    /**
     * Runs the parent servlet's initialisation before reading configuration. Each key missing from
     * an existing config block falls back to the same default as a missing block.
     */
    public void init() throws ServletException {
        super.init();

        Config config = fig.get("services", "media", "export", "offline");

        if (config != null) {
            this.folderExpression = config.has("folder") ? config.value("folder").as_string() : "offline-exports";
            this.compress = config.has("compress") ? config.value("compress").as_boolean() : false;
            // With no temp-folder entry, the JVM's java.io.tmpdir directory is used.
            this.tempFolder = new File(config.has("temp-folder") ? config.value("temp-folder").as_string() : System.getProperty("java.io.tmpdir"));
            this.redirectPath = config.has("redirect-path") ? config.value("redirect-path").as_string() : "/export-in-progress/";

        } else {
            logger.debug("No configuration found for offline export under services/media/export/offline. Default settings used.");
            this.folderExpression = "offline-exports";
            this.compress = false;
            this.tempFolder = new File(System.getProperty("java.io.tmpdir"));
            this.redirectPath = "/export-in-progress/";
        }

        logger.info("Initialised offline export servlet with the following properties:");
        logger.info("\t- folder: {}", this.folderExpression);
        logger.info("\t- compress: {}", this.compress);
        logger.info("\t- temp folder: {}", this.tempFolder.getAbsolutePath());
        logger.info("\t- redirect path: {}", this.redirectPath);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp, Query query, Config conf) throws ServletException, IOException {

        // The same media license gate as the streaming export; without it no thread starts and no
        // redirect is sent.
        if (licenseManager.isValid("media")) {

            Platform p = platformProvider.get(platform);

            ExportBatchPlatform blp = new CSVExportBatchPlatform(p, eventBus, getDelimiter(req));

            // The temp file is created in the configured temp folder with a "renretia-csv-export"
            // prefix and a ".csv" suffix.
            File tempFile = File.createTempFile("renretia-csv-export", ".csv", tempFolder);
            User user = securityProvider.getUser();

            String folderExpressionCompiled = this.folderExpression;

            // Without a current user the folder expression is used unchanged; with one, the user's
            // id, name and domain go to the curly-expression compiler under the keys "id", "name"
            // and "domain".
            if(user!=null) {
                Pair<String, String> id = new ImmutablePair<String, String>("id", user.getId());
                Pair<String, String> name = new ImmutablePair<String, String>("name", user.getName());
                Pair<String, String> domain = new ImmutablePair<String, String>("domain", user.getDomain());
    
                folderExpressionCompiled = StringUtils.compileCurlyExpressionWithKeyValuePairs(this.folderExpression, id, name, domain);
                logger.debug("Instantiating folder expression {}", folderExpressionCompiled);
            }

            File folder = new File(folderExpressionCompiled);
            // mkdirs creates any missing parent folders; its result is not checked, and a folder
            // that already exists is fine.
            folder.mkdirs();
            // The name comes from the overridden getFileName, so it ends in ".zip" when
            // compression is on.
            File destination = new File(folder, getFileName());
            logger.debug("Results of this export will be written to file [{}]", destination.getAbsolutePath());

            OfflineExportThread thread = new OfflineExportThread(blp, eventBus, query, tempFile, destination, compress, user);
            thread.start();

            // The redirect is sent without waiting for the export thread; with context "/app" and
            // the default path it goes to "/app/export-in-progress/".
            resp.sendRedirect(getServletContext().getContextPath() + redirectPath);
        }
    }

    /**
     * Adds ".zip" to the parent's name when compress is set, giving
     * "<timestamp>_<platform>.csv.zip".
     */
    @Override
    protected String getFileName() {
        String fileName = super.getFileName();
        if (compress) {
            fileName += ".zip";
        }
        return fileName;
    }
}
