package eu.valnevan.json.valve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Valve;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Both access-log valves inside a real Tomcat on 127.0.0.1.
 */
public class JsonAccessLogValveTest {

    private static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");
    private final TimeZone defaultZone = TimeZone.getDefault();

    // A server zone other than UTC, so a local time taken as UTC gives a wrong timestamp.
    @Before
    public void useZoneAheadOfUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void valveWritesOneLinePerRequest() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        JsonAccessLogValve valve = new JsonAccessLogValve();
        // This valve takes its stream through a setter; the other one takes it through its
        // constructor.
        valve.setPrintStream(new PrintStream(buffer, true, "UTF-8"));
        serveAndCheck(valve, buffer);
    }

    @Test
    public void loggingValveWritesOneLinePerRequest() throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        serveAndCheck(new eu.valnevan.logging.json.valve.JsonAccessLogValve(new PrintStream(buffer, true, "UTF-8")),
                buffer);
    }

    private static void serveAndCheck(Valve valve, ByteArrayOutputStream buffer) throws Exception {
        Tomcat tomcat = new Tomcat();
        // A fresh temporary base directory keeps the files of each run apart.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the system pick a free port; getLocalPort reads the bound port after start.
        tomcat.getConnector().setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // This is the root context with no document base; the servlet's empty service method
        // leaves the default status of 200.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "ok", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
            }
        });
        context.addServletMappingDecoded("/ok", "ok");
        // On the host pipeline the valve sees every request, including /missing, which matches no
        // servlet and gets a 404.
        tomcat.getHost().getPipeline().addValve(valve);
        tomcat.start();
        try {
            // The three paths are a query string, an empty query after '?' and an unmapped path;
            // the URI set at the end expects the query string kept and the bare '?' dropped.
            for (String path : new String[] {"/ok?x=1&y=2", "/ok?", "/missing"}) {
                // getResponseCode sends the request and waits for the status, so the requests run
                // one after another.
                URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
                ((HttpURLConnection) url.openConnection()).getResponseCode();
            }
        } finally {
            // Stopping waits for the requests in progress, so every line has been written after it.
            tomcat.stop();
            tomcat.destroy();
        }

        // Numbers are read as BigDecimal with trailing zeros kept so the scale checks see what was
        // written; a double would turn 1.500 into 1.5.
        ObjectMapper mapper = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);
        String[] lines = buffer.toString("UTF-8").split("\n");
        assertEquals(3, lines.length);
        Set<String> uris = new HashSet<>();
        for (String text : lines) {
            JsonNode line = mapper.readTree(text);
            String uri = line.get("requestUri").asText();
            uris.add(uri);
            // Each line must have exactly eight keys; an added or missing field fails here.
            assertEquals(8, line.size());
            assertEquals(uri.equals("/missing") ? 404 : 200, line.get("responseStatus").asInt());
            assertEquals("access", line.get("type").asText());
            assertEquals("GET", line.get("requestMethod").asText());
            assertEquals("127.0.0.1", line.get("remoteAddr").asText());
            String time = line.get("time").asText();
            assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
            // The local time is read in the server zone and converted to epoch millis, which must
            // equal the timestamp; a time taken as UTC would differ by 5.5 hours here.
            assertEquals(LocalDateTime.parse(time).atZone(ZONE).toInstant().toEpochMilli(),
                    line.get("timestamp").decimalValue().movePointRight(3).longValueExact());
            // The duration must have three decimals even when trailing digits are zero, e.g.
            // 0.010.
            assertEquals(3, line.get("requestTime").decimalValue().scale());
        }
        // A set is compared, so line order does not matter, only that each URI appears once in the
        // expected form.
        assertEquals(new HashSet<>(Arrays.asList("/ok?x=1&y=2", "/ok", "/missing")), uris);
    }
}
