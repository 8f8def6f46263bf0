package renretia.ui.jsp.servlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Serves the annotated RenreTiaServlet below /renretia/services. "{name}" stands for one path
 * segment, handed to the servlet's @Configure.Value field of that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServletPath {

    String path();

}
