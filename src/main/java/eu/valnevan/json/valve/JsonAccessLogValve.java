/*
 * Writes one JSON line per logged request to a replaceable PrintStream, System.out by default,
 * from the AccessLog callback log. invoke only hands the request to the next valve. log records
 * time, timestamp, status, method, remote host, duration and the URI with its query, serialised by
 * a new Jackson ObjectMapper.
 */
package eu.valnevan.json.valve;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.valnevan.json.ValnevanJsonUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;

import org.apache.catalina.AccessLog;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class JsonAccessLogValve extends ValveBase implements AccessLog {

    private boolean requestAttributesEnabled = false;
    private PrintStream printStream = System.out;

    @Override
    public void log(Request request, Response response, long duration) {
        Map<String, Object> root = new HashMap<>();
        LocalDateTime localDateTime = LocalDateTime.now();
        String query = request.getQueryString();

        root.put("time", ValnevanJsonUtil.formatLocalDateTime(localDateTime));
        root.put("timestamp",
                ValnevanJsonUtil.getTimestamp(localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        root.put("responseStatus", response.getStatus());
        root.put("type", "access");
        root.put("requestTime", ValnevanJsonUtil.getTimestamp(duration));
        root.put("requestMethod", request.getMethod());
        // The value is getRemoteHost's result, stored under the remoteAddr key.
        root.put("remoteAddr", request.getRemoteHost());
        root.put("requestUri",
                request.getRequestURI() + ((Objects.isNull(query) || query.isEmpty()) ? "" : ("?" + query)));
        try {
            getPrintStream().println(new ObjectMapper().writeValueAsString(root));
        } catch (IOException e) {
            // A serialisation failure prints its stack trace to the same output stream.
            e.printStackTrace(getPrintStream());
        }

    }

    public void setRequestAttributesEnabled(boolean requestAttributesEnabled) {
        this.requestAttributesEnabled = requestAttributesEnabled;
    }

    public boolean getRequestAttributesEnabled() {
        return requestAttributesEnabled;
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Without this call, later valves and the servlet would not run for the request.
        getNext().invoke(request, response);
    }

    public PrintStream getPrintStream() {
        return printStream;
    }

    public void setPrintStream(PrintStream printStream) {
        this.printStream = printStream;
    }
}
