/*
 * Requests a page whose path ends in /media/export/pdf/ and checks that the response is a PDF
 * built from the output of the page named by the rest of the path. The page is a mocked dispatcher
 * for /page.jsp whose include writes fixed HTML into the response it is given. That response body
 * is then parsed with OpenPDF's reader to check the text on the first page.
 */
package renretia.media;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import renretia.Web;

class PDFExportFilterTest {

    @Test
    void rendersThePageLessTheSuffixAsPdf() throws Exception {
        HttpServletRequest request = Web.request("/page.jsp/media/export/pdf/", Map.of());
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost/page.jsp/media/export/pdf/"));
        RequestDispatcher page = mock(RequestDispatcher.class);
        // Only the dispatcher for /page.jsp, the path with the export suffix cut off, is stubbed;
        // any other path gets Mockito's default null.
        when(request.getRequestDispatcher("/page.jsp")).thenReturn(page);
        // The page writes into the response passed as the second argument of include, with both an
        // entity-escaped ampersand and a bare one inside an href.
        doAnswer(i -> {
            ((HttpServletResponse) i.getArgument(1)).getWriter().write("<html><body><p>Rivers &amp; lakes</p><a href=\"x?a=1&b=2\">link</a></body></html>");
            return null;
        }).when(page).include(any(), any());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletResponse response = Web.get(request, body);
        verify(response).setContentType("application/pdf");
        // The &amp; entity must come out as a single & in the text extracted from page 1.
        assertTrue(new PdfTextExtractor(new PdfReader(body.toByteArray())).getTextFromPage(1).contains("Rivers & lakes"));
    }

}
