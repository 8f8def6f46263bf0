/*
 * Builds the same export element as the CSV tag but for the Excel service, sending an optional
 * header parameter instead of the delimiter.
 */
package renretia.media.ui.jsp.tags;

public class ExcelTag extends CSVTag {

    private String header;

    public ExcelTag() {
        super("excel", ExcelTag.class, "/media/export/excel");
    }

    @Override
    protected void addQueryParameter(StringBuilder buf) {
        if (header != null) {
            buf.append("&header=");
            buf.append(header);
        }
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
