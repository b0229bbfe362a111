/*
 * Declares an empty class with no fields or methods.
 */
package com.elmerex.card.ocr;

public class OcrfAppHandler {
}
