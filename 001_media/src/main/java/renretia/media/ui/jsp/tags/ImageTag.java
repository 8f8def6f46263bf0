/*
 * Renders a figure holding one or more images, usually sent through an image resize service. The
 * image comes either from an explicit src or from every value of a Field. That Field is given
 * directly or looked up by name in a Result, and setParent can take the Result from an enclosing
 * ResultTag or ResultListTag. shouldRender chooses the source and may fill in field. html adds one
 * entry per URL, and can first check that the file exists and fall back to another image. close
 * ends the figure.
 */
package renretia.media.ui.jsp.tags;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspTag;

import renretia.html.attr.Attribute;
import renretia.model.Field;
import renretia.model.Result;
import renretia.model.Value;
import renretia.ui.jsp.tag.AbstractTag;
import renretia.ui.jsp.tag.ResultListTag;
import renretia.ui.jsp.tag.ResultTag;
import renretia.util.Encoder;
import renretia.util.RemoteFileUtils;

public class ImageTag extends AbstractTag {

    @Inject
    private Encoder encoder;

    /**
     * result can be set directly or found by setParent, and fieldName is looked up in it only
     * inside shouldRender.
     */
    private Result result;
    private Field<Serializable> field;
    private String fieldName;
    private String alt;
    private String imageServiceUrl = "/renretia/services/images/resize/";
    private String fieldPrefix;
    private String fieldSuffix;
    private String src;
    private String url;
    private String fallbackImageUrl;
    /**
     * -1 means unset, and getImageURL adds width or height to the service query only when the
     * value is positive.
     */
    private int width = -1;
    private int height = -1;
    private boolean validate;
    private boolean cacheOriginal;
    private boolean useHeaders;

    public ImageTag() {
        super("image", ImageTag.class);
        setStyle("thumbnail");
    }

    @Override
    public boolean shouldRender() {

        // If the src is present, go ahead and render it.
        if (src != null && src.length() > 0) {
            return true;

            // Else if the Field is present, go ahead and render it
        } else if (field != null) {
            return true;

            // Else, if the result and fieldName are present, get the Field
            // from the Result and render it if it is present.
        } else if (result != null && fieldName != null) {
            // The Field found here is stored so html() can loop over its values, which means
            // shouldRender must run before html on this path.
            field = result.getFields().get(fieldName);
            return field != null && field.hasValue();
        }

        return false;
    }

    @Override
    public void open() throws JspException, IOException {
    }

    @Override
    public void html(Writer writer) throws JspException, IOException {

        // Use the src if it has been specified, otherwise build the image
        // URLs from the values of the field.
        if (src != null && src.length() > 0) {

            // Existence is assumed unless validate is on, because the check contacts the remote
            // URL.
            boolean fileExists = true;
            String imageURL = src;

            if (validate) {
                fileExists = validate(imageURL);
            }

            // A failed check adds the "empty" class next to the aggregated classes, so the figure
            // is marked even when no fallback image is drawn.
            container = custom("figure", cls(getCssClassAggregator().getAggregated()),
                    when(!fileExists, cls("empty"))
            );

            if (fileExists) {
                addImageTag(getImageURL(imageURL));
            } else {
                // With no fallback URL, a missing image leaves this figure with no entries.
                if (fallbackImageUrl != null) {
                    addImageTag(getImageURL(fallbackImageUrl));
                }
            }

        } else {

            container = custom("figure", cls(getCssClassAggregator().getAggregated()));

            // Each value gives one image URL built as prefix + value + suffix. For example, prefix
            // "/pics/", value "42" and suffix ".jpg" give "/pics/42.jpg".
            for (Value value : field.getValues()) {

                StringBuilder url = new StringBuilder();

                if (fieldPrefix != null) {
                    url.append(fieldPrefix);
                }

                url.append(value.getActualAsString());

                if (fieldSuffix != null) {
                    url.append(fieldSuffix);
                }

                boolean fileExists = true;
                String imageURL = url.toString();

                if (validate) {
                    fileExists = validate(imageURL);
                }

                if (fileExists) {
                    addImageTag(getImageURL(imageURL));
                } else {
                    if (fallbackImageUrl != null) {
                        addImageTag(getImageURL(fallbackImageUrl));
                    }
                }

            }
        }
    }

