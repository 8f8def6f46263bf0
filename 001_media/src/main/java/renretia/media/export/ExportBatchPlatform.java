/*
 * Adds to BatchPlatform a writer that subclasses send their export output to; setWriter must be
 * called before a search that produces output.
 */
package renretia.media.export;

import com.google.common.eventbus.EventBus;

import java.io.PrintWriter;

import renretia.platform.BatchPlatform;
import renretia.platform.Platform;

public class ExportBatchPlatform extends BatchPlatform {

    protected PrintWriter writer;

    public ExportBatchPlatform(Platform platform, EventBus eventBus) {

        super(platform, eventBus);

    }

    public void setWriter(PrintWriter writer) {

        this.writer = writer;

    }

}
