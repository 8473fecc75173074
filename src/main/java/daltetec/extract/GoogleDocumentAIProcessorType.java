/*
 * The processor kinds a Document AI profile can name.
 */
package daltetec.extract;

public enum GoogleDocumentAIProcessorType {
    OCR, FORM_PARSER, INVOICE
}
