// Stand-in for ML Kit's recognized Text: blocks of lines, as read by TextRecognizer.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

public class Text {

    private final List<TextBlock> blocks;

    public Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    /** All blocks' text, one block after the other, separated by new lines. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextBlock block : blocks) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(block.getText());
        }
        return sb.toString();
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /** A block (paragraph or column) of text lines. */
    public static class TextBlock {

        private final List<Line> lines = new ArrayList<>();

        /** Block from the recognizer's text, one line per non-blank row. */
        public TextBlock(String text) {
            for (String row : text.split("\n")) {
                if (!row.trim().isEmpty()) lines.add(new Line(row.trim()));
            }
        }

        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Line line : lines) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line.getText());
            }
            return sb.toString();
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    /** One line of text. */
    public static class Line {

        private final String text;

        public Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
