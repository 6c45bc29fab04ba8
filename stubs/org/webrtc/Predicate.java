// Stand-in for org.webrtc.Predicate of the native WebRTC library (the engine cannot load on a JVM).
package org.webrtc;

public interface Predicate<T> {
    boolean test(T arg);
}
