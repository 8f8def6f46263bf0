package renretia.media.excel;

/**
 * Declares no fields or methods.
 */
public class ExcelDocumentFactory {
}
