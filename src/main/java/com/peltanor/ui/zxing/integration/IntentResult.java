package com.peltanor.ui.zxing.integration;

/**
 * The result of a barcode scan, as returned by {@link IntentIntegrator#parseActivityResult}.
 */
public final class IntentResult {

    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    /**
     * @return the scanned barcode's text, or null if nothing was scanned
     */
    public String getContents() {
        return contents;
    }

    @Override
    public String toString() {
        return "Format: " + formatName + "\nContents: " + contents;
    }
}
