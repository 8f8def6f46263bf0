package renretia.license;

/**
 * STAND-IN for the licence server, which is not part of this project. It refuses every module,
 * always: no module's licensed services answer in the running application.
 */
public class LicenseManager {

    public boolean isValid(String module) {
        return false;
    }

}
