package renretia;

import com.google.inject.AbstractModule;

/**
 * A module of the application. RenreTiaApplication finds each one with ServiceLoader, installs
 * it, and calls destroy() when the web application stops.
 */
public abstract class AbstractRenreTiaModule extends AbstractModule {

    public void destroy() {
    }

}
