/*
 * Names the recognition engines; Google Document AI is the only constant.
 */
package com.imagetrust.tc.model.object;

public enum RecognitionEngine {
    DOCUMENTAI_GOOGLE
}
