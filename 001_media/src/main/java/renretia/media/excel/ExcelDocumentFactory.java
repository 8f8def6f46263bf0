/*
 * Declares an empty factory class with no members or behaviour.
 */
package renretia.media.excel;

public class ExcelDocumentFactory {
}
