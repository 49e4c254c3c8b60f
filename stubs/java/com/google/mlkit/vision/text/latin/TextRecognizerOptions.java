// Stand-in for ML Kit's Latin-script TextRecognizerOptions: names the Tesseract languages read.
package com.google.mlkit.vision.text.latin;

/**
 * ML Kit's Latin recognizer reads any Latin-script text and takes no language setting; this stub
 * reads only the languages named here.
 */
public class TextRecognizerOptions {

    /** Spanish and English, the Latin-script languages the documents carry. */
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("spa+eng");

    private final String language;

    private TextRecognizerOptions(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
