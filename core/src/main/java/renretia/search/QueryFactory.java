package renretia.search;

import javax.servlet.http.HttpServletRequest;

import renretia.model.Query;

public interface QueryFactory {

    Query clone(Query query);

    /**
     * The terms and fields as URL parameters, for example "q=a".
     */
    String getQueryString(Query query);

    /**
     * With paging, max results and results per page are added.
     */
    String getQueryString(Query query, boolean paging);

    /**
     * The query that the parameters of getQueryString describe.
     */
    Query getQuery(HttpServletRequest request);

}
