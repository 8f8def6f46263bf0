package renretia.model;

/**
 * A search: the terms, the fields to return (comma separated; "" or "*" for all), how many results
 * in all, how many a page, and where the current page starts.
 */
public class Query {

    private String q;
    private String fields = "";
    private long maxResults = 10;
    private long resultsPerPage = 10;
    private long start;

    public String getQ() {
        return q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public long getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(long maxResults) {
        this.maxResults = maxResults;
    }

    public long getResultsPerPage() {
        return resultsPerPage;
    }

    public void setResultsPerPage(long resultsPerPage) {
        this.resultsPerPage = resultsPerPage;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

}
