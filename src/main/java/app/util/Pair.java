/*
 * Immutable holder for two values with value equality. Two pairs are equal when both sides match
 * by Objects.equals, nulls included, and the hash XORs the two side hashes, counting null as 0.
 */
package app.util;

import java.util.Objects;

public final class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(final F first, final S second){
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. Only the values are
        // compared, never the type arguments.
        if(!(o instanceof Pair)){
            return false;
        }

        Pair<?, ?> pair = (Pair<?, ?>) o;
        return (Objects.equals(pair.first, first) && Objects.equals(pair.second, second));
    }

    @Override
    public final int hashCode() {
        // XOR makes Pair(a, b) and Pair(b, a) hash alike, and Pair(x, x) always hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public final String toString(){
        return "Pair{" + first + " " + second + "}";
    }
}
