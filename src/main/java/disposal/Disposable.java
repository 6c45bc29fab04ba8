/*
 * Contract for anything that releases its resources through one dispose call.
 */
package disposal;

public interface Disposable {
    void dispose();
}
