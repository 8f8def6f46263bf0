/*
 * Makes the classic theme's initialisation script and stylesheets available by adding this module
 * to Guice's set of resource providers, whose contribute method then hands each resource path and
 * type to the aggregator.
 */
package renretia.web.components.theme.classic;

import com.google.inject.multibindings.Multibinder;

import renretia.AbstractRenreTiaModule;
import renretia.web.ResourceAggregator;
import renretia.web.ResourceProvider;
import renretia.web.ResourceType;

public class ClassicThemeModule extends AbstractRenreTiaModule implements ResourceProvider {

    @Override
    protected void configure() {

        Multibinder<ResourceProvider> resourceBinder = Multibinder.newSetBinder(binder(), ResourceProvider.class);
        // Binds this same instance, so the module Guice configures is also the provider whose
        // contribute runs; other modules can add to the same set.
        resourceBinder.addBinding().toInstance(this);
    }

    @Override
    public void contribute(ResourceAggregator aggregator) {

        // JS
        aggregator.addResource("classpath:javascript/theme/classic/initialise.js", ResourceType.JS);

        // CSS: theme styles, settings less file and custom styles
        aggregator.addResource("classpath:styles/classic.less", ResourceType.CSS);
        // Unlike the entries above, these two paths carry no classpath: prefix.
        aggregator.addResource("/styles/classic-settings.less", ResourceType.CSS);
        aggregator.addResource("/styles/custom.css", ResourceType.CSS);
    }
}