    /**
     * Routes the image through the resize service unless imageServiceUrl is null or empty.
     * Otherwise it returns the raw URL with "&" escaped. Separators are "&amp;" because the result
     * is written into an HTML attribute. Example: context "/app", width 100 and no height give
     * "/app/renretia/services/images/resize/?width=100&amp;useHeaders=false&amp;cacheOriginal=false&amp;url=<encoded>".
     */
    private String getImageURL(String imageURL) {

        StringBuilder buf = new StringBuilder();

        if (imageServiceUrl != null && imageServiceUrl.length() > 0) {

            // A context path of exactly "/" is not added, so the default service path, which
            // starts with "/", does not get a doubled slash.
            if (!getRequest().getContextPath().equals("/")) {
                buf.append(getRequest().getContextPath());
            }
            buf.append(imageServiceUrl);
            buf.append("?");

            if (width > 0) {
                buf.append("width");
                buf.append("=");
                buf.append(width);
                buf.append("&amp;");
            }

            if (height > 0) {
                buf.append("height");
                buf.append("=");
                buf.append(height);
                buf.append("&amp;");
            }

            buf.append("useHeaders");
            buf.append("=");
            buf.append(String.valueOf(useHeaders));
            buf.append("&amp;");

            buf.append("cacheOriginal");
            buf.append("=");
            buf.append(String.valueOf(cacheOriginal));
            buf.append("&amp;");

            buf.append("url=");
            // Only the image URL is encoded, because the whole URL becomes the value of one
            // parameter in the service's query string.
            buf.append(encoder.encodeForURL(imageURL));

        } else {
            // Without a service, the raw URL goes directly into the src attribute, so only
            // ampersands are escaped for HTML.
            buf.append(imageURL.replaceAll("&", "&amp;"));
        }

        return buf.toString();
    }

    /**
     * Adds one entry to the figure. When url is set, the img sits inside an element whose href is
     * url. alt is written only when it was given.
     */
    private void addImageTag(String src) throws JspException, IOException {

        container.append(
                div().with(
                        when(url != null)
                                .use(a(href(url)).with(img(src(src), width(width), height(height), when(alt != null, attr("alt", alt)))))
                                .otherwise(img(src(src), width(width), height(height), when(alt != null, attr("alt", alt))))
                )
        );
    }

    @Override
    public void close() throws JspException, IOException {
        container.close();
    }

    /**
     * Called with the raw source URL before it is wrapped in the resize service URL, so the check
     * is made against the original image location.
     */
    private boolean validate(String url) {
        return RemoteFileUtils.exists(url, "image/");
    }

    /**
     * Looks for a Result in the nearest ResultTag first, then in the current item of the nearest
     * ResultListTag. A direct parent of either type is used without searching. When neither gives
     * a Result, result keeps whatever value it already had.
     */
    @Override
    public void setParent(JspTag parent) {
        super.setParent(parent);

        boolean resultFound = false;

        // findAncestorWithClass searches upward from this tag, so an unrelated tag in between does
        // not hide an enclosing ResultTag.
        if (parent != null && !(parent instanceof ResultTag) && !(parent instanceof ResultListTag)) {
            parent = findAncestorWithClass(this, ResultTag.class);
        }

        if (parent != null && parent instanceof ResultTag) {
            ResultTag resultTag = (ResultTag) parent;
            result = resultTag.getResult();
            resultFound = true;
        }

        if (!resultFound) {

            if (!(parent instanceof ResultListTag)) {
                parent = findAncestorWithClass(this, ResultListTag.class);
            }

            // The list's current item must be non-null before its result is read.
            if (parent != null
                    && parent instanceof ResultListTag
                    && ((ResultListTag) parent).getCurrentItem() != null) {
                result = ((ResultListTag) parent).getCurrentItem().result;
            }
        }
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setImageServiceUrl(String imageServiceUrl) {
        this.imageServiceUrl = imageServiceUrl;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
    }

    public void setFieldSuffix(String fieldSuffix) {
        this.fieldSuffix = fieldSuffix;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public void setCacheOriginal(boolean cacheOriginal) {
        this.cacheOriginal = cacheOriginal;
    }

    public void setUseHeaders(boolean useHeaders) {
        this.useHeaders = useHeaders;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFallbackImageUrl(String fallbackImageUrl) {
        this.fallbackImageUrl = fallbackImageUrl;
    }
}
