/*
 * Checks how BatchPlatform pages through a search. A fake Platform returns one empty Result per
 * record from start up to start plus resultsPerPage, clipped to the record count, and an anonymous
 * BatchPlatform records -1 for onResponse and the size of each page given to addResults, asserting
 * that page indexes count up from zero.
 */
package renretia.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import renretia.model.Query;
import renretia.model.Response;
import renretia.model.Result;

class BatchPlatformTest {

    /**
     * The page sizes that a search over so many records hands on.
     */
    private List<Integer> pages(int records, long maxResults, long resultsPerPage) {
        List<Integer> pages = new ArrayList<Integer>();
        Platform platform = query -> {
            List<Result> results = new ArrayList<Result>();
            for (long i = query.getStart(); i < Math.min(records, query.getStart() + query.getResultsPerPage()); i++) {
                results.add(new Result());
            }
            return new Response(query, results);
        };
        Query query = new Query();
        query.setMaxResults(maxResults);
        query.setResultsPerPage(resultsPerPage);
        new BatchPlatform(platform, null) {
            @Override
            public void onResponse(Response response) {
                // -1 marks where onResponse came among the pages.
                pages.add(-1);
            }

            @Override
            public void addResults(List<Result> results, long page) {
                assertEquals(pages.size() - 1, page);
                pages.add(results.size());
            }
        }.search(query);
        return pages;
    }

    @Test
    void pagesUpToTheMaxResultsAndStopsAfterAShortPage() {
        // 10 records, at most 5, pages of 2 give 2, 2, then 1 to reach 5; 7 records, at most 20,
        // pages of 3 give 3, 3, then the short page of 1, after which the search ends.
        assertEquals(List.of(-1, 2, 2, 1), pages(10, 5, 2));
        assertEquals(List.of(-1, 3, 3, 1), pages(7, 20, 3));
    }

}
