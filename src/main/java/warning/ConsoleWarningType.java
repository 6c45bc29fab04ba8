/*
 * Names which console line a warning concerns: none, one of the two, or both together.
 */
package warning;

public enum ConsoleWarningType {
    NONE,
    XBOX_SERIES,
    XBOX_ONE,
    XBOX_SERIES_XBOX_ONE
}
