// Stand-in for ML Kit's TextRecognizer, whose model is native Android code: reads the image with
// Tesseract (tess4j, Debian's tesseract-ocr data) on a background thread.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {

    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata";

    /** One reading at a time, off the main thread; listeners then run on the main thread. */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });

    private final String language;

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> read(image));
    }

    /** Turns the image upright, then makes one Text.TextBlock per Tesseract block. */
    private Text read(InputImage image) {
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(TESSDATA);
        tesseract.setLanguage(language);
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Word word : tesseract.getWords(upright(image), TessPageIteratorLevel.RIL_BLOCK)) {
            Text.TextBlock block = new Text.TextBlock(word.getText());
            if (!block.getLines().isEmpty()) blocks.add(block);
        }
        return new Text(blocks);
    }

    /** The bitmap's pixels turned clockwise by the image's rotation, as an RGB image. */
    private static BufferedImage upright(InputImage image) {
        Bitmap bmp = image.getBitmapInternal();
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        int turns = (image.getRotationDegrees() / 90) & 3;
        boolean swap = turns % 2 == 1;
        BufferedImage img = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        int[] out = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = px[y * w + x];
                if (turns == 0) out[y * w + x] = p;
                else if (turns == 1) out[x * h + (h - 1 - y)] = p;
                else if (turns == 2) out[(h - 1 - y) * w + (w - 1 - x)] = p;
                else out[(w - 1 - x) * h + y] = p;
            }
        }
        return img;
    }
}
