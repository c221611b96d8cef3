/*
 * An empty marker type with no members; AccessLogMessage implements it.
 */
package eu.valnevan.json.intern;

public interface JsonMessage {
}
