/*
 * An immutable value holding one access-log record: formatted time, timestamp, status, entry type,
 * request duration, method, client address and URI, each set once in the constructor.
 */
package eu.valnevan.logging.json;

import eu.valnevan.json.intern.JsonMessage;

import java.math.BigDecimal;

/**
 * One access-log entry; Jackson writes its public fields under their names.
 */
public class AccessLogMessage implements JsonMessage {

    public final String time;
    public final BigDecimal timestamp;
    public final int responseStatus;
    public final String type;
    public final BigDecimal requestTime;
    public final String requestMethod;
    public final String remoteAddr;
    public final String requestUri;

    /**
     * Each argument is stored as given, with no null checks; the two BigDecimal values keep the
     * scale the caller chose, and that scale shows in the written number.
     */
    public AccessLogMessage(String time, BigDecimal timestamp, int responseStatus, String type,
                            BigDecimal requestTime, String requestMethod, String remoteAddr, String requestUri) {
        this.time = time;
        this.timestamp = timestamp;
        this.responseStatus = responseStatus;
        this.type = type;
        this.requestTime = requestTime;
        this.requestMethod = requestMethod;
        this.remoteAddr = remoteAddr;
        this.requestUri = requestUri;
    }
}
