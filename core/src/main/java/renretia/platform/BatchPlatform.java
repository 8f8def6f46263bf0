package renretia.platform;

import com.google.common.eventbus.EventBus;

import java.util.List;

import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;

/**
 * Pages through a platform, resultsPerPage at a time, up to the query's maxResults.
 */
public class BatchPlatform {

    protected Platform platform;
    protected EventBus eventBus;

    public BatchPlatform(Platform platform, EventBus eventBus) {
        this.platform = platform;
        this.eventBus = eventBus;
    }

    /**
     * Hands the first response to onResponse and each page to addResults. It stops after
     * maxResults, or after a page shorter than resultsPerPage.
     */
    public void search(Query query) {
        long page = 0;
        for (long start = 0; start < query.getMaxResults(); start += query.getResultsPerPage()) {
            query.setStart(start);
            Response response = platform.search(query);
            List<Result> results = response.getResults();
            if (results.size() > query.getMaxResults() - start) {
                results = results.subList(0, (int) (query.getMaxResults() - start));
            }
            if (page == 0) {
                onResponse(response);
            }
            addResults(results, page++);
            if (results.size() < query.getResultsPerPage()) {
                break;
            }
        }
    }

    public void onResponse(Response response) {
    }

    public void addResults(List<Result> results, long page) {
    }

}
