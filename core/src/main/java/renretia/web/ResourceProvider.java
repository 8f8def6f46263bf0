package renretia.web;

/**
 * Adds its scripts and styles to the application's resources.
 */
public interface ResourceProvider {

    void contribute(ResourceAggregator aggregator);

}
