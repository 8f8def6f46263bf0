package renretia.security;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import renretia.model.auth.User;

/**
 * STAND-IN for the sign-in service, which is not part of this project: the user is the one that
 * the servlet container signed in for the current request, his domain the server's name.
 */
public class SecurityProvider {

    @Inject
    private Provider<HttpServletRequest> request;

    /**
     * Null when nobody is signed in.
     */
    public User getUser() {
        Principal principal = request.get().getUserPrincipal();
        return principal == null ? null : new User(principal.getName(), principal.getName(), request.get().getServerName());
    }

}
