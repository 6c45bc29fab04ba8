/*
 * Packs one of several background jobs into a single Runnable. The int type picks the job that
 * run() performs, and the caller, data, data1 and data2 slots carry its arguments, which each job
 * casts back to concrete types. Types 0 and 1 check port mappings on one transport or on a list of
 * transports while holding the controller's lock. They report either the results or the exception
 * to every weakly held callback that is still alive. Type 2 posts an XSTS token to the xhome login
 * endpoint, and type 3 chains the OAuth, Sisu and XSTS steps; each ends in either an error or a
 * success ResultCallback. Type 4 and any type above 5 or below 0 route a console list on the phone
 * or TV activity, and type 5 removes a view and then runs a follow-up.
 */
package app.tasks;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.ApiResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxXHomeLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.OAuthManager;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxOAuthTokenResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxSisuTokenResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxXstsTokenResult;
import com.bellarex.xbxplay.DialogChoiceListener;
import com.bellarex.xbxplay.HomeActivity;
import com.bellarex.xbxplay.HomeDialogClickListener;
import com.bellarex.xbxplay.WebRtcGamepadActivity;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import app.tasks.PortForwardingController.PortForwardingCallback;
import app.tasks.PortForwardingController.PortForwardingState;
import app.util.ResultCallback;
import app.net.Hosts;
import app.network.ResponseException;
import app.xbox.tasks.XboxHomeClient;

