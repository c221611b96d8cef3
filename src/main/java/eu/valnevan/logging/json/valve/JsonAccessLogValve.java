/*
 * Writes one JSON access record per request for a Tomcat valve pipeline, while passing each
 * request on unchanged. log builds an AccessLogMessage from the request, response and duration,
 * serializes it with Jackson and prints it as a single line on the configured PrintStream.
 */
package eu.valnevan.logging.json.valve;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.valnevan.json.ValnevanJsonUtil;
import eu.valnevan.logging.json.AccessLogMessage;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;

import javax.servlet.ServletException;

import org.apache.catalina.AccessLog;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class JsonAccessLogValve extends ValveBase implements AccessLog {
    private final ObjectMapper objectMapper;
    private boolean requestAttributesEnabled = false;
    private final PrintStream printStream;

    /**
     * Defaults the output to standard output.
     */
    public JsonAccessLogValve() {
        this(System.out);
    }

    public JsonAccessLogValve(PrintStream printStream) {
        this.printStream = printStream;
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public void log(Request request, Response response, long duration) {
        // A single clock reading feeds both the formatted time and the epoch milliseconds (taken
        // in the system default zone), so the two fields always agree.
        LocalDateTime localDateTime = LocalDateTime.now();
        String query = request.getQueryString();
        // The query is appended with "?" only when it is non-null and non-empty; for example "/a"
        // with "x=1" gives "/a?x=1", while "/a" with "" stays "/a".
        AccessLogMessage msg = new AccessLogMessage(
                ValnevanJsonUtil.formatLocalDateTime(localDateTime),
                ValnevanJsonUtil.getTimestamp(localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()),
                response.getStatus(),
                "access",
                ValnevanJsonUtil.getTimestamp(duration),
                request.getMethod(),
                request.getRemoteHost(),
                request.getRequestURI() + (Objects.nonNull(query) && !query.isEmpty() ? ("?" + query) : "")
                );

        try {
            // println makes each record exactly one line of JSON.
            getPrintStream().println(objectMapper.writeValueAsString(msg));
        } catch (IOException e) {
            // A serialization failure is printed to the same stream and not rethrown, so logging
            // does not fail the request.
            e.printStackTrace(getPrintStream());
        }
    }

    public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
        this.requestAttributesEnabled = requestAttributesEnabled;
    }

    public boolean getRequestAttributesEnabled() {
        return this.requestAttributesEnabled;
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Passes the request straight to the next valve; records are written only through log.
        getNext().invoke(request, response);
    }


    public PrintStream getPrintStream() {
        return printStream;
    }

}
