/*
 * Runs one export on its own thread: the batch platform searches the query and writes into a
 * temporary file, which is optionally zipped and then renamed to the destination. The temporary
 * file is deleted, and an ExportCompleted event carrying the destination and user is posted on the
 * event bus, only after the rename succeeds. Any IOException along the way is logged and ends the
 * export without an event.
 */
package renretia.media.export;

import com.google.common.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.model.Query;
import renretia.model.auth.User;

public class OfflineExportThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(OfflineExportThread.class);
    protected ExportBatchPlatform ebp;
    protected Query query;
    protected File destination;
    protected File tempFile;
    protected EventBus eventBus;
    protected boolean compress;
    protected User user;

    public OfflineExportThread(ExportBatchPlatform ebp, EventBus eventBus, Query query,
                               File tempFile, File destination, boolean compress, User user) {

        this.ebp = ebp;

        this.eventBus = eventBus;

        this.query = query;

        this.tempFile = tempFile;

        this.destination = destination;

        this.compress = compress;

        this.user = user;

    }

    @Override
    public void run() {

        try {

            // The logged count is the query's max results.
            long exportSize = query.getMaxResults();

            logger.debug("Starting to export {} documents to file {}", exportSize, tempFile.getAbsolutePath());

            // Try-with-resources closes the writer, which flushes the output, before the file is
            // compressed or moved, so the search has to finish inside this block.
            try (PrintWriter writer = new PrintWriter(tempFile)) {

                ebp.setWriter(writer);

                ebp.search(query);

            }

            // Now move from the temporary file to the destination

            // Do we compress?

            File finalFile = postProcess(tempFile);

            // renameTo reports failure only by returning false. A failed move keeps the file where
            // it is and posts no ExportCompleted.
            boolean moveSuccessful = finalFile.renameTo(destination);

            if (moveSuccessful) {

                logger.debug("Move [{}] ==> [{}] was SUCCESSFUL", finalFile.getAbsolutePath(), destination.getAbsolutePath());

            } else {

                logger.warn("Move [{}] ==> [{}] FAILED", finalFile.getAbsolutePath(), destination.getAbsolutePath());

                throw new IOException("Could not move " + finalFile.getAbsolutePath() + " to " + destination.getAbsolutePath());

            }

            // Without compression the temporary file itself was renamed, so nothing is left at
            // this path; with compression this removes the uncompressed source.
            tempFile.delete();

            logger.debug("Deleted [{}]", tempFile.getAbsolutePath());

            logger.info("Export of {} documents to file {} is now COMPLETE", exportSize, destination.getAbsolutePath());

            eventBus.post(new ExportCompleted(destination, user));

        } catch (IOException e) {

            logger.error("Export to file {} FAILED", destination.getAbsolutePath(), e);

        }

    }

    /**
     * Returns the file to move. With compression off that is the source unchanged; otherwise it is
     * a zip beside the source with ".zip" appended, so export.csv becomes export.csv.zip, holding
     * one entry named like the source.
     */
    protected File postProcess(File source) throws IOException {

        if (compress) {

            byte[] buffer = new byte[16384];

            File zipFile = new File(source.getParent(), source.getName() + ".zip");

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

            out.setLevel(Deflater.DEFAULT_COMPRESSION);

            InputStream in = new BufferedInputStream(new FileInputStream(source));

            try {


                out.putNextEntry(new ZipEntry(source.getName()));

                int len;

                // Copies in 16 KB chunks; read returns -1 at end of file, which ends the loop.
                while ((len = in.read(buffer)) > 0) {

                    out.write(buffer, 0, len);
                }

                out.closeEntry();

            } finally {

                // The finally block closes both streams even when copying fails, and closing the
                // zip stream also writes the zip's central directory.
                in.close();

                out.close();

            }

            return zipFile;

        } else {

            return source;

        }

    }
}
