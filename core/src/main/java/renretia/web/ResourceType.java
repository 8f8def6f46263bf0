/*
 * Kinds of aggregated resource, named by the path's type upper-cased.
 */
package renretia.web;

public enum ResourceType {

    JS, CSS

}
