/*
 * Sleeps the calling thread ms milliseconds; an interruption ends the sleep early and is
 * swallowed.
 */
package app.util2;

public final class ThreadUtils2 {

    /**
     * @param ms milliseconds
     */
    public static void sleep(int ms){
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e){ /*NOP*/ }
    }

}
