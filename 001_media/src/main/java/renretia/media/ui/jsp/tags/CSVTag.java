/*
 * Renders an element whose href points at a CSV export service for one query. The JSP sets conf
 * and query, and open() applies the fetch, batch and field settings to this tag's copy of the
 * query, then builds the service URL. The element it creates is held in container, so html()
 * writes the tag body inside it and close() ends it. Subclasses pick another service path through
 * the protected constructor and replace the trailing parameters through addQueryParameter.
 */
package renretia.media.ui.jsp.tags;

import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import renretia.model.Query;
import renretia.search.QueryFactory;
import renretia.ui.jsp.tag.AbstractTag;

public class CSVTag extends AbstractTag {

    @Inject
    private QueryFactory queryFactory;

    private String service;
    private String conf;
    private Query query;
    private String delimiter = ",";
    /**
     * These limits are applied in open() only when they are positive, so 0 or a negative value
     * leaves the query's own settings in place.
     */
    private long fetch = 20;
    private long batchSize = 10;
    private String fields;
    private boolean offline;


    public CSVTag() {
        this("csv", CSVTag.class, "/media/export/csv");
    }

    public CSVTag(String cls, Class context, String service) {
        super(cls, context, false, false);
        this.service = service;
    }

    @Override
    public boolean shouldRender() {
        // Both values are needed to build the URL, and open() relies on query being non-null, so
        // the tag is skipped without them.
        return query != null && conf != null;
    }

    @Override
    public void open() throws JspException, IOException {


        if (fetch > 0) {
            query.setMaxResults(fetch);
        }

        if (batchSize > 0) {
            query.setResultsPerPage(batchSize);
        }

        if (fields != null) {
            query.setFields(fields);
        }

        // Example: context "/app", conf "x", default service and delimiter give
        // "/app/renretia/services/media/export/csv/x?<query>&delimiter=,". Offline mode replaces
        // the service path, including the one a subclass passed in.
        StringBuilder buf = new StringBuilder();
        buf.append(getRequest().getContextPath());
        buf.append("/renretia/services");
        buf.append(offline ? "/media/export/offline/csv" : service);
        buf.append("/");
        buf.append(conf);
        buf.append("?");
        // The query string comes from the copy that was adjusted above, so the fetch, batch and
        // field settings show up in the URL.
        buf.append(queryFactory.getQueryString(query, true));
        addQueryParameter(buf);

        container = a(href(buf.toString()), cls("csv"));
    }

    /**
     * Appends parameters after the query string, so each piece must begin with "&". Subclasses can
     * replace this to send other parameters.
     */
    protected void addQueryParameter(StringBuilder buf) {
        buf.append("&delimiter=");
        buf.append(delimiter);
    }

    @Override
    public void html() throws JspException, IOException {
        getJspBody().invoke(null);
    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    public void setConf(String conf) {
        this.conf = conf;
    }

    public void setQuery(Query query) {
        // A clone is kept so the setters called in open() change only this tag's copy and not the
        // caller's Query.
        this.query = queryFactory.clone(query);
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public void setFetch(long fetch) {
        this.fetch = fetch;
    }

    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
