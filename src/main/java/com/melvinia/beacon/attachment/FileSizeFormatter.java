/*
 * Formats a byte count as a short size using 1024-based units and at most one decimal place.
 */
package com.melvinia.beacon.attachment;

import java.text.DecimalFormat;

public final class FileSizeFormatter {

    public static final FileSizeFormatter INSTANCE = new FileSizeFormatter();

    private static final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
    private static long base = 1024L;

    private FileSizeFormatter() {}

    public static String format(long bytes) {

        if (bytes <= 0L) {
            return "0";
        }

        // For 1536 bytes the log ratio is about 1.06, giving group 1, and 1536/1024 = 1.5 prints
        // as "1.5 kB"; units covers groups 0 to 4.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(base));

        DecimalFormat decimal = new DecimalFormat("#,##0.#");

        double number = bytes / Math.pow(base, digitGroups);

        return decimal.format(number) + " " + units[digitGroups];
    }
}
