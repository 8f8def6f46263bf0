/*
 * Base for JSP tags that write HTML through Content elements. The constructor fills @Inject
 * members from the application's injector. doTag runs the steps in a fixed order: shouldRender,
 * open, the container's start tag, the body, html(Writer) and close. Subclasses override those
 * hooks and build elements with the helper methods, which write directly to the page's JspWriter.
 * The tag's CSS classes gather in a CssClassAggregator, with the tag's own class first.
 */
package renretia.ui.jsp.tag;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import renretia.RenreTiaApplication;
import renretia.html.Content;
import renretia.html.attr.Attribute;

/**
 * A tag that writes elements. doTag: shouldRender(), then open(), the start tag of the container
 * if open() set one, html(), html(Writer) and close(). Members are injected from the
 * application's injector on construction.
 */
public abstract class AbstractTag extends SimpleTagSupport {

    /**
     * A subclass sets this in open(). doTag then writes its start tag before the body, and close()
     * writes its end tag after it.
     */
    protected Content container;

    private final boolean renderBody;
    private final CssClassAggregator cssClassAggregator = new CssClassAggregator();

    public AbstractTag(String cls, Class context) {
        // Renders the body and adds cls as a CSS class.
        this(cls, context, true, true);
    }

    /**
     * With renderBody, html() writes the tag's body; with styled, the cls starts the tag's
     * aggregated CSS classes.
     */
    public AbstractTag(String cls, Class context, boolean renderBody, boolean styled) {
        this.renderBody = renderBody;
        if (styled) {
            cssClassAggregator.classes.add(cls);
        }
        // Needs RenreTiaApplication to be initialized already; otherwise getInstance is null and
        // building the tag fails.
        RenreTiaApplication.getInstance().getInjector().injectMembers(this);
    }

    @Override
    public void doTag() throws JspException, IOException {
        if (shouldRender()) {
            open();
            if (container != null) {
                container.open();
            }
            html();
            // Runs after the body, so what it writes follows the body inside the container.
            html(getJspContext().getOut());
            close();
        }
    }

    public boolean shouldRender() {
        return true;
    }

    public void open() throws JspException, IOException {
    }

    public void html() throws JspException, IOException {
        if (renderBody && getJspBody() != null) {
            // A null writer sends the body to the page's current output.
            getJspBody().invoke(null);
        }
    }

    public void html(Writer writer) throws JspException, IOException {
    }

    public void close() throws JspException, IOException {
        if (container != null) {
            container.close();
        }
    }

    public void setStyle(String style) {
        // Each style is added after cls, in the order it is set.
        cssClassAggregator.classes.add(style);
    }

    public CssClassAggregator getCssClassAggregator() {
        return cssClassAggregator;
    }

    protected HttpServletRequest getRequest() {
        // Relies on the JSP context being a PageContext, as it is for a tag used in a JSP page.
        return (HttpServletRequest) ((PageContext) getJspContext()).getRequest();
    }

    protected Content custom(String name, Attribute... attributes) {
        // The element writes to the page output only when it is opened, appended or closed, not
        // when it is created.
        return new Content(getJspContext().getOut(), name, attributes);
    }

    protected Content a(Attribute... attributes) {
        return custom("a", attributes);
    }

    protected Content div(Attribute... attributes) {
        return custom("div", attributes);
    }

    protected Content img(Attribute... attributes) {
        return custom("img", attributes);
    }

    protected Attribute attr(String name, String value) {
        return new Attribute(name, value);
    }

    protected Attribute cls(String value) {
        return attr("class", value);
    }

    protected Attribute href(String value) {
        return attr("href", value);
    }

    protected Attribute src(String value) {
        return attr("src", value);
    }

    /**
     * Null, and so left out, unless positive.
     */
    protected Attribute width(int width) {
        // width(0) and width(-1) give null, which Content leaves out of the start tag.
        return width > 0 ? attr("width", String.valueOf(width)) : null;
    }

    protected Attribute height(int height) {
        return height > 0 ? attr("height", String.valueOf(height)) : null;
    }

    protected Attribute when(boolean condition, Attribute attribute) {
        return condition ? attribute : null;
    }

    protected When when(boolean condition) {
        return new When(condition);
    }

    public static class When {

        private final boolean condition;
        private Content content;

        When(boolean condition) {
            this.condition = condition;
        }

        public When use(Content content) {
            this.content = content;
            return this;
        }

        public Content otherwise(Content content) {
            // If the condition is true but use was never called, the result is null.
            return condition ? this.content : content;
        }

    }

    public static class CssClassAggregator {

        private final List<String> classes = new ArrayList<String>();

        /**
         * The classes, space separated.
         */
        public String getAggregated() {
            // Gives "tag big" for the classes "tag" and "big", and "" when there are none.
            return String.join(" ", classes);
        }

    }

}
