/*
 * Runs the CSV and image tags against a mocked JSP context and compares their exact markup. The
 * run helper wires a mocked writer that appends each written string to the shared page buffer, and
 * a request whose context path is /app. The CSV test checks that a link appears only once a conf
 * is set. The image tests cover the fallback through the resize service, one figure entry for each
 * field value, and a tag with no result of its own placed below a mocked result list.
 */
package renretia.media.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.Serializable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.junit.jupiter.api.Test;

import renretia.Web;
import renretia.media.ui.jsp.tags.CSVTag;
import renretia.media.ui.jsp.tags.ImageTag;
import renretia.model.Field;
import renretia.model.Query;
import renretia.model.Result;
import renretia.model.Value;
import renretia.ui.jsp.tag.ResultListTag;

class TagsTest {

    /**
     * Shared by run, which empties it before each tag, and by the body stub, so fragment output
     * lands inline in the tag's markup.
     */
    private final StringBuilder page = new StringBuilder();
    private final JspFragment body = mock(JspFragment.class);

    /**
     * Runs the tag as a JSP page of context /app does.
     */
    private String run(SimpleTagSupport tag) throws Exception {
        JspWriter out = mock(JspWriter.class);
        // Only write(String) is captured; print calls or other write overloads leave the buffer
        // unchanged.
        doAnswer(i -> page.append((String) i.getArgument(0))).when(out).write(anyString());
        PageContext pageContext = mock(PageContext.class);
        when(pageContext.getOut()).thenReturn(out);
        HttpServletRequest request = Web.request("/app/index.jsp", Map.of());
        // Every expected link therefore starts with /app.
        when(request.getContextPath()).thenReturn("/app");
        when(pageContext.getRequest()).thenReturn(request);
        tag.setJspContext(pageContext);
        tag.setParent(null);
        page.setLength(0);
        tag.doTag();
        return page.toString();
    }

    @Test
    void csvLinksTheQueryToTheExportServiceOnlyWithQueryAndConf() throws Exception {
        Query query = new Query();
        query.setQ("river bank");
        CSVTag tag = new CSVTag();
        // The body is invoked with a null writer, meaning it goes to the page's writer, so "body"
        // appears wherever the tag invokes it.
        doAnswer(i -> page.append("body")).when(body).invoke(isNull());
        tag.setJspBody(body);
        tag.setQuery(query);
        tag.setFields("id,title");
        // With no conf the tag writes nothing at all, not even its body.
        assertEquals("", run(tag));

        tag.setConf("demo");
        // q is form-encoded with +, the comma in fields becomes %2C, and the delimiter comma stays
        // raw; maxResults=20 and resultsPerPage=10 come from the tag, since the test never sets
        // them.
        assertEquals("<a href=\"/app/renretia/services/media/export/csv/demo?q=river+bank&fields=id%2Ctitle&maxResults=20&resultsPerPage=10&delimiter=,\" class=\"csv\">body</a>", run(tag));
        // Setting fields on the tag leaves the query's own fields empty.
        assertEquals("", query.getFields());
    }

    @Test
    void imageFallsBackWhenSrcIsMissingAndShowsEachValueOfAField() throws Exception {
        ImageTag missing = new ImageTag();
        missing.setSrc("file:/nowhere/missing.png");
        // With validation on, a src that cannot be found is replaced by the fallback image.
        missing.setValidate(true);
        missing.setFallbackImageUrl("file:/fallback.png");
        missing.setWidth(100);
        // The fallback URL goes through the resize service under /app, URL-encoded, with & escaped
        // as &amp; and the extra class "empty" on the figure.
        assertEquals("<figure class=\"image thumbnail empty\"><div><img src=\"/app/renretia/services/images/resize/?width=100&amp;useHeaders=false&amp;cacheOriginal=false&amp;url=file%3A%2Ffallback.png\" width=\"100\"/></div></figure>", run(missing));

        Field<Serializable> pictures = new Field<Serializable>("picture");
        pictures.getValues().add(new Value<Serializable>("a"));
        pictures.getValues().add(new Value<Serializable>("b"));
        Result result = new Result();
        result.getFields().put("picture", pictures);
        ImageTag tag = new ImageTag();
        tag.setResult(result);
        tag.setFieldName("picture");
        tag.setFieldPrefix("http://h/");
        tag.setFieldSuffix(".png");
        tag.setImageServiceUrl("");
        tag.setUrl("/more");
        // Each of the two values gets its own div, and each image is wrapped in a link to /more.
        assertEquals("<figure class=\"image thumbnail\"><div><a href=\"/more\"><img src=\"http://h/a.png\"/></a></div><div><a href=\"/more\"><img src=\"http://h/b.png\"/></a></div></figure>", run(tag));
    }

    @Test
    void imageInAnotherTagOfAResultListShowsTheCurrentResult() throws Exception {
        Field<Serializable> pictures = new Field<Serializable>("picture");
        pictures.getValues().add(new Value<Serializable>("a.png"));
        ResultListTag.ItemDTO item = new ResultListTag.ItemDTO();
        item.result = new Result();
        item.result.getFields().put("picture", pictures);
        ResultListTag list = mock(ResultListTag.class);
        // The mocked list reports the item holding picture a.png as its current item.
        when(list.getCurrentItem()).thenReturn(item);
        SimpleTagSupport link = new SimpleTagSupport();
        link.setParent(list);
        ImageTag tag = new ImageTag();
        // The image tag sits below a plain tag whose parent is the list, and it has no result of
        // its own.
        tag.setParent(link);
        tag.setFieldName("picture");
        tag.setImageServiceUrl("");
        assertEquals("<figure class=\"image thumbnail\"><div><img src=\"a.png\"/></div></figure>", run(tag));
    }

}
