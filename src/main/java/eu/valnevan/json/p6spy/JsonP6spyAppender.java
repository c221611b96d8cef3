/*
 * Writes p6spy events as single-line JSON objects to a replaceable PrintStream, which is
 * System.out by default. logSQL, logText and logException each start from createRootLogging, which
 * fills in time, timestamp, type and component. Each then adds its own fields and serialises the
 * map with a new Jackson ObjectMapper. A serialisation failure in logSQL or logText goes to
 * logException, which prints the stack trace to the same stream rather than calling itself.
 */
package eu.valnevan.json.p6spy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.p6spy.engine.logging.Category;
import com.p6spy.engine.spy.appender.P6Logger;

import eu.valnevan.json.ValnevanJsonUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;

public class JsonP6spyAppender implements P6Logger {

    private static final String TYPE = "sql";
    private static final String COMPONENT = "p6spy";

    /**
     * All three log methods read this through getPrintStream, which a subclass can override.
     */
    private PrintStream printStream = System.out;

    protected PrintStream getPrintStream() {
        return printStream;
    }

    public void setPrintStream(PrintStream printStream) {
        this.printStream = printStream;
    }

    @Override
    public void logException(Exception e) {
        Map<String, Object> root = createRootLogging(LocalDateTime.now(ZoneOffset.UTC));

        root.put("severity", "ERROR");
        root.put("exceptionMessage", e.getMessage());
        root.put("thread", Thread.currentThread().getName());
        root.put("exceptionStackTrace", e.getStackTrace());

        try {
            getPrintStream().println(new ObjectMapper().writeValueAsString(root));
        } catch (IOException exception) {
            exception.printStackTrace(getPrintStream());
        }
    }

    @Override
    public void logSQL(int connectionId, String now, long elapsed, Category category, String prepared, String sql,
                       String url) {
        // now is parsed as epoch milliseconds and read as UTC, so "0" gives 1970-01-01T00:00. A
        // non-numeric value throws NumberFormatException before anything is written.
        Map<String, Object> root = createRootLogging(
                Instant.ofEpochMilli(Long.parseLong(now)).atOffset(ZoneOffset.UTC).toLocalDateTime());

        root.put("sql", sql);
        root.put("requestTime", ValnevanJsonUtil.getTimestamp(elapsed));
        root.put("prepared", prepared);
        // The Category object itself is stored, so its JSON form is whatever Jackson makes of that
        // object.
        root.put("severity", category);
        root.put("connectionId", connectionId);
        root.put("jdbcUrl", url);
        root.put("thread", Thread.currentThread().getName());

        try {
            getPrintStream().println(new ObjectMapper().writeValueAsString(root));
        } catch (IOException e) {
            logException(e);
        }
    }

    @Override
    public void logText(String text) {
        // Blank or whitespace-only text writes nothing, and a null text throws
        // NullPointerException.
        if (!text.trim().isEmpty()) {
            Map<String, Object> root = createRootLogging(LocalDateTime.now(ZoneOffset.UTC));

            root.put("severity", "INFO");
            root.put("text", text);
            root.put("thread", Thread.currentThread().getName());
            try {
                getPrintStream().println(new ObjectMapper().writeValueAsString(root));
            } catch (IOException exception) {
                logException(exception);
            }
        }
    }

    @Override
    public boolean isCategoryEnabled(Category category) {
        // Every category is accepted, so this logger filters nothing.
        return true;
    }

    private Map<String, Object> createRootLogging(LocalDateTime now) {
        Map<String, Object> root = new HashMap<>();
        root.put("time", ValnevanJsonUtil.formatLocalDateTime(now));
        // The local time goes back to epoch milliseconds as UTC, the offset every caller used to
        // build it, so time and timestamp stand for the same instant.
        root.put("timestamp", ValnevanJsonUtil.getTimestamp(now.toInstant(ZoneOffset.UTC).toEpochMilli()));
        root.put("type", TYPE);
        root.put("component", COMPONENT);
        return root;

    }
}
