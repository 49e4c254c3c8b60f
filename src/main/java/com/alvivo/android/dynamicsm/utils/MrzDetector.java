package com.alvivo.android.dynamicsm.utils;

import android.content.Context;
import android.util.SparseArray;

import com.alvivo.android.dynamicsm.MrzScannerActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * Reads the machine-readable zone (MRZ) of a passport or ID card from camera frames with the text
 * recognizer and hands it to MrzScannerActivity.validateDetection. detect() runs on the camera's
 * background thread, so it waits for the recognizer's result there.
 */
public class MrzDetector extends Detector<String> {

    // Una linea de MRZ: 44 (pasaporte), 36 o 30 caracteres de A-Z, 0-9 y '<'. The recognizer may
    // miss or add a '<' in a run of fillers, so two characters either way are accepted.
    private static final Pattern MRZ_LINE = Pattern.compile("[A-Z0-9<]{28,46}");

    private final MrzScannerActivity activity;
    /**
     * One recognizer per detector, reused for every frame.
     */
    private final TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    private MrzDetector(MrzScannerActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the MRZ lines found in the frame, joined by "\n", at key 0; empty when the frame has
     * none.
     */
    @Override
    public SparseArray<String> detect(Frame frame) {
        SparseArray<String> items = new SparseArray<>();
        Text text;
        try {
            // Tasks.await blocks until recognition ends and throws if called on the main thread.
            // Rotation 0 reads the bitmap as it is, so the MRZ must be upright in the frame.
            text = Tasks.await(recognizer.process(InputImage.fromBitmap(frame.getBitmap(), 0)));
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            // A failed or interrupted recognition gives an empty result, just like a frame without
            // an MRZ.
            return items;
        }

        StringBuilder mrz = new StringBuilder();
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                // The recognizer may split the line with spaces; the MRZ has none.
                String l = line.getText().replace(" ", "").toUpperCase();
                // Requiring a '<' keeps ordinary uppercase text of MRZ length out, such as words
                // run together once their spaces are removed.
                if (l.indexOf('<') >= 0 && MRZ_LINE.matcher(l).matches()) {
                    // Lines keep the recognizer's block and line order. A passport's two
                    // 44-character lines come out as "line1\nline2".
                    if (mrz.length() > 0) mrz.append('\n');
                    mrz.append(l);
                }
            }
        }

        if (mrz.length() > 0) {
            items.put(0, mrz.toString());
            // validateDetection runs on this background thread. When the builder got no
            // setActivity, activity is null and only the returned items carry the result.
            if (activity != null) activity.validateDetection(mrz.toString());
        }
        return items;
    }

    public static class Builder {
        private MrzScannerActivity activity;

        public Builder(Context context) {
            // The recognizer needs no context; the activity is given with setActivity.
        }

        public Builder setActivity(MrzScannerActivity activity) {
            this.activity = activity;
            return this;
        }

        public MrzDetector build() {
            return new MrzDetector(activity);
        }
    }
}
