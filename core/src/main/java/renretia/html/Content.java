package renretia.html;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import renretia.html.attr.Attribute;

/**
 * An element written to a page. Its start tag is written when it is first opened, appended to
 * or closed; null attributes and values are left out and values of one name are joined with a space.
 */
public class Content {

    private final Writer writer;
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Content> children = new ArrayList<Content>();
    private boolean opened;

    public Content(Writer writer, String name, Attribute... attributes) {
        this.writer = writer;
        this.name = name;
        for (Attribute attribute : attributes) {
            if (attribute != null && attribute.getValue() != null) {
                this.attributes.merge(attribute.getName(), attribute.getValue(), (a, b) -> a + " " + b);
            }
        }
    }

    public Content with(Content... contents) {
        children.addAll(Arrays.asList(contents));
        return this;
    }

    /**
     * Writes the content, whole, inside this element at once.
     */
    public Content append(Content content) throws IOException {
        open();
        content.open();
        for (Content child : content.children) {
            content.append(child);
        }
        content.close();
        return this;
    }

    public void open() throws IOException {
        if (!opened) {
            opened = true;
            writer.write("<" + name);
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                writer.write(" " + attribute.getKey() + "=\"" + attribute.getValue() + "\"");
            }
            writer.write(isVoid() ? "/>" : ">");
        }
    }

    public void close() throws IOException {
        open();
        if (!isVoid()) {
            writer.write("</" + name + ">");
        }
    }

    private boolean isVoid() {
        return "img".equals(name);
    }

}
