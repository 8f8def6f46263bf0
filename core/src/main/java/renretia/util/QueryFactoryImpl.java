/*
 * Copies queries, writes them as URL query strings and builds them from request parameters.
 * getQueryString passes q and fields through the injected Encoder and joins the parts with "&",
 * adding maxResults and resultsPerPage only when paging is asked for. getQuery reads those same
 * four parameter names back.
 */
package renretia.util;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import renretia.model.Query;
import renretia.search.QueryFactory;

public class QueryFactoryImpl implements QueryFactory {

    private final Encoder encoder;

    @Inject
    public QueryFactoryImpl(Encoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public Query clone(Query query) {
        Query clone = new Query();
        clone.setQ(query.getQ());
        clone.setFields(query.getFields());
        clone.setMaxResults(query.getMaxResults());
        clone.setResultsPerPage(query.getResultsPerPage());
        clone.setStart(query.getStart());
        return clone;
    }

    @Override
    public String getQueryString(Query query) {
        return getQueryString(query, false);
    }

    @Override
    public String getQueryString(Query query, boolean paging) {
        List<String> parameters = new ArrayList<String>();
        if (query.getQ() != null) {
            parameters.add("q=" + encoder.encodeForURL(query.getQ()));
        }
        // fields is dereferenced without a null check, unlike q, so the query needs a non-null
        // fields value; an empty one adds no parameter.
        if (query.getFields().length() > 0) {
            parameters.add("fields=" + encoder.encodeForURL(query.getFields()));
        }
        if (paging) {
            parameters.add("maxResults=" + query.getMaxResults());
            parameters.add("resultsPerPage=" + query.getResultsPerPage());
        }
        // Example: q "river", fields "id", paging with 3 and 2 gives
        // "q=river&fields=id&maxResults=3&resultsPerPage=2"; with no parts the result is an empty
        // string.
        return String.join("&", parameters);
    }

    @Override
    public Query getQuery(HttpServletRequest request) {
        Query query = new Query();
        query.setQ(request.getParameter("q"));
        if (request.getParameter("fields") != null) {
            query.setFields(request.getParameter("fields"));
        }
        if (request.getParameter("maxResults") != null) {
            // A non-numeric value makes Long.parseLong throw NumberFormatException, which
            // propagates; an absent parameter leaves whatever new Query() holds.
            query.setMaxResults(Long.parseLong(request.getParameter("maxResults")));
        }
        if (request.getParameter("resultsPerPage") != null) {
            query.setResultsPerPage(Long.parseLong(request.getParameter("resultsPerPage")));
        }
        return query;
    }

}
