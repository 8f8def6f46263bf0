/*
 * One page of results together with the query that produced them.
 */
package renretia.model;

import java.util.List;

public class Response {

    private final Query query;
    private final List<Result> results;

    public Response(Query query, List<Result> results) {
        this.query = query;
        this.results = results;
    }

    public Query getQuery() {
        return query;
    }

    public List<Result> getResults() {
        return results;
    }

}
