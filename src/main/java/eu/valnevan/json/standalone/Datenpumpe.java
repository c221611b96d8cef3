/*
 * Accepts a record to submit, typed as a map, a JsonMessage or any object.
 */
package eu.valnevan.json.standalone;

import eu.valnevan.json.intern.JsonMessage;

import java.util.Map;

public interface Datenpumpe {

    void submit(Map<String, Object> tomcatAccessLog);

    void submit(JsonMessage tomcatAccessLog);

    void submit(Object tomcatAccessLog);
}
