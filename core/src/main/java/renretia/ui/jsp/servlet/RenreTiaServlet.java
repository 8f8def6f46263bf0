package renretia.ui.jsp.servlet;

import com.google.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.Query;
import renretia.search.QueryFactory;

/**
 * A servlet served at its @ServletPath. Each request gets a new instance, so a subclass may keep
 * the request's state in its fields.
 */
public abstract class RenreTiaServlet extends HttpServlet {

    @Inject
    private QueryFactory queryFactory;

    @Inject
    private Fig fig;

    private HttpServletResponse response;

    /**
     * Hands on the query of the request's parameters and the "services" configuration.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        response = resp;
        doGet(req, resp, queryFactory.getQuery(req), fig.get("services"));
    }

    protected abstract void doGet(HttpServletRequest req, HttpServletResponse resp, Query query, Config conf) throws ServletException, IOException;

    protected HttpServletResponse getResponse() {
        return response;
    }

}
