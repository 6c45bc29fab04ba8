package app.net;

/**
 * Reads each outside host that the code names through one setting: the system property
 * {@code xbxplay.host.<host>}, which defaults to the host itself. Runs and tests point it at this machine.
 */
public final class Hosts {

    private Hosts() {
    }

    /** The host (or host:port) that stands for {@code name}. */
    public static String host(String name) {
        return System.getProperty("xbxplay.host." + name, name);
    }

    /** The url with its scheme and authority replaced by the setting's value (e.g. http://127.0.0.1:8080), when one is set. */
    public static String url(String url) {
        int start = url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String authority = url.substring(start, end);
        int colon = authority.indexOf(':');
        String value = System.getProperty("xbxplay.host." + (colon < 0 ? authority : authority.substring(0, colon)));
        return value == null ? url : value + url.substring(end);
    }
}
