/*
 * Static helpers for JSON output: one formats a LocalDateTime as text with milliseconds and no
 * zone or offset, the other turns epoch milliseconds into seconds.
 */
package eu.valnevan.json;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ValnevanJsonUtil {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private ValnevanJsonUtil() {
    }

    public static String formatLocalDateTime(LocalDateTime localDateTime) {
        return FORMATTER.format(localDateTime);
    }

    /**
     * Milliseconds as seconds with three decimals, e.g. 1500 gives 1.500.
     */
    public static BigDecimal getTimestamp(long millis) {
        // The long becomes the unscaled value with scale 3, so the decimal point moves three
        // places left with no rounding.
        return BigDecimal.valueOf(millis, 3);
    }
}
