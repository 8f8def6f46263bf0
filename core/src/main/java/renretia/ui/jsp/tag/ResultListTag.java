/*
 * Renders its body once per search result. html looks up the platform that conf names, searches it
 * with query, and for each result wraps it in a fresh ItemDTO held as currentItem before invoking
 * the body, so tags in the body read that result through getCurrentItem during their pass.
 * shouldRender is true only when both conf and query are set.
 */
package renretia.ui.jsp.tag;

import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.jsp.JspException;

import renretia.conf.ConfiguredPlatformProvider;
import renretia.model.Query;
import renretia.model.Result;

/**
 * Searches the configured platform and renders its body once for each result, which the tags in
 * the body find as the current item.
 */
public class ResultListTag extends AbstractTag {

    @Inject
    private ConfiguredPlatformProvider platformProvider;

    private String conf;
    private Query query;
    private ItemDTO currentItem;

    public ResultListTag() {
        super("results", ResultListTag.class);
    }

    @Override
    public boolean shouldRender() {
        return query != null && conf != null;
    }

    @Override
    public void html() throws JspException, IOException {
        for (Result result : platformProvider.get(conf).search(query).getResults()) {
            currentItem = new ItemDTO();
            currentItem.result = result;
            getJspBody().invoke(null);
        }
        // Cleared after the loop, so getCurrentItem called outside a pass gives null rather than
        // the last result.
        currentItem = null;
    }

    public ItemDTO getCurrentItem() {
        return currentItem;
    }

    public void setConf(String conf) {
        this.conf = conf;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public static class ItemDTO {

        public Result result;

    }

}
