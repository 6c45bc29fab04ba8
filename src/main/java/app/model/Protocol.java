/*
 * The transport protocols a port mapping request can name: TCP or UDP.
 */
package app.model;

public enum Protocol {
    TCP,
    UDP
}
