package renretia.platform;

import renretia.model.Query;
import renretia.model.Response;

/**
 * A search server: one page of results, resultsPerPage from start.
 */
public interface Platform {

    Response search(Query query);

}
