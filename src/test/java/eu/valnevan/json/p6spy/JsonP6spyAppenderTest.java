/*
 * Tests JsonP6spyAppender in two ways: through a p6spy-wrapped in-memory H2 database, using the
 * logger p6spy itself holds, and through direct calls to logSQL, logText and logException. Each
 * test points the appender at the shared buffer and then parses the lines written there as JSON.
 */
package eu.valnevan.json.p6spy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.p6spy.engine.common.P6LogQuery;
import com.p6spy.engine.logging.Category;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.TimeZone;

import org.junit.Test;

public class JsonP6spyAppenderTest {

    /**
     * JUnit 4 builds a new instance for each test method, so every test starts with an empty
     * buffer.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private String[] lines() throws Exception {
        String text = buffer.toString("UTF-8");
        // Splitting an empty string gives one empty element, so that case returns zero lines; the
        // blank-text check relies on this when it expects 0.
        return text.isEmpty() ? new String[0] : text.split("\n");
    }

    @Test
    public void p6spyWritesOneLinePerStatement() throws Exception {
        String url = "jdbc:p6spy:h2:mem:appender";
        try (Connection connection = DriverManager.getConnection(url)) {
            // The cast fails with ClassCastException unless the logger p6spy uses is a
            // JsonP6spyAppender.
            JsonP6spyAppender appender = (JsonP6spyAppender) P6LogQuery.getLogger();
            try (Statement statement = connection.createStatement()) {
                // This runs before the stream is redirected, so its line does not reach the
                // buffer; the count of 2 below depends on that order.
                statement.execute("CREATE TABLE person (id INT, name VARCHAR(20))");
            }
            appender.setPrintStream(new PrintStream(buffer, true, "UTF-8"));
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO person VALUES (?, ?)")) {
                insert.setInt(1, 7);
                insert.setString(2, "Anna");
                insert.executeUpdate();
            }
            try (Statement select = connection.createStatement()) {
                select.executeQuery("SELECT name FROM person").close();
            }
        }
        String[] lines = lines();
        assertEquals(2, lines.length);
        JsonNode insert = new ObjectMapper().readTree(lines[0]);
        // The sql field has the parameters 7 and 'Anna' filled in, while prepared keeps the
        // placeholders.
        assertEquals("INSERT INTO person VALUES (7, 'Anna')", insert.get("sql").asText());
        assertEquals("INSERT INTO person VALUES (?, ?)", insert.get("prepared").asText());
        assertEquals("sql", insert.get("type").asText());
        assertEquals("p6spy", insert.get("component").asText());
        assertEquals("jdbc:p6spy:h2:mem:appender", insert.get("jdbcUrl").asText());
        assertEquals("SELECT name FROM person", new ObjectMapper().readTree(lines[1]).get("sql").asText());
    }

    @Test
    public void logSqlWritesTimeAndDurationsFromItsArguments() throws Exception {
        JsonP6spyAppender appender = new JsonP6spyAppender();
        appender.setPrintStream(new PrintStream(buffer, true, "UTF-8"));
        // The arguments are connection id 3, the time in epoch milliseconds as text, 5 ms elapsed,
        // the category, the prepared SQL, the filled SQL and the URL; 5 ms must appear as 0.005
        // and the millis as seconds with three decimals.
        appender.logSQL(3, "1766059200123", 5, Category.STATEMENT, "SELECT ?", "SELECT 1", "jdbc:h2:mem:x");
        String line = lines()[0];
        assertTrue(line, line.contains("\"time\":\"2025-12-18T12:00:00.123\""));
        assertTrue(line, line.contains("\"timestamp\":1766059200.123"));
        assertTrue(line, line.contains("\"requestTime\":0.005"));
        assertTrue(line, line.contains("\"connectionId\":3"));
    }

    @Test
    public void logTextSkipsBlankTextAndLogExceptionWritesError() throws Exception {
        JsonP6spyAppender appender = new JsonP6spyAppender();
        appender.setPrintStream(new PrintStream(buffer, true, "UTF-8"));
        // Whitespace-only text must write nothing, which the zero count checks.
        appender.logText("  ");
        assertEquals(0, lines().length);
        TimeZone defaultZone = TimeZone.getDefault();
        // The default zone is one ahead of UTC while logging, so a timestamp built from local time
        // read as UTC would be hours off and fail the 60-second window below; finally restores the
        // zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            appender.logText("hello");
            appender.logException(new IllegalStateException("broken"));
        } finally {
            TimeZone.setDefault(defaultZone);
        }
        long millis = System.currentTimeMillis();
        String[] lines = lines();
        assertEquals(2, lines.length);
        JsonNode text = new ObjectMapper().readTree(lines[0]);
        JsonNode error = new ObjectMapper().readTree(lines[1]);
        for (JsonNode line : new JsonNode[] {text, error}) {
            // movePointRight(3) turns seconds with three decimals back into millis, e.g.
            // 1766059200.123 gives 1766059200123.
            long timestamp = line.get("timestamp").decimalValue().movePointRight(3).longValue();
            assertTrue(line.toString(), Math.abs(millis - timestamp) < 60000);
        }
        assertEquals("INFO", text.get("severity").asText());
        assertEquals("hello", text.get("text").asText());
        assertEquals("ERROR", error.get("severity").asText());
        assertEquals("broken", error.get("exceptionMessage").asText());
        // The stack trace must be a non-empty array or object; a plain text node has size 0 and
        // would fail.
        assertTrue(error.get("exceptionStackTrace").size() > 0);
    }
}
