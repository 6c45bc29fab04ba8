/*
 * Provides two blocking network reads that each return the first line of an HTTP response, and two
 * connectivity checks. The checks use NetworkCapabilities on Android 10 and later and the older
 * NetworkInfo API below that. Addresses pass through Hosts.url before use. Android rejects network
 * access on the main thread, so callers of the two fetch methods must run them on a background
 * thread.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import app.net.Hosts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public final class NetworkUtils {

    /**
     * Reads the first line of the given notification file.
     * @return response text
     * @throws IOException
     */
    public static String fetchNotificationText(String url2) throws IOException {

        BufferedReader in = null;

        try {
            String url = Hosts.url("https://appmaker.example/xbxplay/notification/")
                            .concat(url2);
            URLConnection con = new URL(url).openConnection();
            in = new BufferedReader(new InputStreamReader( con.getInputStream() ));
            String response = in.readLine();
            // Nulling the reader after closing it keeps the finally block from closing it again.
            // If an exception is thrown earlier, finally still closes it.
            in.close(); // Explicit close()
            in = null;

            return response;
        }
        finally {
            if (in != null){
                in.close();
            }
        }
    }

    /**
     * Asks a public IP-echo service for the caller's address and returns the first response line.
     */
    public static String getPublicIp() throws IOException {

        BufferedReader in = null;

        try {
            URLConnection con = new URL(Hosts.url("https://api.ipify.org")).openConnection();
            // A server that does not connect or answer within 5 seconds causes
            // SocketTimeoutException, which is an IOException.
            con.setConnectTimeout(5_000);
            con.setReadTimeout(5_000);
            in = new BufferedReader(new InputStreamReader( con.getInputStream() ));
            String response = in.readLine();
            in.close();
            in = null;

            return response;
        }
        finally {
            if (in != null){
                in.close();
            }
        }
    }

    /**
     * @param context The Context
     * @return True if there is any connectivity
     */
    public static boolean isNetworkConnected(Context context){

        boolean connected = false;

        if(context != null){
            try {
                ConnectivityManager cmManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // On Android 10 and later, only cellular, Wi-Fi and ethernet transports count as
                // connected, so a network reporting none of these returns false. Older versions
                // rely on isConnected.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                    if(cmManager != null){
                        NetworkCapabilities capabilities = cmManager.getNetworkCapabilities(cmManager.getActiveNetwork());
                        connected = capabilities != null &&
                                        (
                                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                                ||
                                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                                ||
                                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                        );
                    }
                }
                else {

                    NetworkInfo ni = cmManager != null ? cmManager
                                                            .getActiveNetworkInfo()
                                                        : null;
                    connected = ni != null && ni.isConnected();
                }

            } catch (Exception e) { /*NOP*/ }
        }

        return connected;
    }

    /**
     * The context must be non-null; unlike isNetworkConnected, nothing here checks it or catches
     * exceptions.
     */
    public static boolean isOnWifiOrEthernet(Context context){

        ConnectivityManager cmManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean status = false;

        if(cmManager != null){

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                NetworkCapabilities capabilities = cmManager.getNetworkCapabilities(cmManager.getActiveNetwork());
                if(capabilities != null){

                    // A cellular-only network gives false here, while isNetworkConnected gives
                    // true for it.
                    status = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

                }

            }
            else {

                // Deprecated after Android 10 (Q)
                NetworkInfo netInfo = cmManager.getActiveNetworkInfo();

                if (netInfo != null) {
                    // On versions below Android 10, the legacy type constants decide the result;
                    // any other type gives false.
                    status = ConnectivityManager.TYPE_WIFI == netInfo.getType() ||
                            ConnectivityManager.TYPE_ETHERNET == netInfo.getType();
                }

            }

        }

        return status;
    }

}
