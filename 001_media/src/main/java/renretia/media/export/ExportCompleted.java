package renretia.media.export;

import java.io.File;

import renretia.model.auth.User;

/**
 * Posted on the EventBus when an offline export has been written to its destination.
 */
public class ExportCompleted {

    private final File destination;
    private final User user;

    public ExportCompleted(File destination, User user) {
        this.destination = destination;
        this.user = user;
    }

    public File getDestination() {
        return destination;
    }

    public User getUser() {
        return user;
    }

}