import app.logging.Logger;
import app.net.PortMappingRequest;
import app.soap.response.PortMappingResponse;
import app.result.ExternalIpResult;
import app.result.MappingResult;
import app.result.PortForwardingResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run(). The port-forwarding constructor fixes it at 1, and any value
     * outside 0 to 5 falls through to the TV console picker.
     */
    public final int type;
    /**
     * The caller and data slots have no fixed meaning; each job casts them to what it expects. A
     * slot filled with the wrong type fails with ClassCastException as soon as that job starts.
     */
    public final Object caller;
    public final Object data;
    public final Object data1;
    public final Object data2;

    /**
     * Builds a type 1 job that checks every request on each transport for one client address. The
     * transports go in data, the requests in data1 and the client address in data2.
     */
    public BackgroundTask(final PortForwardingController caller, final ArrayList<Transport> transports, final ArrayList<PortMappingRequest> requests, final InetAddress clientIp){
        this.type = 1;
        this.caller = caller;
        this.data = transports;
        this.data1 = requests;
        this.data2 = clientIp;
    }

    /**
     * General form used by every other job. The parameter order puts data1 before data, so callers
     * must fill the slot each job reads. For example, runDiscovery reads the transport from data1
     * and the request list from data.
     */
    public BackgroundTask(final Object caller, final Object data1, final Object data, final Object data2, final int type){
        this.type = type;
        this.caller = caller;
        this.data1 = data1;
        this.data = data;
        this.data2 = data2;
    }

    @Override
    public final void run() {
        // No job switches threads itself, so the UI jobs (4, 5 and the default) touch views on
        // whichever thread calls run().
        switch(type){
            case 0:
                runDiscovery();
                break;
            case 1:
                run1();
                break;
            case 2:
                run2();
                break;
            case 3:
                run3();
                break;
            case 4:
                showHomeConsoles();
                break;
            case 5:
                runGamepadViewUpdate();
                break;
            default:
                showTvHomeConsoles();
                break;
        }
    }

    /**
     * Routes a console list for the TV activity. An empty list shows the error dialog, exactly one
     * result launches remote play at once with the two strings, and two or more show a
     * single-choice picker unless the activity is finishing.
     */
    private void showTvHomeConsoles(){
        final TvHomeActivity                activity          = (TvHomeActivity) caller;
        final XBoxServerHomeResult          serverHomeResult  = (XBoxServerHomeResult) data1;
        final String                        firstValue        = (String) data;
        final String                        secondValue       = (String) data2;

        List<XBoxServerHomeResult.Result> results = serverHomeResult.getResults();

        if (results.isEmpty()) {
            Logger.info("[HomeActivity]: No XBox consoles found!");
            activity.showErrorDialog();
        }
        else if (results.isEmpty()) {
            Logger.info("[HomeActivity]: No XBox consoles found!");
            activity.showErrorDialog();
        }
        else if (results.size() == 1) {
            activity.launchRemotePlay(firstValue, secondValue, results.get(0));
        }
        else if (!activity.isFinishing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(2131886383));

                // ArrayAdapter displays each Result by its toString() in the platform
                // single-choice row layout.
                ArrayAdapter<XBoxServerHomeResult.Result> adapter =
                        new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);

                for (XBoxServerHomeResult.Result result : results) {
                    adapter.add(result);
                }

                // The dialog cannot be cancelled, so it closes only through the negative button or
                // a console choice. The choice listener gets the adapter and both strings, plus
                // the int 2 where the phone picker passes 0.
                builder.setNegativeButton(activity.getResources().getString(2131886158), new app.tv.listeners.HomeDialogClickListener(activity, 8))
                        .setCancelable(false);
                builder.setAdapter(adapter, new DialogChoiceListener(activity, adapter, firstValue, secondValue, 2));
                builder.create().show();
            }
            catch (Exception e) {
                activity.hideStatusViews();
                activity.setRequestedOrientation(-1);
            }
        }
    }

    /**
     * Removes the view from its parent through the activity, then runs the follow-up on the same
     * thread. If the removal throws, the follow-up never runs.
     */
    private void runGamepadViewUpdate(){
        final WebRtcGamepadActivity activity = (WebRtcGamepadActivity) caller;
        final View                  view     = (View) data1;
        final ViewParent            parent   = (ViewParent) data;
        final Runnable              onDone   = (Runnable) data2;

        activity.removeComponentView(parent, view);
        onDone.run();
    }

    /**
     * Same three-way routing as the TV picker, but for the phone activity. No results shows the
     * no-console dialog, one result starts the stream activity directly, and more than one opens
     * the picker.
     */
    private void showHomeConsoles(){
        final HomeActivity                  activity          = (HomeActivity) caller;
        final XBoxServerHomeResult          serverHomeResult  = (XBoxServerHomeResult) data1;
        final String                        firstValue        = (String) data;
        final String                        secondValue       = (String) data2;

        List<XBoxServerHomeResult.Result> results = serverHomeResult.getResults();

        if (results.isEmpty()) {
            Logger.info("[HomeActivity]: No XBox consoles found!");
            activity.showNoConsoleDialog();
        }
        else if (results.isEmpty()) {
            Logger.info("[HomeActivity]: No XBox consoles found!");
            activity.showNoConsoleDialog();
        }
        else if (results.size() == 1) {
            activity.startStreamActivity(firstValue, secondValue, results.get(0));
        }
        else if (!activity.isFinishing()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(2131886383));

                ArrayAdapter<XBoxServerHomeResult.Result> adapter =
                        new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);

                for (XBoxServerHomeResult.Result result : results) {
                    adapter.add(result);
                }

                builder.setNegativeButton(activity.getResources().getString(2131886158), new HomeDialogClickListener(activity, 8))
                        .setCancelable(false);
                // Passes the int 0 to the choice listener where the TV picker passes 2.
                builder.setAdapter(adapter, new DialogChoiceListener(activity, adapter, firstValue, secondValue, 0));
                builder.create().show();
            }
            catch (Exception e) {
                activity.hideStreamViews();
                activity.setRequestedOrientation(-1);
            }
        }
    }

    /**
     * Refreshes a sign-in in four dependent steps: device login, refresh-token exchange, Sisu
     * authorization and XSTS authorization. Each step needs values from an earlier one, so the
     * order cannot change. The first failure goes to cbError and ends the chain, and only a full
     * pass calls cbSuccess with the OAuth, Sisu and XSTS results combined.
     */
    private void run3(){
        final OAuthManager    oAuthManager = (OAuthManager) caller;
        final ResultCallback cbError      = (ResultCallback) data1;
        final String         refreshToken = (String) data;
        final ResultCallback cbSuccess    = (ResultCallback) data2;

        // The login result is kept for its device token and session id, which the Sisu step needs
        // after the token exchange.
        OAuthResult xBoxLiveResult = oAuthManager.loginXboxLive();

        if (!xBoxLiveResult.wasSuccessful()) {
            cbError.onResult(xBoxLiveResult.error);
            return;
        }
        XBoxLoginResult xBoxLoginResult = (XBoxLoginResult) xBoxLiveResult.result;

        // Form body for an OAuth2 refresh_token grant, which trades the stored refresh token for a
        // new access token.
        FormBody.Builder form = new FormBody.Builder();
        form.add("client_id",               "YOUR_CLIENT_ID");
        form.add("refresh_token",           refreshToken);
        form.add("grant_type",              "refresh_token");
        form.add("scope",                   "service::user.auth.xboxlive.com::MBI_SSL");
        OAuthResult xBoxOAuthResult = oAuthManager.requestOAuthToken(form.build());

        if (!xBoxOAuthResult.wasSuccessful()) {
            cbError.onResult(xBoxOAuthResult.error);
            return;
        }
        XBoxOAuthTokenResult xBoxOAuthTokenResult = (XBoxOAuthTokenResult) xBoxOAuthResult.result;

        String accessToken  = xBoxOAuthTokenResult.getAccessToken();
        String deviceToken  = xBoxLoginResult.getDeviceToken();
        String xSessionId   = xBoxLoginResult.getXSessionId();

        // Sisu takes the fresh access token together with the device token and session id from the
        // first step.
        OAuthResult xBoxSisuResult = oAuthManager.authorizeSisu(accessToken, deviceToken, xSessionId);

        if (!xBoxSisuResult.wasSuccessful()) {
            cbError.onResult(xBoxSisuResult.error);
            return;
        }
        XBoxSisuTokenResult xBoxSisuTokenResult =
                (XBoxSisuTokenResult) xBoxSisuResult.result;

        // A Sisu call can report success yet carry an empty user token. That case is sent to
        // cbError as a ResponseException instead of going on to XSTS.
        if (xBoxSisuTokenResult.getUserToken().getToken().isEmpty()) {
            cbError.onResult(
                    new OAuthError(new ResponseException("Sisu authorization result did not contain all tokens"), "Sisu tokens were missing"));
            return;
        }

        // XSTS is authorized with the Sisu user token alone.
        OAuthResult xstsResult = oAuthManager.authorizeXsts(xBoxSisuTokenResult.getUserToken().getToken());

        if (!xstsResult.wasSuccessful()) {
            cbError.onResult(xstsResult.error);
            return;
        }
        XBoxXstsTokenResult xBoxXstsTokenResult =
                (XBoxXstsTokenResult) xstsResult.getResult();

        cbSuccess.onResult(new XBoxLiveResult(xBoxOAuthTokenResult, xBoxSisuTokenResult, xBoxXstsTokenResult));
    }

    /**
     * Exchanges an XSTS token for an xhome login result by POSTing JSON, then reports to cbError
     * or cbSuccess once the response is closed. Non-2xx codes, I/O failures, bad arguments and
     * JSON errors all become an ApiError. The callbacks run outside the try, so an exception
     * thrown inside a callback is not reported as a login error.
     */
    private void run2() {
        final XboxHomeClient    xboxHomeClient = (XboxHomeClient) caller;
        final XBoxXstsTokenResult xBoxXstsTokenResult = (XBoxXstsTokenResult) data1;
        final ResultCallback       cbError           = (ResultCallback) data;
        final ResultCallback       cbSuccess         = (ResultCallback) data2;

        Response response = null;
        ApiResult<XBoxXHomeLoginResult> apiResult = null;

        try {
            String json = XboxHomeClient.buildXhomeTokenJson(xBoxXstsTokenResult);

            // MS-CV gets a new value from xboxHomeClient.store on each request.
            Request request = new Request.Builder()
                    .url(Hosts.url("https://xhome.gssv-play-prod.xboxlive.com/v2/login/user"))
                    .addHeader("MS-CV",                    xboxHomeClient.store.nextValue())
                    .addHeader("x-gssv-client",            "XboxComBrowser")
                    .addHeader("Host", "xhome.gssv-play-prod.xboxlive.com")
                    .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")))
                    .build();

            // A new OkHttpClient is built for each call, and execute() blocks this thread until
            // the response arrives.
            response = new OkHttpClient(new OkHttpClient.Builder())
                    .newCall(request)
                    .execute();

            if (response.isSuccessful()) {
                // A missing body is parsed as an empty string. Gson returns null for empty input,
                // so a successful call can carry a null result.
                String body = "";

                if (response.body() != null) {
                    body = response.body().string();
                }

                XBoxXHomeLoginResult result = (XBoxXHomeLoginResult) new GsonBuilder().create().fromJson(body, XBoxXHomeLoginResult.class);
                apiResult = new ApiResult<XBoxXHomeLoginResult>(result);
            }
            else {
                // Any non-2xx status becomes an ApiError that carries the code. For example, a 401
                // reads "response code: 401".
                ApiError apiError =
                        new ApiError(
                                new ResponseException("Response code was not successful, response code: " + response.code()),
                                "XBox login XHome request failed");
                apiResult = new ApiResult<XBoxXHomeLoginResult>(apiError);
            }
        }
        catch (IOException | IllegalArgumentException | JSONException | JsonParseException e) {
            ApiError apiError = new ApiError(e, "XBox login XHome request failed");
            apiResult = new ApiResult<XBoxXHomeLoginResult>(apiError);
        }
        finally {
            // The response is closed in finally, so it is released on the success, error-code and
            // exception paths alike.
            if (response != null) {
                response.close();
            }
        }

        // An exception outside the catch list, such as a runtime failure while building the JSON,
        // leaves run2 after the finally block, and neither callback runs.
        if (!apiResult.wasSuccessful()) {
            cbError.onResult(apiResult.error);
        }
        else {
            cbSuccess.onResult(apiResult.result);
        }
    }

    /**
     * Checks every request on every transport for one client and reports all the results together.
     * controller.lock is held for the whole scan, so two scans on the same controller cannot
     * overlap. Results are positional: mappingResults and externalIpResults each get exactly one
     * entry per transport, in transport order, including reused entries.
     */
    private void run1(){
        final PortForwardingController controller = (PortForwardingController) caller;
        final ArrayList<Transport> transports = (ArrayList<Transport>) data;
        final ArrayList<PortMappingRequest> requests = (ArrayList<PortMappingRequest>) data1;
        final InetAddress clientAddress = (InetAddress) data2;

        synchronized (controller.lock) {
            try {

                ArrayList<ExternalIpResult> externalIpResults = new ArrayList<>();
                ArrayList<List<MappingResult>> mappingResults = new ArrayList<>();
                HashMap<InetSocketAddress, List<MappingResult>> socketMappingHashMap = new HashMap<>();

                for (Transport transport : transports) {
                    // The external address lookup runs for every transport, even one whose
                    // mappings are reused below.
                    externalIpResults.add(transport.createScanner());
                    // Cancellation point. Anything checkInterrupted throws lands in the catch and
                    // is reported through onError, not through onAllMappingsFinished.
                    PortForwardingController.checkInterrupted();
                    ArrayList<MappingResult> resultList = new ArrayList<>();

                    InetSocketAddress address = transport.address;

                    // A transport at an address whose earlier list was fully successful reuses
                    // that same list object and sends no queries. For example, two transports at
                    // one address with three good results give two entries that point to one list.
                    if(socketMappingHashMap.containsKey(address)){
                        mappingResults.add(socketMappingHashMap.get(address));
                        continue;
                    }

                    for (PortMappingRequest request : requests) {
                        // If the query succeeds and the existing mapping already names this
                        // client, the request counts as done without changes. Otherwise the
                        // request goes through createResult, whether the query failed, returned no
                        // value or named another host. checkReachable runs only when the query
                        // succeeded but the mapping is not this client's, and its return value is
                        // discarded.
                        PortForwardingResult result = transport.queryState(request.protocol, request.port);

                        if(result.isSuccess()){
                            // internalClient is compared as text with getHostAddress(), so both
                            // must use the same textual address form.
                            if(result.value != null && ((PortMappingResponse) result.value).internalClient.equals(clientAddress.getHostAddress())){
                                MappingResult mappingResult = new MappingResult(request);
                                resultList.add(mappingResult);
                                PortForwardingController.checkInterrupted();
                                continue;
                            }

                            transport.checkReachable(request);
                        }

                        MappingResult mappingResult = transport.createResult(request, clientAddress);
                        resultList.add(mappingResult);
                        PortForwardingController.checkInterrupted();
                    }

                    // Any unsuccessful result, not only a collision, sets this flag and keeps the
                    // list out of the cache.
                    boolean hasCollision = false;

                    for(MappingResult result : resultList){
                        if(!result.isSuccessful()){
                            hasCollision = true;
                            break;
                        }
                    }

                    // only fully successful mappings are reused for transports with the same address
                    if(!hasCollision){
                        socketMappingHashMap.put(address, resultList);
                    }

                    mappingResults.add(resultList);
                }

                // The state is set to IDLE before any callback runs, so callbacks already see the
                // controller as idle.
                controller.state = PortForwardingState.IDLE;

                ArrayList<WeakReference<PortForwardingCallback>> deadRefs = new ArrayList<>();

                // iterate over a copy of the registered callbacks
                ArrayList<WeakReference<PortForwardingCallback>> callbacks = new ArrayList<>(controller.callbacks);

                // Callbacks are held weakly. Cleared references are collected during the loop and
                // removed from the live list only after it, while the copy keeps a callback that
                // registers or unregisters during notification from disturbing this iteration.
                for (WeakReference<PortForwardingCallback> ref : callbacks) {
                    PortForwardingCallback cb = ref.get();
                    if (cb == null) {
                        deadRefs.add(ref);
                        continue;
                    }
                    cb.onAllMappingsFinished(mappingResults, externalIpResults);
                }

                controller.callbacks.removeAll(deadRefs);
            }
            catch (Exception e) {

                ArrayList<WeakReference<PortForwardingCallback>> deadRefs = new ArrayList<>();

                // iterate over a copy of the registered callbacks
                ArrayList<WeakReference<PortForwardingCallback>> callbacks = new ArrayList<>(controller.callbacks);

                for (WeakReference<PortForwardingCallback> ref : callbacks) {
                    PortForwardingCallback cb = ref.get();
                    if (cb == null) {
                        deadRefs.add(ref);
                        continue;
                    }
                    cb.onError(e);
                }

                controller.callbacks.removeAll(deadRefs);
            }
        }
    }
    
    /**
     * Single-transport form of run1 with the same per-request rules but no reuse by address. It
     * reports one result list and one external IP result through onMappingsFinished. It reads the
     * transport from data1 and the requests from data, the reverse of the slots run1 uses for its
     * two lists.
     */
    private void runDiscovery(){
        final PortForwardingController controller = (PortForwardingController) caller;
        final Transport transport = (Transport) data1;
        final ArrayList<PortMappingRequest> requests = (ArrayList<PortMappingRequest>) data;
        final InetAddress clientAddress = (InetAddress) data2;

        synchronized (controller.lock) {
            try {
                ExternalIpResult externalIpResult = transport.createScanner();
                // Cancellation point after the external address lookup; an exception thrown here
                // skips all queries and goes to onError.
                PortForwardingController.checkInterrupted();

                ArrayList<MappingResult> resultList = new ArrayList<>();

                for (PortMappingRequest request : requests) {
                    PortForwardingResult result = transport.queryState(request.protocol, request.port);

                    if(result.isSuccess()){
                        if(result.value != null && ((PortMappingResponse) result.value).internalClient.equals(clientAddress.getHostAddress())){
                            MappingResult mappingResult = new MappingResult(request);
                            resultList.add(mappingResult);
                            PortForwardingController.checkInterrupted();
                            continue;
                        }

                        transport.checkReachable(request);
                    }

                    MappingResult mappingResult = transport.createResult(request, clientAddress);
                    resultList.add(mappingResult);
                    PortForwardingController.checkInterrupted();
                }

                // IDLE is set before the callbacks run, as in run1.
                controller.state = PortForwardingState.IDLE;

                ArrayList<WeakReference<PortForwardingCallback>> deadRefs = new ArrayList<>();

                // iterate over a copy of the registered callbacks
                ArrayList<WeakReference<PortForwardingCallback>> callbacks = new ArrayList<>(controller.callbacks);

                for (WeakReference<PortForwardingCallback> ref : callbacks) {
                    PortForwardingCallback cb = ref.get();
                    if (cb == null) {
                        deadRefs.add(ref);
                        continue;
                    }
                    cb.onMappingsFinished(resultList, externalIpResult);
                }

                controller.callbacks.removeAll(deadRefs);
            }
            catch (Exception e) {

                ArrayList<WeakReference<PortForwardingCallback>> deadRefs = new ArrayList<>();

                // iterate over a copy of the registered callbacks
                ArrayList<WeakReference<PortForwardingCallback>> callbacks = new ArrayList<>(controller.callbacks);

                for (WeakReference<PortForwardingCallback> ref : callbacks) {
                    PortForwardingCallback cb = ref.get();
                    if (cb == null) {
                        deadRefs.add(ref);
                        continue;
                    }
                    cb.onError(e);
                }

                controller.callbacks.removeAll(deadRefs);
            }
        }
    }
}
