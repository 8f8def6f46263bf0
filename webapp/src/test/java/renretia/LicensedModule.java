package renretia;

import renretia.license.LicenseManager;

/**
 * The tests' own licence: they begin behind the licence check.
 */
public class LicensedModule extends AbstractRenreTiaModule {

    @Override
    protected void configure() {
        bind(LicenseManager.class).toInstance(new LicenseManager() {
            @Override
            public boolean isValid(String module) {
                return true;
            }
        });
    }

}
