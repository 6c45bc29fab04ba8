/*
 * Routes asynchronous results from the Xbox home-streaming client back into the activity that
 * asked for them, with the integer type choosing one of eight handlers and fixing what target and
 * payload must hold. Login results are either passed to the main thread (types 0 and 6) or turned
 * into a region base URI and a follow-up home-server fetch (types 1 and default). For a play
 * session, type 2 or 4 waits for the console to reach the Provisioned state, sends the local SDP
 * offer and installs the answer. It then chains a new instance of type 3 or 5, which sends local
 * ICE candidates, adds Teredo-derived host candidates to the remote ones and starts a 10-second
 * periodic task. The streaming handlers block their calling thread with sleeps and requests, and
 * post their failures to the main looper as numbered action runnables.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import com.google.common.net.InetAddresses;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.XBoxIceCandidate;
import com.bellarex.xboxremoteplay.web.api.data.ApiResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxExchangeResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxStateResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxXHomeLoginResult;
import com.bellarex.xboxremoteplay.web.api.data.XHomePlaySessionResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import com.bellarex.xbxplay.tv.TvRegisterActivity;

import app.xbox.tasks.XboxHomeClient;
import app.logging.Logger;
import converter.DualSenseMappingConverter;
import app.dispatch.ActivityBase;
import app.util2.ThreadUtils2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.SessionDescription;

/**
 * Shared result listener for several activities; {@link #type} selects the handler that runs.
 */
public final class ResultCallback implements app.util.ResultCallback {

    /**
     * Selects the branch of onResult: 0 HomeActivity login, 1 RegisterActivity login, 2 and 3 the
     * WebRtcGamepadActivity SDP and ICE steps, 4 and 5 the same two steps for
     * WebRtcRemotePlayActivity, 6 TvHomeActivity, and any other value TvRegisterActivity.
     */
    public final int type;

    /**
     * Activity that receives the result; it is cast to the concrete class the type implies, so a
     * mismatched type and target throws ClassCastException at the first cast in onResult.
     */
    public final ActivityBase target;
    /**
     * Per-type extra value: the listener to forward for 0 and 6, the XboxHomeClient for 1 and the
     * default branch, the local SessionDescription for 2 and 4, and the session path String for 3
     * and 5.
     */
    public final Object payload;

