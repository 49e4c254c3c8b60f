// Stand-in for ML Kit's TextRecognition entry point: hands out Tesseract-backed recognizers.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer(options.getLanguage());
    }
}
