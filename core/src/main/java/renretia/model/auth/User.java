/*
 * A user, identified by id, with a name and a domain; all three are fixed when it is built.
 */
package renretia.model.auth;

public class User {

    private final String id;
    private final String name;
    private final String domain;

    public User(String id, String name, String domain) {
        this.id = id;
        this.name = name;
        this.domain = domain;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

}