    /**
     * Stores the three values without checks; the handlers chain themselves by building new
     * instances, for example type 2 creates a type 3 callback whose payload is the session path.
     */
    public ResultCallback(ActivityBase target, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Handles the type 3 result, which reports whether the remote SDP was set on the gamepad
     * activity's WebRTC client. On true it sends the local ICE candidates for the session path,
     * merges the console's answer with extra Teredo host candidates and starts status polling.
     * Each failure is logged and posted to the main thread as ActivityActionRunnable action 15,
     * 16, 17 or 18.
     */
    private void exchangeIceCandidates(Object result) {

        // These casts hold only for type 3, where case 2 set the gamepad activity as target and
        // the session path as payload.
        WebRtcGamepadActivity gamepadActivity = (WebRtcGamepadActivity)this.target;
        String sessionPath = (String)this.payload;
        Boolean allSet = (Boolean)result;
        if(allSet) {
            // localCandidates stays a reference to the activity's live list, while
            // candidatesToSend is a snapshot; the wait below re-reads the live list so candidates
            // gathered meanwhile are picked up.
            ArrayList localCandidates = gamepadActivity.iceCandidates;
            ArrayList candidatesToSend = new ArrayList(localCandidates);
            // Wait up to 100 x 100 ms for local candidates to be gathered
            if(candidatesToSend.isEmpty()) {
                // The loop ends once the copy is non-empty, after 100 sleeps, or when the activity
                // is finishing; in the last two cases an empty list can still be sent.
                int counter = 0;
                while(true) {
                    if(gamepadActivity.isFinishing()) {
                        break;
                    }
                    if(!candidatesToSend.isEmpty() || counter >= 100) {
                        break;
                    }
                    ThreadUtils2.sleep(100);
                    // candidatesToSend is empty before each addAll and the loop exits as soon as
                    // it is not, so no candidate is added twice.
                    candidatesToSend.addAll(localCandidates);
                    ++counter;
                }
            }

            String gamestreamToken = gamepadActivity.gamestreamToken;
            String baseUri = gamepadActivity.baseUri;
            // Blocking request carrying the gamestream token and base URI held by the activity;
            // the console's answer comes back as an XBoxExchangeResult.
            ApiResult iceCandidatesResult = XboxHomeClient.sendIceCandidates(gamestreamToken, baseUri, sessionPath, candidatesToSend);
            if(iceCandidatesResult.wasSuccessful()) {
                XBoxExchangeResult exchangeResult = (XBoxExchangeResult)iceCandidatesResult.getResult();
                // A successful request can still carry error details in its body; that counts as a
                // failure and is reported with action 17.
                if(exchangeResult.getErrorDetails() != null) {
                    Logger.errorFormat(new Object[]{exchangeResult.getErrorDetails()}, "[WebRtcGamepadActivity]: Ice exchange request was not successful, info: {}");
                    // The error object is null-checked here because the request itself succeeded.
                    if(iceCandidatesResult.error != null && iceCandidatesResult.error.getException() != null) {
                        Logger.exception("[WebRtcGamepadActivity]: ice exchange request failed because an exception", iceCandidatesResult.error.getException());
                    }

                    // Action runnables act on the activity, so they are posted to the main looper
                    // instead of running on this blocked thread.
                    Looper looper = Looper.getMainLooper();
                    Handler handler = new Handler(looper);
                    handler.post(new ActivityActionRunnable(gamepadActivity, 17));
                }
                else {
                    List iceCandidateArrayList = new ArrayList();
                    String response = exchangeResult.getExchangeResponse();
                    try {
                        // Gson turns the JSON array in the exchange response into XBoxIceCandidate
                        // objects; a parse exception is logged and leaves the empty list, and a
                        // null result, as Gson gives for empty input, is replaced just below, so
                        // the code after always has a list.
                        iceCandidateArrayList = (List)new Gson().fromJson(response, TypeToken.get(new TypeToken<List<XBoxIceCandidate>>() {}.getType()));
                    }
                    catch(Exception exception) {
                        Logger.exceptionFormat(exception, "[WebRtcGamepadActivity]: could not parse exchange response, response: {}", response);
                    }
                    if(iceCandidateArrayList == null) {
                        iceCandidateArrayList = new ArrayList();
                    }

                    // remoteCandidates starts as a copy of the answer and receives the inserted
                    // Teredo host candidates, while iceCandidateArrayList stays unchanged so the
                    // loop visits only the console's own candidates.
                    ArrayList remoteCandidates = new ArrayList(iceCandidateArrayList);
                    for(int i = 0; i < iceCandidateArrayList.size(); ++i) {
                        XBoxIceCandidate iceCandidate = (XBoxIceCandidate)iceCandidateArrayList.get(i);
                        // Teredo candidates get extra host candidates for the embedded IPv4 addresses
                        if(iceCandidate.getCandidate().contains("2001:0:")) {
                            // 2001:0: is the compressed text of the Teredo prefix 2001:0000::/32;
                            // the test is a substring match on the whole candidate line, and a
                            // non-Teredo address that matches is still rejected by getTeredoInfo
                            // below.
                            String[] tokens = iceCandidate.getCandidate().split(" ");
                            // Maps i to the candidate's current slot in remoteCandidates by adding
                            // how many entries were inserted so far. Example: answer [A, B, C]
                            // with B Teredo and five entries added after it; for C, i = 2,
                            // remoteCandidates holds 8 and the answer 3, so originalIndex = 2 + 8
                            // - 3 = 7, C's slot after A, B and B's five additions.
                            int originalIndex = i + remoteCandidates.size() - iceCandidateArrayList.size();
                            // counter is the index of the current token within tokens, so
                            // tokens[counter + 1] is the token after it; it advances on every path
                            // through the token loop, including the IPv4 skip.
                            int counter = 0;
                            for(String token : tokens) {
                                // Only literal IP tokens go on, so InetAddress.getByName just
                                // parses the literal and does no DNS lookup.
                                if(InetAddresses.isInetAddress(token)) {

                                    try {
                                        InetAddress inetAddress = InetAddress.getByName(token);
                                        // IPv4 literals carry no Teredo data and are skipped.
                                        if(!(inetAddress instanceof Inet6Address)) {
                                            counter++;
                                            continue;
                                        }
                                        // Guava's getTeredoInfo throws IllegalArgumentException
                                        // for an IPv6 address outside the Teredo prefix, which the
                                        // catch below turns into a skip; otherwise it yields two
                                        // embedded IPv4 addresses and a port.
                                        InetAddresses.TeredoInfo teredoInfo = InetAddresses.getTeredoInfo(((Inet6Address)inetAddress));
                                        Inet4Address teredoClient = teredoInfo.getServer();
                                        Inet4Address teredoServer = teredoInfo.getClient();
                                        // First addition: teredoServer's address with the port
                                        // from the Teredo info, foundation i + 2, component 1,
                                        // UDP, priority 100, typed as a host candidate.
                                        String newTeredoCandidate = "a=candidate:" + (i + 2) + " 1 UDP 100 " + teredoServer.getHostAddress() + " " + teredoInfo.getPort() + " typ host ";
                                        // The console's candidate is read from remoteCandidates at
                                        // its current slot; its message type, SDP m-line index and
                                        // mid are copied onto every added entry so all of them
                                        // join the same media section.
                                        XBoxIceCandidate teredoIceCandidate = (XBoxIceCandidate)remoteCandidates.get(originalIndex);
                                        remoteCandidates.add(originalIndex + 1, new XBoxIceCandidate(newTeredoCandidate, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid()));
                                        // The port follows the address in the candidate line
                                        int clientPort = 9002;
                                        // The port defaults to 9002 when the address is the last
                                        // token or the next token is not a number. Example: if the
                                        // address is token 4 and token 5 is 50000, clientPort
                                        // becomes 50000.
                                        if(counter + 1 < tokens.length) {
                                            try {
                                                clientPort = Integer.parseInt(tokens[counter + 1]);
                                            }
                                            catch(NumberFormatException ignored) {
                                                // keep the default port
                                            }
                                        }

                                        // Second and third additions pair each embedded address,
                                        // teredoClient and then teredoServer, with the port read
                                        // from the candidate line, using foundations i + 3 and i +
                                        // 4.
                                        String newTeredoCandidate1 = "a=candidate:" + (i + 3) + " 1 UDP 100 " + teredoClient.getHostAddress() + " " + clientPort + " typ host ";
                                        XBoxIceCandidate teredoIceCandidate1 = new XBoxIceCandidate(newTeredoCandidate1, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                        remoteCandidates.add(originalIndex + 2, teredoIceCandidate1);

                                        String newTeredoCandidate2 = "a=candidate:" + (i + 4) + " 1 UDP 100 " + teredoServer.getHostAddress() + " " + clientPort + " typ host ";
                                        XBoxIceCandidate teredoIceCandidate2 = new XBoxIceCandidate(newTeredoCandidate2, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                        remoteCandidates.add(originalIndex + 3, teredoIceCandidate2);

                                        // When the line's port is not 3074, two more entries use
                                        // port 3074 for both addresses with foundations i + 5 and
                                        // i + 6, so each Teredo address adds three candidates if
                                        // its port is 3074 and five otherwise.
                                        if(clientPort != 3074) {
                                            String newTeredoCandidate3 = "a=candidate:" + (i + 5) + " 1 UDP 100 " + teredoClient.getHostAddress() + " 3074 typ host ";
                                            XBoxIceCandidate teredoIceCandidate4 = new XBoxIceCandidate(newTeredoCandidate3, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                            remoteCandidates.add(originalIndex + 4, teredoIceCandidate4);

                                            String newTeredoCandidate5 = "a=candidate:" + (i + 6) + " 1 UDP 100 " + teredoServer.getHostAddress() + " 3074 typ host ";
                                            XBoxIceCandidate teredoIceCandidate8 = new XBoxIceCandidate(newTeredoCandidate5, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                            remoteCandidates.add(originalIndex + 5, teredoIceCandidate8);
                                        }
                                    }
                                    catch(UnknownHostException | IllegalArgumentException unused) {
                                        // not a usable Teredo address
                                    }
                                }
                                // Advances the token index for non-IP tokens and for IPv6 tokens,
                                // whether they proved to be Teredo or not.
                                counter++;
                            }
                        }
                    }

                    // Since additions need an original candidate, this is empty only when the
                    // console answered with none; reported with action 18.
                    if(remoteCandidates.isEmpty()) {
                        Logger.error("[WebRtcGamepadActivity]: no ice candidates were present");
                        Looper looper = Looper.getMainLooper();
                        new Handler(looper).post(new ActivityActionRunnable(gamepadActivity, 18));
                    }
                    else {
                        // Hands the merged list to the WebRTC client, records the session path in
                        // pendingLog and schedules StatusPollTask on the activity's timer at once
                        // and then every 10 000 ms.
                        gamepadActivity.webRtcClient.setRemoteIceCandidates(remoteCandidates);
                        gamepadActivity.pendingLog = sessionPath;
                        gamepadActivity.timer.schedule(new StatusPollTask(gamepadActivity, sessionPath), 0L, 10000L);
                    }
                }
            }
            else {
                // The request failed outright: the error's additional information and any
                // exception are logged, then action 16 is posted.
                Logger.errorFormat(new Object[]{iceCandidatesResult.error.getAdditionalInformation()}, "[WebRtcGamepadActivity]: Ice exchange request was not successful, info: {}");
                if(iceCandidatesResult.error.getException() != null) {
                    Logger.exception("[WebRtcGamepadActivity]: ice exchange request failed because an exception", iceCandidatesResult.error.getException());
                }

                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(new ActivityActionRunnable(gamepadActivity, 16));
            }
        }
        else {
            // result was false, so the remote SDP was not applied; no candidates are sent and
            // action 15 is posted.
            Logger.error("[WebRtcGamepadActivity]: Sdp remote offer could not be set");
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            handler.post(new ActivityActionRunnable(gamepadActivity, 15));
        }
    }

    /**
     * Dispatches on type, with the casts of target, payload and result following the table on the
     * type field. Branches 2 to 5 hold up their calling thread with sleeps and blocking requests,
     * and hand UI work to the main looper.
     */
    @Override
    public void onResult(Object result) {
        int type = this.type;
        // Shared by cases 2 and 4; it stays empty when the answer lacks an sdp field, which sends
        // control to the not-present branch.
        String sdp = "";
        switch(type) {
            // HomeActivity login result: the XBoxLiveResult and the listener from payload are
            // passed to the main thread through ValuesActionRunnable with selector 3.
            case 0: {
                HomeActivity homeActivity = (HomeActivity)this.target;
                app.util.ResultCallback listener = (app.util.ResultCallback)this.payload;
                XBoxLiveResult xBoxLiveResult = (XBoxLiveResult)result;
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(new androidx.emoji2.text.ValuesActionRunnable(3, homeActivity, xBoxLiveResult, listener));
                return;
            }
            // RegisterActivity after the home login: takes the gamestream token, picks one region
            // with DualSenseMappingConverter.pickRegion and starts the async server-home fetch at
            // that region's base URI.
            case 1: {
                RegisterActivity registerActivity = (RegisterActivity)this.target;
                XboxHomeClient xboxHomeClient = (XboxHomeClient)this.payload;
                XBoxXHomeLoginResult xhl = (XBoxXHomeLoginResult)result;
                String gsToken = xhl.getGsToken();
                List<XBoxXHomeLoginResult.Region> regions = xhl.getOfferingSettings().getRegions();
                String uri = "";
                // An empty token or region list ends registration: orientation is reset to -1,
                // SCREEN_ORIENTATION_UNSPECIFIED, and the activity finishes, both called directly
                // on this thread.
                if(gsToken.isEmpty() || regions.isEmpty()) {
                    Logger.error("[RegisterActivity]: xBoxXHomeLoginResult unexpected response");
                    registerActivity.setRequestedOrientation(-1);
                    registerActivity.finish();
                }
                else {
                    XBoxXHomeLoginResult.Region selectedRegion = DualSenseMappingConverter.pickRegion(regions);
                    uri = selectedRegion.getBaseUri();
                    // An empty base URI ends registration the same way.
                    if(uri.isEmpty()) {
                        Logger.error("[RegisterActivity]: Base uri in region was empty!");
                        registerActivity.setRequestedOrientation(-1);
                        registerActivity.finish();
                        return;
                    }
                    // The fetch reports back to two RegisterResultCallback instances for the
                    // activity, with types 1 and 2.
                    xboxHomeClient.fetchServerHomeAsync(gsToken, uri, new RegisterResultCallback(registerActivity, 1), new RegisterResultCallback(registerActivity, 2));
                }
                return;
            }
            // Gamepad play session: result holds the session path and console state from the
            // play-path request, and payload the local offer to send once the console is
            // Provisioned.
            case 2: {
                WebRtcGamepadActivity gamepadActivity = (WebRtcGamepadActivity)this.target;
                SessionDescription sessionDescription = (SessionDescription)this.payload;
                XHomePlaySessionResult xHomePlaySessionResult = (XHomePlaySessionResult)result;
                String sessionPath = xHomePlaySessionResult.getSessionPath();
                String state = xHomePlaySessionResult.getState();
                // Both values must be present; otherwise action 6 is posted and nothing else
                // happens.
                if((sessionPath != null) && (state != null)) {
                    // Left by break when the console did not reach the Provisioned state
                    provisioning:
                    if(!gamepadActivity.isFinishing()) {
                        // State names are compared case-insensitively; a console already
                        // Provisioned skips polling and only waits 150 ms.
                        if(!state.equalsIgnoreCase("Provisioned")) {
                            if(gamepadActivity.isFinishing()) {
                                break provisioning;
                            }
                            Looper looper = Looper.getMainLooper();
                            Handler handler = new Handler(looper);
                            // Action 10 is posted before polling starts, then the state is fetched
                            // every 250 ms.
                            handler.post(new ActivityActionRunnable(gamepadActivity, 10));
                            int iter = 0;
                            boolean allSet = false;
                            while(true) {
                                ThreadUtils2.sleep(250);
                                String gsToken = gamepadActivity.gamestreamToken;
                                String baseUri = gamepadActivity.baseUri;
                                // Blocking state request for this session path; a failed request
                                // sets state to null, which leaves allSet unchanged for that
                                // round.
                                ApiResult stateResult = XboxHomeClient.fetchConsoleState(gsToken, baseUri, sessionPath);
                                if(stateResult.wasSuccessful()) {
                                    XBoxStateResult newState = (XBoxStateResult)stateResult.getResult();
                                    state = newState.getState();
                                }
                                else {
                                    state = null;
                                }

                                if(state != null) {
                                    allSet = state.equalsIgnoreCase("Provisioned");
                                }

                                iter++;
                                // At most 60 polls, about 15 s plus request time, and polling
                                // stops early once the activity is finishing.
                                if(allSet || iter >= 60 || gamepadActivity.isFinishing()) {
                                    break;
                                }

                            }

                            // Not provisioned in time, or the activity finished: leave the block
                            // for the retry logic after it.
                            if(!allSet) {
                                break provisioning;
                            }
                        }
                        else {
                            ThreadUtils2.sleep(150);
                        }

                        String gsToken = gamepadActivity.gamestreamToken;
                        String baseUri = gamepadActivity.baseUri;
                        String description = sessionDescription.description;
                        // Blocking request that posts the local SDP for the session; the console's
                        // answer SDP is read from the sdp field of the JSON exchange response.
                        ApiResult sdpResult = XboxHomeClient.sendSdpOffer(gsToken, baseUri, sessionPath, description);
                        if(sdpResult.wasSuccessful()) {
                            XBoxExchangeResult exchangeResult = (XBoxExchangeResult)sdpResult.getResult();
                            // Error details in a successful response count as failure, reported
                            // with action 13.
                            if(exchangeResult.getErrorDetails() != null) {
                                Logger.errorFormat(new Object[]{exchangeResult.getErrorDetails()}, "[WebRtcGamepadActivity]: Sdp exchange request was not successful, {}");
                                Looper looper = Looper.getMainLooper();
                                Handler handler = new Handler(looper);
                                handler.post(new ActivityActionRunnable(gamepadActivity, 13));
                                return;
                            }
                            String response = exchangeResult.getExchangeResponse();
                            try {
                                // JSONObject throws for a malformed or null response and getString
                                // throws when sdp is absent; either case is logged and leaves sdp
                                // empty.
                                sdp = new JSONObject(response).getString("sdp");
                            }
                            catch(Exception exc) {
                                Logger.exception("[WebRtcGamepadActivity]: Could not get sdp from sdp exchange result", exc);
                            }

                            // No answer SDP was found: action 14.
                            if((sdp == null) || (sdp.isEmpty())) {
                                Logger.error("[WebRtcGamepadActivity]: Sdp exchange was not present");
                                Looper looper = Looper.getMainLooper();
                                Handler handler = new Handler(looper);
                                handler.post(new ActivityActionRunnable(gamepadActivity, 14));
                                return;
                            }
                            // Chains the next step: the WebRTC client calls this type 3 callback
                            // with whether the remote SDP was set, which lands in
                            // exchangeIceCandidates with the session path.
                            ResultCallback sdpCallback = new ResultCallback(gamepadActivity, sessionPath, 3);
                            gamepadActivity.webRtcClient.setRemoteSdpOffer(sdp, sdpCallback);
                        }
                        else {
                            Logger.error("[WebRtcGamepadActivity]: Sdp exchange request was not successful");
                            Looper looper = Looper.getMainLooper();
                            Handler handler = new Handler(looper);
                            // The SDP request itself failed: action 12.
                            handler.post(new ActivityActionRunnable(gamepadActivity, 12));
                        }
                        // Every path that got past the provisioning wait returns here, so the code
                        // below runs only after a break out of the labeled block.
                        return;
                    }

                    // Retry policy: pollCount counts retries on the activity. The first time the
                    // console fails to provision, the session-description step runs again after
                    // 150 ms; a later failure, with pollCount already above 0, posts action 7
                    // instead. A finishing activity gets neither.
                    if(!gamepadActivity.isFinishing()) {
                        if(gamepadActivity.pollCount > 0) {
                            Looper looper = Looper.getMainLooper();
                            Handler handler = new Handler(looper);
                            handler.post(new ActivityActionRunnable(gamepadActivity, 7));
                        }
                        else {
                            Logger.warn("[WebRtcGamepadActivity]: console was not going in Provisioned state try to send xbox play path again one more time");
                            gamepadActivity.pollCount++;
                            ThreadUtils2.sleep(150);
                            // Re-enters the activity's offer handling with the same session
                            // description, on this thread.
                            gamepadActivity.onSessionDescription(sessionDescription);
                        }
                    }
                }
                else {
                    // Missing session path or state: action 6.
                    Logger.error("[WebRtcGamepadActivity]: not all data present in home play path result");
                    Looper looper = Looper.getMainLooper();
                    Handler handler = new Handler(looper);
                    handler.post(new ActivityActionRunnable(gamepadActivity, 6));
                }
                return;
            }
            // Gamepad remote-SDP outcome, handled by exchangeIceCandidates.
            case 3: {
                this.exchangeIceCandidates(result);
                return;
            }
            // Remote-play counterpart of case 2 for WebRtcRemotePlayActivity, using its gsToken
            // field, RemotePlayActionRunnable codes and pendingValue as the retry counter.
            case 4: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = (WebRtcRemotePlayActivity)this.target;
                SessionDescription sessionDescription = (SessionDescription)this.payload;
                XHomePlaySessionResult xHomePlaySessionResult = (XHomePlaySessionResult)result;
                String sessionPath = xHomePlaySessionResult.getSessionPath();
                String state = xHomePlaySessionResult.getState();
                // Missing data is reported with action 9 and ends the call.
                if((sessionPath == null) || (state == null)) {
                    Logger.error("[WebRtcRemotePlayActivity]: not all data present in home play path result");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 9));
                    return;
                }

                // Left by break when the console did not reach the Provisioned state
                provisioning:
                if(!webRtcRemotePlayActivity.isFinishing()) {
                    // provisioned stays false unless a poll reports Provisioned; a console already
                    // Provisioned skips polling after a 150 ms wait.
                    boolean provisioned = false;
                    if(!state.equalsIgnoreCase("Provisioned")) {
                        // Action 15 is posted only while the activity is live; a finishing
                        // activity ends the call with no retry.
                        if(!webRtcRemotePlayActivity.isFinishing()) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 15));
                        }
                        else {
                            return;
                        }

                        int attempts = 0;
                        // Same 60 polls at 250 ms as the gamepad branch; a failed state request
                        // sets state to null and leaves provisioned as it was.
                        do {
                            ThreadUtils2.sleep(250);
                            String gsToken = webRtcRemotePlayActivity.gsToken;
                            String baseUri = webRtcRemotePlayActivity.baseUri;
                            ApiResult stateResult = XboxHomeClient.fetchConsoleState(gsToken, baseUri, sessionPath);
                            if(stateResult.wasSuccessful()) {
                                XBoxStateResult consoleState = (XBoxStateResult)stateResult.getResult();
                                state = consoleState.getState();
                            }
                            else {
                                state = null;
                            }

                            if(state != null) {
                                provisioned = state.equalsIgnoreCase("Provisioned");
                            }

                            ++attempts;
                        }
                        while((!provisioned) && (attempts < 60) && (!webRtcRemotePlayActivity.isFinishing()));
                        // Leaving the block hands control to the one-retry logic after it.
                        if(!provisioned) {
                            break provisioning;
                        }
                    }
                    else {
                        ThreadUtils2.sleep(150);
                    }

                    String gsToken = webRtcRemotePlayActivity.gsToken;
                    String baseUri = webRtcRemotePlayActivity.baseUri;
                    String description = sessionDescription.description;
                    // Sends the local offer and reads the answer from the sdp field of the
                    // exchange JSON; error details give action 13, a missing answer action 14 and
                    // a failed request action 12.
                    ApiResult sdpResult = XboxHomeClient.sendSdpOffer(gsToken, baseUri, sessionPath, description);
                    if(sdpResult.wasSuccessful()) {
                        XBoxExchangeResult exchangeResult = (XBoxExchangeResult)sdpResult.getResult();
                        if(exchangeResult.getErrorDetails() != null) {
                            Logger.errorFormat(new Object[]{exchangeResult.getErrorDetails()}, "[WebRtcRemotePlayActivity]: Sdp exchange request was not successful, {}");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 13));
                            return;
                        }

                        String response = exchangeResult.getExchangeResponse();
                        try {
                            // A parse failure is logged and leaves sdp empty.
                            sdp = new JSONObject(response).getString("sdp");
                        }
                        catch(Exception exc) {
                            Logger.exception("[WebRtcRemotePlayActivity]: Could not get sdp from sdp exchange result", exc);
                        }

                        if((sdp == null) || (sdp.isEmpty())) {
                            Logger.error("[WebRtcRemotePlayActivity]: Sdp exchange was not present");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 14));
                        }
                        else {
                            // Chains a type 5 callback carrying the session path, which receives
                            // whether the remote SDP was set.
                            ResultCallback sdpResultCallback = new ResultCallback(webRtcRemotePlayActivity, sessionPath, 5);
                            webRtcRemotePlayActivity.webRtcClient.setRemoteSdpOffer(sdp, sdpResultCallback);
                            return;
                        }
                    }
                    else {
                        // Unlike the gamepad branch, the ApiResult's error is included in the log.
                        Logger.errorFormat(new Object[]{sdpResult.getError()}, "[WebRtcRemotePlayActivity]: Sdp exchange request was not successful, {}");
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 12));
                    }
                    return;
                }

                // Retry once: pendingValue above 0 means a retry was already made and action 10 is
                // posted; otherwise it is raised and the session-description step repeats after
                // 150 ms.
                if(!webRtcRemotePlayActivity.isFinishing()) {
                    if(webRtcRemotePlayActivity.pendingValue > 0) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 10));
                    }
                    else {
                        Logger.warn("[WebRtcRemotePlayActivity]: console was not going in Provisioned state try to send xbox play path again one more time");
                        webRtcRemotePlayActivity.pendingValue++;
                        ThreadUtils2.sleep(150);
                        webRtcRemotePlayActivity.onSessionDescription(sessionDescription);
                    }
                }
                return;
            }
            // Remote-play counterpart of exchangeIceCandidates: same candidate wait, ICE request
            // and Teredo expansion, with RemotePlayActionRunnable actions 16 to 19 and
            // DelayedRequestTask as the periodic task.
            case 5: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = (WebRtcRemotePlayActivity)this.target;
                String sessionPath = (String)this.payload;
                Boolean allSet = (Boolean)result;
                // A false result means the remote SDP was not applied: action 16 and nothing is
                // sent.
                if(!allSet) {
                    Logger.error("[WebRtcRemotePlayActivity]: Sdp remote offer could not be set");
                    Looper looper = Looper.getMainLooper();
                    Handler handler = new Handler(looper);
                    handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 16));
                }
                else {
                    // Live activity list kept for the wait below, while candidatesToSend is the
                    // snapshot that is actually sent.
                    ArrayList localCandidates = webRtcRemotePlayActivity.iceCandidates;
                    ArrayList candidatesToSend = new ArrayList(localCandidates);
                    // Wait up to 100 x 100 ms for local candidates to be gathered
                    if(candidatesToSend.isEmpty()) {
                        // Stops on a finishing activity, on the first non-empty copy or after 100
                        // rounds, possibly with nothing to send.
                        int counter = 0;
                        while(true) {
                            if(webRtcRemotePlayActivity.isFinishing()) {
                                break;
                            }
                            if(!candidatesToSend.isEmpty() || counter >= 100) {
                                break;
                            }
                            ThreadUtils2.sleep(100);
                            candidatesToSend.addAll(localCandidates);
                            ++counter;
                        }
                    }

                    String gsToken = webRtcRemotePlayActivity.gsToken;
                    String baseUri = webRtcRemotePlayActivity.baseUri;
                    // Blocking ICE request with the activity's gsToken and base URI.
                    ApiResult iceCandidatesResult = XboxHomeClient.sendIceCandidates(gsToken, baseUri, sessionPath, candidatesToSend);
                    if(iceCandidatesResult.wasSuccessful()) {
                        XBoxExchangeResult exchangeResult = (XBoxExchangeResult)iceCandidatesResult.getResult();
                        // Error details in a successful response: action 18.
                        if(exchangeResult.getErrorDetails() != null) {
                            Logger.errorFormat(new Object[]{exchangeResult.getErrorDetails()}, "[WebRtcRemotePlayActivity]: Ice exchange request was not successful, info: {}");
                            if(iceCandidatesResult.error != null && iceCandidatesResult.error.getException() != null) {
                                Logger.exception("[WebRtcRemotePlayActivity]: ice exchange request failed because an exception", iceCandidatesResult.error.getException());
                            }

                            Looper looper = Looper.getMainLooper();
                            Handler handler = new Handler(looper);
                            handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 18));
                        }
                        else {
                            List iceCandidateArrayList = new ArrayList();
                            String response = exchangeResult.getExchangeResponse();
                            try {
                                // Parse failures are logged and leave the empty list; a null parse
                                // result is replaced just below.
                                iceCandidateArrayList = (List) (new Gson()).fromJson(response, TypeToken.get(new TypeToken<List<XBoxIceCandidate>>() {}.getType()));
                            }
                            catch(Exception exception) {
                                Logger.exceptionFormat(exception, "[WebRtcRemotePlayActivity]: could not parse exchange response, response: {}", response);
                            }
                            if(iceCandidateArrayList == null) {
                                iceCandidateArrayList = new ArrayList();
                            }

                            // Inserted Teredo entries go into this copy only, so the loop still
                            // walks just the console's candidates.
                            ArrayList remoteCandidates = new ArrayList(iceCandidateArrayList);
                            for(int i = 0; i < iceCandidateArrayList.size(); ++i) {
                                XBoxIceCandidate iceCandidate = (XBoxIceCandidate)iceCandidateArrayList.get(i);
                                // Teredo candidates get extra host candidates for the embedded IPv4 addresses
                                if(iceCandidate.getCandidate().contains("2001:0:")) {
                                    String[] tokens = iceCandidate.getCandidate().split(" ");
                                    // Offset by the entries already inserted, as in
                                    // exchangeIceCandidates, giving the candidate's current slot
                                    // in remoteCandidates.
                                    int originalIndex = i + remoteCandidates.size() - iceCandidateArrayList.size();
                                    // Token index, advanced on every path so tokens[counter + 1]
                                    // is the token after an address.
                                    int counter = 0;
                                    for(String token : tokens) {
                                        if(InetAddresses.isInetAddress(token)) {

                                            try {
                                                InetAddress inetAddress = InetAddress.getByName(token);
                                                if(!(inetAddress instanceof Inet6Address)) {
                                                    counter++;
                                                    continue;
                                                }
                                                // Non-Teredo IPv6 addresses make getTeredoInfo throw
                                                // IllegalArgumentException, caught below.
                                                InetAddresses.TeredoInfo teredoInfo = InetAddresses.getTeredoInfo(((Inet6Address)inetAddress));
                                                Inet4Address teredoClient = teredoInfo.getServer();
                                                Inet4Address teredoServer = teredoInfo.getClient();
                                                // Added entries copy the console candidate's message
                                                // type, m-line index and mid, with foundations i + 2
                                                // to i + 6 and priority 100.
                                                String newTeredoCandidate = "a=candidate:" + (i + 2) + " 1 UDP 100 " + teredoServer.getHostAddress() + " " + teredoInfo.getPort() + " typ host ";
                                                XBoxIceCandidate teredoIceCandidate = (XBoxIceCandidate)remoteCandidates.get(originalIndex);
                                                remoteCandidates.add(originalIndex + 1, new XBoxIceCandidate(newTeredoCandidate, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid()));
                                                // The port follows the address in the candidate line
                                                int clientPort = 9002;
                                                if(counter + 1 < tokens.length) {
                                                    try {
                                                        clientPort = Integer.parseInt(tokens[counter + 1]);
                                                    }
                                                    catch(NumberFormatException ignored) {
                                                        // keep the default port
                                                    }
                                                }

                                                String newTeredoCandidate1 = "a=candidate:" + (i + 3) + " 1 UDP 100 " + teredoClient.getHostAddress() + " " + clientPort + " typ host ";
                                                XBoxIceCandidate teredoIceCandidate1 = new XBoxIceCandidate(newTeredoCandidate1, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                                remoteCandidates.add(originalIndex + 2, teredoIceCandidate1);

                                                String newTeredoCandidate2 = "a=candidate:" + (i + 4) + " 1 UDP 100 " + teredoServer.getHostAddress() + " " + clientPort + " typ host ";
                                                XBoxIceCandidate teredoIceCandidate2 = new XBoxIceCandidate(newTeredoCandidate2, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                                remoteCandidates.add(originalIndex + 3, teredoIceCandidate2);
                                                // Port 3074 entries are added only when the line's
                                                // own port differs, giving three or five additions
                                                // per Teredo address.
                                                if(clientPort != 3074) {
                                                    String newTeredoCandidate3 = "a=candidate:" + (i + 5) + " 1 UDP 100 " + teredoClient.getHostAddress() + " 3074 typ host ";
                                                    XBoxIceCandidate teredoIceCandidate4 = new XBoxIceCandidate(newTeredoCandidate3, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                                    remoteCandidates.add(originalIndex + 4, teredoIceCandidate4);

                                                    String newTeredoCandidate5 = "a=candidate:" + (i + 6) + " 1 UDP 100 " + teredoServer.getHostAddress() + " 3074 typ host ";
                                                    XBoxIceCandidate teredoIceCandidate8 = new XBoxIceCandidate(newTeredoCandidate5, teredoIceCandidate.getMessageType(), teredoIceCandidate.getSdpMLineIndex(), teredoIceCandidate.getSdpMid());
                                                    remoteCandidates.add(originalIndex + 5, teredoIceCandidate8);
                                                }
                                            }
                                            catch(UnknownHostException | IllegalArgumentException unused) {
                                                // not a usable Teredo address
                                            }
                                        }
                                        counter++;
                                    }
                                }
                            }

                            // Only an empty answer can leave this empty: action 19.
                            if(remoteCandidates.isEmpty()) {
                                Logger.error("[WebRtcRemotePlayActivity]: no ice candidates were present");
                                Looper looper = Looper.getMainLooper();
                                new Handler(looper).post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 19));
                            }
                            else {
                                // Installs the candidates, stores the session path in
                                // pendingGamepadMessage and starts DelayedRequestTask at once and
                                // then every 10 000 ms.
                                webRtcRemotePlayActivity.webRtcClient.setRemoteIceCandidates(remoteCandidates);
                                webRtcRemotePlayActivity.pendingGamepadMessage = sessionPath;
                                webRtcRemotePlayActivity.timer.schedule(new DelayedRequestTask(webRtcRemotePlayActivity, sessionPath), 0L, 10000L);
                            }
                        }
                    }
                    else {
                        // The request failed: logs the error info and any exception, then posts
                        // action 17.
                        Logger.errorFormat(new Object[]{iceCandidatesResult.error.getAdditionalInformation()}, "[WebRtcRemotePlayActivity]: Ice exchange request was not successful, info: {}");
                        if(iceCandidatesResult.error.getException() != null) {
                            Logger.exception("[WebRtcRemotePlayActivity]: ice exchange request failed because an exception", iceCandidatesResult.error.getException());
                        }

                        Looper looper = Looper.getMainLooper();
                        Handler handler = new Handler(looper);
                        handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 17));
                    }
                }
                return;
            }
            // TvHomeActivity counterpart of case 0, forwarding through ValuesActionRunnable with
            // selector 7.
            case 6: {
                TvHomeActivity tvHomeActivity = (TvHomeActivity)this.target;
                app.util.ResultCallback listener = (app.util.ResultCallback)this.payload;
                XBoxLiveResult xBoxLiveResult = (XBoxLiveResult)result;
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(new androidx.emoji2.text.ValuesActionRunnable(7, tvHomeActivity, xBoxLiveResult, listener));
                return;
            }
            // Every type outside 0 to 6 lands here, so target must be a TvRegisterActivity and
            // payload an XboxHomeClient; it repeats case 1's region handling.
            default: {
                TvRegisterActivity tvRegisterActivity = (TvRegisterActivity)this.target;
                XboxHomeClient xboxHomeClient = (XboxHomeClient)this.payload;
                XBoxXHomeLoginResult xhl = (XBoxXHomeLoginResult)result;
                String gsToken = xhl.getGsToken();
                List<XBoxXHomeLoginResult.Region> regions = xhl.getOfferingSettings().getRegions();
                String uri = "";
                // Empty token or regions: orientation is reset to -1 and the activity finishes.
                if(gsToken.isEmpty() || regions.isEmpty()) {
                    Logger.error("[RegisterActivity]: xBoxXHomeLoginResult unexpected response");
                    tvRegisterActivity.setRequestedOrientation(-1);
                    tvRegisterActivity.finish();
                }
                else {
                    XBoxXHomeLoginResult.Region selectedRegion = DualSenseMappingConverter.pickRegion(regions);
                    uri = selectedRegion.getBaseUri();
                    // An empty base URI ends registration the same way and returns.
                    if(uri.isEmpty()) {
                        Logger.error("[RegisterActivity]: Base uri in region was empty!");
                        tvRegisterActivity.setRequestedOrientation(-1);
                        tvRegisterActivity.finish();
                        return;
                    }
                    // Uses the TV RegisterResultCallback class, with types 1 and 2, as the two
                    // listeners of the fetch.
                    xboxHomeClient.fetchServerHomeAsync(gsToken, uri, new app.tv.listeners.RegisterResultCallback(tvRegisterActivity, 1), new app.tv.listeners.RegisterResultCallback(tvRegisterActivity, 2));
                }
            }
        }
    }
}
