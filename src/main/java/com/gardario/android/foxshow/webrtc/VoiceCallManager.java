/*
 * Runs voice calls between this device and named remote peers, using a shared socket.io connection
 * for signalling and per-peer WebRTC connections for media. Socket listeners parse each incoming
 * event and put it on the SignalMsgProcess queue. The single DialThread takes messages off that
 * queue in order and applies each one to the peer's PeerConnectionClient. The static
 * connectedPeers list is shared by the listeners, the dial thread, dialPeers and
 * refreshPeerStates. Its contents decide when SendAudioThread feeds recorder frames into WebRTC
 * and when that feeding stops.
 */
package com.gardario.android.foxshow.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import androidx.annotation.Nullable;

import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.NamedThreadFactory;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.NotificationHelper;
import com.gardario.android.foxshow.util.TimedData;
import com.gardario.android.tvutalkshow.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * This class manages the voice call flow over socket.io signalling and WebRTC peer connections.
 * 0. constructor(): dial thread and peer connection manager prepared
 * 1. registerLogin(): socket.io listeners registered
 * 2. requestLogin2(): login to server
 * 3.1. dialPeers(): user dials peers
 * 3.2. incoming call: call_request listener
 * 4. respond: sendAcceptResponse()
 * 5. signalling messages (offer, answer, ice, disconnect) processed on the dial thread
 * 6. finish-call: stopSendAudio() if all peer connections are down
 * 7. unregisterLogin(): socket.io closed
 * 8. releaseDialing(): dial thread terminated
 */
public class VoiceCallManager
{

    /**
     * Static, so one socket is shared by every instance. The constructor creates it only when it
     * is null, and unregisterLogin sets it back to null so the next construction builds a new one.
     */
    private static Socket mSocket;

    private Context context;

    //voice call components
    private PeerConnectionManager peerConnectionManager;

    //received voice call data
    private JSONObject pendingCallData;

    //connected peers
    private static List<ConnectedPeer> connectedPeers = new CopyOnWriteArrayList<>();

    private static final String TVU_WEBRTC_VOICE_CALL = "TVUWebRtcVoiceCall";

    /**
     * Loaded from preferences by readDevicePeerId and sent as both username and password by
     * requestLogin2. It is null when no DEVICE_PEER_ID is stored.
     */
    private static String devicePeerId = null;

    /**
     * Used only when the preferences hold no VOIP_URL entry.
     */
    private static String defaultServerUrl = "https://rtc.voice-server.example:9001/";

    private SharedPreferences preferences;

    /**
     * Set by the login acknowledgement and by the server-pushed login event. It is cleared on
     * connect errors and in unregisterLogin.
     */
    public static boolean phoneLogin = false;

    /**
     * Updated only by refreshCallState. It is true while connectedPeers holds at least one entry.
     */
    public static boolean peerCallActive = false;

    /**
     * Holds the last socket lifecycle event seen: "connect", "connect_error", "connect_timeout",
     * "reconnect" or "login". It stays "N/A" until the first of these arrives.
     */
    public static String connectionStatus = "N/A";

    //whether the send audio thread has already been registered with WebRTC
    private boolean audioSwitched;

    /**
     * Only records the status. Logging in again is left to connectListener, because the socket
     * also raises the connect event after it reconnects.
     */
    private Emitter.Listener reconnectListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {
            connectionStatus = "reconnect";
            Logger.debug(TVU_WEBRTC_VOICE_CALL, "Socket.EVENT_RECONNECT  " + args);

        }
    };

    /**
     * Logs in on every connect, including each automatic reconnect, so the server session is
     * restored without the caller doing anything.
     */
    private Emitter.Listener connectListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {
            Logger.debug(TVU_WEBRTC_VOICE_CALL, "Socket.EVENT_CONNECT  " + args);
            connectionStatus = "connect";
            retryLogin();
        }
    };

    /**
     * Tears down the local call state when the connection fails. Audio is stopped first so that
     * SendAudioThread no longer writes while the peer connections are being closed.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {
            Logger.debug(TVU_WEBRTC_VOICE_CALL, "Socket.EVENT_CONNECT_ERROR  " + Arrays.toString(args));

            connectionStatus = "connect_error";
            // stopSendAudio joins the audio thread, so this listener blocks until that thread's
            // loop has seen sendingAudio become false.
            stopSendAudio();
            hangUpAll();
            phoneLogin = false;

        }
    };

    /**
     * Only records the status. Calls and login state are left as they are.
     */
    private Emitter.Listener connectTimeoutListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {

            Logger.debug(TVU_WEBRTC_VOICE_CALL, "Socket.EVENT_CONNECT_TIMEOUT  " + args);

            connectionStatus = "connect_timeout";
        }
    };

    /**
     * Handles a login result that the server pushes without a request. It expects the first
     * argument to be JSON with a boolean "success". If that field is missing or the payload is not
     * JSON, the exception is logged and phoneLogin keeps its old value.
     */
    private Emitter.Listener loginListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            JSONObject data = null;

            try
            {
                data = new JSONObject(args[0].toString());
                Logger.debug(TVU_WEBRTC_VOICE_CALL, "onLogin:data=" + data.toString());

                boolean success = data.getBoolean("success");

                if (success)
                {
                    connectionStatus = "login";
                    phoneLogin = true;
                }
                else
                {
                    phoneLogin = false;
                }

            } catch (JSONException e)
            {
                Logger.error(TVU_WEBRTC_VOICE_CALL, "JSONException:" + e.getMessage());
            }

        }
    };

    /**
     * Time in milliseconds of the last accepted or rejected repeat call. Its start value of 0
     * makes the first isCallExpired check return true.
     */
    private long lastCallTime = 0;

    /**
     * Decides whether to accept an incoming call request that names its caller in "from". An empty
     * or blank caller is rejected and a decline is broadcast. A known peer whose status is
     * anything other than the disconnect text is ignored. A disconnected peer whose last call was
     * at least 30 s ago has its old connection closed and is rejected. Every other case is
     * accepted: the caller is added as CALL_COMING, audio is started, and the request is queued
     * for the dial thread.
     */
    private Emitter.Listener callRequestListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {
            JSONObject data;
            try
            {
                data = new JSONObject(args[0].toString());
                Logger.debug(TVU_WEBRTC_VOICE_CALL, "in onCallRequest, data = " + data.toString());
                String peerName = data.getString("from");

                Logger.debug(TVU_WEBRTC_VOICE_CALL, "name=" + peerName);

                JSONObject ja = new JSONObject();

                // trim() makes a caller of only spaces, such as "  ", count as empty too.
                if (peerName.trim().equals(""))
                {
                    //Not allow Unknown peer dial in
                    sendRejectResponse(ja, peerName);
                    broadcastDecline("Caller ID is empty, decline the IFB");
                    return;
                }

                //refresh the states of the peers still in the list
                refreshCallState();

                // Audio already being sent means another call is active. The new call is still
                // handled below.
                if (sendingAudio)
                {
                    Logger.info(TVU_WEBRTC_VOICE_CALL, "onCallRequest: incoming new call");
                }

                // The peer states were refreshed just before this lookup, so peers whose ICE has
                // failed, disconnected or closed have already been removed.
                ConnectedPeer matched = findConnectedPeer(peerName);

                if (matched != null)
                {
                    String matchedStatus = matched.status;

                    if (matchedStatus != null)
                    {
                        // The status is compared with the localized disconnect text that
                        // refreshPeerStates writes. For example, a peer whose status is the
                        // calling text returns here with no reply to the caller.
                        if (!matchedStatus.equals(context.getString(R.string.str_multi_call_disconnect)))
                        {
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "onCallRequest:same peer call, if previous connected, return");
                            return;
                        } else
                        {
                            // Example: if lastCallTime is 40,000 ms ago the check is true, so the
                            // request is rejected and the clock restarts. If it is 10,000 ms ago
                            // the check is false and the request falls through to be accepted.
                            if (isCallExpired(lastCallTime))
                            {
                                lastCallTime = System.currentTimeMillis();

                                //close old peerConnection
                                closePeerConnection(peerName);

                                //reject the repeated call
                                sendRejectResponse(ja, peerName);

                                Logger.debug(TVU_WEBRTC_VOICE_CALL, "onCallRequest:same peer call , if disconnect time surpass, return");
                                return;
                            }
                        }
                    } else
                    {

                        // A peer that has no status yet, whether it was just dialled or is already
                        // coming in, also falls through and is accepted again. A second entry with
                        // the same name is then appended to the list.
                        if (matched.state == VoiceCallState.CALL_COMING)
                        {
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "onCallRequest:it has no connection, but there was a peer call request before :" + peerName);
                        }

                    }

                }


                // Stored before the Activity check, so getIncomingCaller reports this caller even
                // when the call is not queued.
                pendingCallData = data;
                Logger.debug(TVU_WEBRTC_VOICE_CALL, "is phone login :" + phoneLogin);

                //notify the incoming call
                String title = String.format(context.getString(R.string.str_voice_notification_title), peerName);
                // The notification is shown whether or not the call goes on to be queued.
                NotificationHelper.showRecorderNotification(context, title, context.getString(R.string.str_voice_notification_text), 18, R.drawable.ic_launcher);

                // When the context is not an Activity, only the notification happens. No peer is
                // added, audio is not started and no reply is queued.
                if (!(context instanceof Activity))
                    return;

                lastCallTime = System.currentTimeMillis();

                // The ConnectedPeer is added before the request is queued, so later refreshes and
                // hang-ups can find it by name.
                ConnectedPeer connectedPeer = new ConnectedPeer();
                connectedPeer.peerName = peerName;
                connectedPeer.state = VoiceCallState.CALL_COMING;

                connectedPeers.add(connectedPeer);

                // Starting audio before the accept reply is sent lets SendAudioThread get through
                // its 500 ms start-up delay while the connection is negotiated.
                startSendAudio();

                try
                {
                    ja.put("to", peerName);
                    ja.put("response", true);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                Logger.debug(TVU_WEBRTC_VOICE_CALL, "ja =" + ja.toString() + ", to name:" + peerName);

                // The accept reply itself is sent later, when the dial thread takes this
                // ST_CallRequest message off the queue.
                SignalMsgProcess.getInstance().addMsg(SignalMsgProcess.SignalType.ST_CallRequest, pendingCallData.toString());


            } catch (JSONException e)
            {

                Logger.error(TVU_WEBRTC_VOICE_CALL, "call: " + e.getMessage());
            }


        }
    };

    /**
     * Handles a remote peer's answer to a call this device dialled. The event's JSON carries
     * "from" and a boolean "response".
     */
    private Emitter.Listener callResponseListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {
            JSONObject data;
            try
            {
                data = new JSONObject(args[0].toString());
                Logger.debug(TVU_WEBRTC_VOICE_CALL, "onCallResponse, data = " + data.toString());

                // A true response is queued so that the dial thread creates and sends an SDP offer
                // to that peer.
                boolean response = data.getBoolean("response");

                if (response)
                {

                    //true: send sdp
                    SignalMsgProcess.getInstance().addMsg(SignalMsgProcess.SignalType.ST_CallResponse, data.toString());
                } else
                {
                    //remove from queue
                    ConnectedPeer connectedPeer = new ConnectedPeer();
                    // This throwaway ConnectedPeer serves only as a key. Its equals compares
                    // peerName alone, so remove drops the first list entry with that name.
                    connectedPeer.peerName = data.getString("from");
                    Logger.error(TVU_WEBRTC_VOICE_CALL, "call: " + connectedPeer.peerName);
                    connectedPeers.remove(connectedPeer);
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    };

    /**
     * Receives the remote SDP answer to an offer this device sent. The payload is only parsed
     * here, then re-serialized and queued, so a payload that is not JSON is dropped before it
     * reaches the queue.
     */
    private Emitter.Listener answerListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {

            JSONObject data;
            try
            {
                data = new JSONObject(args[0].toString());
                Logger.debug(TVU_WEBRTC_VOICE_CALL, "onSendOffer, data = " + data.toString());

                //apply remote sdp
                SignalMsgProcess.getInstance().addMsg(SignalMsgProcess.SignalType.ST_Answer, data.toString());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }


        }
    };

    /**
     * Receives a remote offer. The dial thread later sets it as the remote description and creates
     * the answer.
     */
    private Emitter.Listener offerListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {

            JSONObject data;

            try
            {
                // Parsing here drops payloads that are not JSON. Fields such as "from" and "sdp"
                // are checked only later, on the dial thread.
                data = new JSONObject(args[0].toString());

                SignalMsgProcess.getInstance().addMsg(SignalMsgProcess.SignalType.ST_Offer, data.toString());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }


        }
    };

    /**
     * Queues remote ICE candidates. Because the same FIFO carries offers and answers, each
     * candidate is applied after the descriptions that arrived before it.
     */
    private Emitter.Listener iceListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {

            JSONObject data;
            try
            {
                data = new JSONObject(args[0].toString());

                SignalMsgProcess.getInstance().addMsg(SignalMsgProcess.SignalType.ST_Ice, data.toString());
            } catch (JSONException e)
            {

                e.printStackTrace();
            }


        }
    };

    /**
     * Queues a peer hang-up. The dial thread then disposes of that peer's connection and stops
     * audio if no peers remain.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener()
    {

        @Override
        public void call(Object... args)
        {


            JSONObject data;
            try
            {
                data = new JSONObject(args[0].toString());

                Logger.debug(TVU_WEBRTC_VOICE_CALL, "onDisconnectpeer:" + args[0].toString());

                SignalMsgProcess.getInstance().addMsg(SignalMsgProcess.SignalType.ST_DisconnectPeer, data.toString());
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    };


    private AudioManager audioManager;

    private WebRtcAudioRecord webRtcAudioRecord;

    /**
     * Volatile because SendAudioThread reads it in its loop while other threads set it in
     * startSendAudio and stopSendAudio.
     */
    private volatile boolean sendingAudio = false;

    /**
     * Non-null only while an audio thread is running, which lets startSendAudio run at most one
     * such thread at a time.
     */
    private SendAudioThread sendAudioThread;

    /**
     * Order matters here: the peer id is read before the socket connects because connectListener
     * logs in with it, and the dial thread is running before any listener can queue a message.
     */
    public VoiceCallManager(Context context)
    {
        this.context = context;
        preferences = context.getSharedPreferences("CONFIGURATION", 0);
        // Fills the static devicePeerId field that requestLogin2 uses.
        readDevicePeerId(preferences);
        // Creates the socket only if no instance has done so yet. The signalling listeners are
        // attached later, by registerLogin.
        createVoiceCallSocket2(getServerUrl(preferences));
        // The dial thread only takes messages off SignalMsgProcess. Nothing is queued until
        // registerLogin attaches the listeners.
        startDialing();
        // Assigned after the dial thread has started. Whatever the dial thread uses to resolve
        // peers goes through static PeerConnectionManager methods.
        peerConnectionManager = new PeerConnectionManager(context);

        // Also creates the AudioManager that refreshPeerStates checks before switching the
        // speakerphone on again.
        setSpeakerphone(true);
    }

    /**
     * Static so that other code can load the peer id from the same CONFIGURATION preferences
     * without an instance.
     */
    public static String readDevicePeerId(SharedPreferences preferences)
    {
        devicePeerId = preferences.getString("DEVICE_PEER_ID", null);
        return devicePeerId;
    }

    /**
     * Sets a remote answer on an existing client. The payload needs "from", "sdp" and "type". The
     * type must be a canonical form such as "answer", which fromCanonicalForm turns into
     * Type.ANSWER.
     */
    private void applyRemoteSdp(JSONObject data, PeerConnectionClient pcc)
    {

        String from;
        try
        {
            from = data.getString("from");
            String sdp = data.getString("sdp");
            String type = data.getString("type");

            Logger.debug(TVU_WEBRTC_VOICE_CALL, "from:" + from + " sdp:" + sdp + " type:" + type);

            // If any field is missing, the JSONException stops the method before this call, so the
            // client's description stays unchanged.
            pcc.setRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp));

        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }

    }


    /**
     * Fills the given object with "to" and "response": false and emits it as call_response. The
     * caller's JSONObject is changed in place.
     */
    private void sendRejectResponse(JSONObject ja, String peerName)
    {
        Logger.debug(TVU_WEBRTC_VOICE_CALL, "sendFalseResponse");

        try
        {
            ja.put("to", peerName);
            ja.put("response", false);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "ja =" + ja.toString());
        String data = ja.toString();

        // Throws if mSocket is null, for example after unregisterLogin.
        mSocket.emit("call_response", data);
    }


    /**
     * Returns true once 30,000 ms or more have passed. A timestamp of 0 always counts as expired.
     */
    private boolean isCallExpired(long lastCallTime)
    {
        return System.currentTimeMillis() - lastCallTime >= 30000L;
    }

    /**
     * Static, and reads the same VOIP_URL key the constructor uses when it creates the socket.
     */
    public static String getServerUrl(SharedPreferences preferences)
    {
        return preferences.getString("VOIP_URL", defaultServerUrl);
    }

    /**
     * Builds a TLS socket.io client that uses only the websocket transport and reconnects by
     * itself. Just the connection lifecycle listeners are attached here before connecting.
     */
    private void createVoiceCallSocket2(String url)
    {

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "enter createVoiceCallSocket(.) server url = " + url);

        // Only the first instance creates the socket, so a later instance keeps the URL the first
        // one used.
        if (mSocket != null)
            return;

        try
        {
            SSLContext sc = SSLContext.getInstance("TLS");
            // platform default trust managers
            sc.init(null, null, new SecureRandom());

            // Sets the default SSL context for every socket.io client created afterwards in the
            // process, not just this one.
            IO.setDefaultSSLContext(sc);

            IO.Options opts = new IO.Options();
            // forceNew makes IO.socket create a new Manager instead of reusing one that is cached
            // for the same URL.
            opts.forceNew = true;
            opts.reconnection = true;
            opts.secure = true;
            opts.sslContext = sc; // set custom SSLContext
            // Restricting transports to websocket skips HTTP long-polling.
            opts.transports = new String[]{"websocket"};
            mSocket = IO.socket(url, opts);
            if (mSocket == null)
            {
                Logger.debug(TVU_WEBRTC_VOICE_CALL, "mSocket  = null");
                return;
            }

            Logger.debug(TVU_WEBRTC_VOICE_CALL, "mSocket create = " + mSocket);

            // Registering these before connect() means the first connect event already triggers a
            // login.
            mSocket.on("connect", connectListener);
            mSocket.on("connect_error", connectErrorListener);
            mSocket.on("connect_timeout", connectTimeoutListener);
            mSocket.on("reconnect", reconnectListener);
            mSocket.connect();
        } catch (URISyntaxException e)
        {
            Logger.error(TVU_WEBRTC_VOICE_CALL, "uriSyntaxException:" + e.getMessage());
        } catch (NoSuchAlgorithmException e)
        {
            Logger.error(TVU_WEBRTC_VOICE_CALL, "noSuchAlgorithmException:" + e.getMessage());
        } catch (KeyManagementException e)
        {
            Logger.error(TVU_WEBRTC_VOICE_CALL, "KeyManagementException: " + e.getMessage());
        }
    }


    /**
     * Builds an IceCandidate from "sdpMid", "sdpMLineIndex" and "candidate" and adds it to the
     * peer's client. If a field is missing, the candidate is skipped and the error is logged.
     */
    private void applyIceCandidate(JSONObject data, PeerConnectionClient pcc)
    {

        try
        {

            // getInt also accepts a numeric string, so "0" is read as line index 0.
            IceCandidate mIceCandidate = new IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate"));

            Logger.debug(TVU_WEBRTC_VOICE_CALL, "mIceCandidate = " + mIceCandidate.toString());

            pcc.addRemoteIceCandidate(mIceCandidate);

        } catch (JSONException e2)
        {
            e2.printStackTrace();
        }

    }


    /**
     * Closes one peer's connection through the manager. hangUp follows it with
     * disposePeerConnection.
     */
    private void closePeerConnection(String name)
    {

        peerConnectionManager.closePeerConnection(name);

    }


    /**
     * Answers a remote offer. The remote description must be set before createAnswer, because an
     * answer can only be created once a remote offer has been set.
     */
    private void applyOfferAndCreateAnswer(JSONObject data, PeerConnectionClient pcc)
    {

        try
        {

            String from = data.getString("from");

            String sdp = data.getString("sdp");
            String type = data.getString("type");

            Logger.debug(TVU_WEBRTC_VOICE_CALL, "from:" + from + " sdp:" + sdp + " type:" + type);

            pcc.setRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp));

            pcc.createAnswer();

        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }

    }

    //send to remote user that I am ready to receive response
    private void sendAcceptResponse(String peerName)
    {

        // Produces {"to": peerName, "response": true}, which a remote peer's callResponseListener
        // reads to decide whether to send its offer.
        JSONObject msg = new JSONObject();
        try
        {
            msg.put("to", peerName);
            msg.put("response", true);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "emit_callResponse, msg =" + msg.toString());
        String data = msg.toString();
        // Runs on the dial thread, so the accept reply goes out in queue order relative to the
        // other signalling messages.
        mSocket.emit("call_response", data);
    }

    /**
     * Linear search that returns the first entry with a matching name, or null. A null peerName
     * throws, because equals is called on the argument.
     */
    private ConnectedPeer findConnectedPeer(String peerName)
    {
        for (ConnectedPeer peer : connectedPeers)
        {
            if (peerName.equals(peer.peerName))
            {
                return peer;
            }
        }
        return null;
    }


    /**
     * Second step of teardown, after closePeerConnection. The dial thread calls it alone when a
     * disconnectpeer message arrives.
     */
    private void disposePeerConnection(String name)
    {
        peerConnectionManager.disposePeerConnection(name);
    }


    /**
     * Sends an app-wide broadcast with action "decline_ifb" and the reason in the
     * "extra_decline_ifb" extra, so that other components can report the declined call.
     */
    private void broadcastDecline(String content)
    {

        Intent intent = new Intent("decline_ifb");
        intent.putExtra("extra_decline_ifb", content);
        context.sendBroadcast(intent);
    }


    /**
     * Maps each tracked peer's ICE state onto its status text and VoiceCallState. Connected peers
     * keep the speakerphone and outgoing audio running and refresh peerIceStats. Peers whose ICE
     * has failed, disconnected or closed are hung up and removed. Peers with no client are left in
     * the list unchanged.
     */
    private void refreshPeerStates()
    {

        PeerConnectionClient peerConnClient;
        String peerConnectionDebugInfo = "";

        // An empty list returns before stopAudioWhenIdle, so calling this with no peers never
        // stops audio.
        if (connectedPeers.isEmpty())
        {
            //no peers to refresh
            return;
        }

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "find current peerConnClient");
        // The CopyOnWriteArrayList iterator walks a snapshot, so removing the current peer inside
        // the loop does not disturb the iteration.
        Iterator<ConnectedPeer> it = connectedPeers.iterator();

        while (it.hasNext())
        {
            ConnectedPeer connectedPeer = it.next();

            // Looked up by name. A peer that has been dialled but has no client yet gets null and
            // keeps its current state.
            peerConnClient = PeerConnectionManager.findClient(connectedPeer.peerName);


            if (peerConnClient != null)
            {

                String ice_stage = peerConnClient.getIceConnectionState();
                if (ice_stage != null)
                {

                    // The client reports states as strings in the form
                    // "IceConnectionState:<NAME>". NEW and CHECKING both mean the connection is
                    // still being set up.
                    if (ice_stage.equals("IceConnectionState:NEW") || ice_stage.equals("IceConnectionState:CHECKING"))
                    {
                        connectedPeer.status = context.getString(R.string.str_multi_call_connecting);
                        connectedPeer.state = VoiceCallState.ICE_CONNECTING;
                    }

                    // Runs on every refresh while connected. Because the speaker and audio calls
                    // below are guarded, repeated refreshes do not restart anything.
                    if (ice_stage.equals("IceConnectionState:CONNECTED") || ice_stage.equals("IceConnectionState:COMPLETED"))
                    {
                        connectedPeer.status = context.getString(R.string.str_multi_call_calling);
                        connectedPeer.state = VoiceCallState.ICE_CALLING;

                        // audioManager is non-null once the constructor has run setSpeakerphone,
                        // so this switches the speaker back on if something has turned it off.
                        if (audioManager != null)
                        {
                            setSpeakerphone(true);
                        }
                        //start sending microphone audio
                        if (!sendingAudio)
                        {
                            // Restarts the outgoing audio that stopSendAudio ended, for example
                            // after the peer list was briefly empty.
                            startSendAudio();
                        }

                        PeerConnection pc = peerConnClient.getPeerConnection();

                        // getStats delivers its reports asynchronously to onComplete, so
                        // peerIceStats may be updated after this method has returned.
                        if (pc != null)
                            pc.getStats(new StatsObserver()
                            {
                                @Override
                                public void onComplete(StatsReport[] statsReports)
                                {
                                    // The googComponent report names the selected candidate pair.
                                    // Only a pair report that comes after it in the array can
                                    // match, since candidateName is null until then.
                                    String candidateName = null;
                                    for (StatsReport statsReport : statsReports)
                                    {
                                        if ("googComponent".equals(statsReport.type))
                                        {

                                            for (StatsReport.Value value : statsReport.values)
                                            {
                                                if (value.name.equals("selectedCandidatePairId"))
                                                {
                                                    candidateName = value.value;
                                                    break;
                                                }
                                            }
                                        } else if (candidateName != null && candidateName.equals(statsReport.id))
                                        {
                                            StringBuilder sb = new StringBuilder();
                                            for (StatsReport.Value value : statsReport.values)
                                            {
                                                if (value.name.equals("googLocalAddress"))
                                                {
                                                    sb.append("local[");
                                                    sb.append(value.value);
                                                    sb.append(":");
                                                }
                                                if (value.name.equals("googLocalCandidateType"))
                                                {
                                                    sb.append(value.value);
                                                    sb.append("]");
                                                    sb.append(",");
                                                }

                                                if (value.name.equals("googRemoteAddress"))
                                                {
                                                    sb.append("remote[");
                                                    sb.append(value.value);
                                                    sb.append(":");
                                                }
                                                if (value.name.equals("googRemoteCandidateType"))
                                                {
                                                    sb.append(value.value);
                                                    sb.append("]");
                                                }
                                            }
                                            // Once the selected pair has been formatted, the loop
                                            // stops and the rest of the reports are skipped.
                                            peerIceStats = sb.toString();
                                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "onComplete: " + peerIceStats);
                                            return;
                                        }
                                    }
                                }
                            }, null);
                    }

                    // Any of these three states ends the peer's call on this side.
                    if (ice_stage.equals("IceConnectionState:FAILED") || ice_stage.equals("IceConnectionState:DISCONNECTED") || ice_stage.equals("IceConnectionState:CLOSED"))
                    {
                        connectedPeer.status = context.getString(R.string.str_multi_call_disconnect);
                        connectedPeer.state = VoiceCallState.ICE_DISCONNECT;
                        // The status and state are set just before the entry is removed, so they
                        // matter only to code that already holds a reference to this object.
                        hangUp(connectedPeer.peerName);
                        connectedPeers.remove(connectedPeer);
                    }

                }

                peerConnectionDebugInfo = "peerConnClient is not null, ice_stage = " + ice_stage;

            } else
            {
                peerConnectionDebugInfo = "peerConnClient is null";
            }

            Logger.debug(TVU_WEBRTC_VOICE_CALL, peerConnectionDebugInfo);

        }


        Logger.debug(TVU_WEBRTC_VOICE_CALL, "IsPeerDisconnect: " + connectedPeers);

        // Stops audio if the removals above have emptied the list.
        stopAudioWhenIdle();

    }

    /**
     * Package-visible entry point used by connectListener on every connect.
     */
    static void retryLogin()
    {
        requestLogin2();
    }


    /**
     * Stops audio only when no peer is left. Removing one peer of several leaves audio running for
     * the rest.
     */
    private void stopAudioWhenIdle()
    {
        if (connectedPeers.isEmpty())
        {
            stopSendAudio();
        }
    }

    /**
     * Returns the shared live list, not a copy. hangUpAll relies on this when it clears the
     * returned list.
     */
    public static List<ConnectedPeer> getConnectedPeers()
    {
        return connectedPeers;
    }

    /**
     * Static accessor for the shared socket. It returns null before the first constructor call and
     * after unregisterLogin.
     */
    public static Socket getSocket()
    {
        return mSocket;
    }

    /**
     * Emits a login event with the device peer id and sets phoneLogin from the acknowledgement's
     * "success" field. A reply that is not valid JSON leaves phoneLogin as it was.
     */
    private static void requestLogin2()
    {

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "enter requestLogin()");
        // Reassigns the field to its own value.
        mSocket = VoiceCallManager.getSocket();

        JSONObject ja = new JSONObject();

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "peerID=" + devicePeerId);

        try
        {
            // A null devicePeerId still fits here, because JSONObject.put with a null value
            // removes the key instead of throwing.
            ja.put("username", devicePeerId);
            ja.put("passwd", devicePeerId);

        } catch (JSONException e)
        {
            // JSONObject.put throws only for invalid keys or non-finite numbers, neither of which
            // can occur with these string values.
            throw new RuntimeException(e);
        }

        // The acknowledgement runs on the socket's event thread, not the thread that called this
        // method.
        mSocket.emit("login", ja.toString(), new Ack()
        {

            @Override
            public void call(Object... args)
            {

                try
                {
                    JSONObject data = new JSONObject(args[0].toString());
                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "emit-->login return:" + data.toString());

                    boolean success = data.getBoolean("success");
                    if (success)
                    {
                        phoneLogin = true;
                    } else
                    {
                        phoneLogin = false;
                    }

                } catch (JSONException e)
                {

                }

            }
        });
        Logger.debug(TVU_WEBRTC_VOICE_CALL, "msocket emit");
    }

    /**
     * Non-null only between startDialThread and stopDialThread. stopDialThread sets it back to
     * null after the join.
     */
    private DialThread dialThread;
    /**
     * Volatile so that clearing it in stopDialThread is seen by the dial thread loop, which then
     * exits within one 500 ms sleep or one 50 ms wait step.
     */
    private volatile boolean dialThreadRunning = false;

    /**
     * Starts a new dial thread only if none is alive, so repeated calls to startDialing are
     * harmless.
     */
    private void startDialThread()
    {

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "start dial msg process thread");
        // A finished thread cannot be restarted, so a new DialThread is created whenever the old
        // one is dead.
        if (dialThread == null || !dialThread.isAlive())
        {
            dialThreadRunning = true;
            dialThread = new DialThread();
            dialThread.start();
        }
    }

    /**
     * Clears the running flag and joins, blocking the caller until the current message has been
     * handled and the loop has ended.
     */
    private void stopDialThread()
    {

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "stop dial msg process thread");
        if (dialThread != null)
        {
            try
            {
                // Clearing the flag before join is what lets the thread leave its loop. Reversing
                // the two would make join wait forever.
                dialThreadRunning = false;
                dialThread.join();
                dialThread = null;
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Closes and disposes of every tracked peer, then empties the shared list. Audio is not
     * stopped here.
     */
    public void hangUpAll()
    {
        List<ConnectedPeer> list = getConnectedPeers();
        for (ConnectedPeer item : list)
        {
            hangUp(item.peerName);
        }
        // Clears the shared static list itself, since getConnectedPeers returns the same object.
        list.clear();
    }

    /**
     * Closes the peer connection, then disposes of it. The entry in connectedPeers is left for the
     * caller to remove.
     */
    public void hangUp(String name)
    {
        closePeerConnection(name);
        disposePeerConnection(name);
    }

    /**
     * Stops the dial thread before hanging up, so no queued offer or candidate is applied to a
     * connection that is being closed. The thread stays stopped until startDialing is called
     * again, even when the list is null or empty.
     */
    public void hangUpList(LinkedList<String> peerNameList)
    {
        //stop processing signalling messages first
        stopDialThread();

        // The dial thread is stopped even when nothing is hung up.
        if (peerNameList == null || peerNameList.size() <= 0)
        {
            return;
        }
        for (int i = 0; i < peerNameList.size(); i++)
        {
            hangUp(peerNameList.get(i));
        }
    }

    /**
     * Appends one PeerComponent to destList for each non-null name in peerNameList, with the ICE
     * state turned into display text. Nothing in connectedPeers changes. destList is appended to,
     * not cleared.
     */
    public void collectPeerStates(LinkedList<String> peerNameList, LinkedList<PeerComponent> destList)
    {
        for (int i = 0; i < peerNameList.size(); i++)
        {

            PeerConnectionClient peerConnClient = PeerConnectionManager.findClient(peerNameList.get(i));
            String ICE_STAGE = null;

            // An ICE state that matches none of the three groups stays as the raw
            // "IceConnectionState:..." string. A null state stays null.
            if (peerConnClient != null)
            {

                ICE_STAGE = peerConnClient.getIceConnectionState();

                if (ICE_STAGE != null)
                {
                    if (ICE_STAGE.equals("IceConnectionState:NEW") || ICE_STAGE.equals("IceConnectionState:CHECKING"))
                    {
                        ICE_STAGE = context.getString(R.string.str_multi_call_connecting);
                    }

                    if (ICE_STAGE.equals("IceConnectionState:CONNECTED") || ICE_STAGE.equals("IceConnectionState:COMPLETED"))
                    {
                        ICE_STAGE = context.getString(R.string.str_multi_call_calling);
                    }

                    if (ICE_STAGE.equals("IceConnectionState:FAILED") || ICE_STAGE.equals("IceConnectionState:DISCONNECTED") || ICE_STAGE.equals("IceConnectionState:CLOSED"))
                    {
                        ICE_STAGE = context.getString(R.string.str_multi_call_disconnect);
                    }
                }

            } else
            {
                // A name with no client is reported as disconnected.
                ICE_STAGE = context.getString(R.string.str_multi_call_disconnect);
            }


            PeerComponent peerStatus = null;

            // A null name gets no entry in destList, so the result can be shorter than the input
            // list.
            if (peerNameList.get(i) != null)
            {
                Logger.debug(TVU_WEBRTC_VOICE_CALL, "add  peerComponent");
                peerStatus = new PeerComponent();
                peerStatus.setPeerName(peerNameList.get(i));
                peerStatus.setIceStage(ICE_STAGE);

                destList.add(peerStatus);
            }

            Logger.debug(TVU_WEBRTC_VOICE_CALL, "PEER:" + peerNameList.get(i) + ",  ICE_STAGE:" + ICE_STAGE);


        }

    }

    /**
     * Gets the AudioManager lazily on first use. The speakerphone setting is changed only when it
     * differs from the requested value.
     */
    public void setSpeakerphone(boolean on)
    {

        if (audioManager == null)
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        // Skipping the call when the value already matches keeps repeated refreshes from switching
        // the audio route again.
        if (audioManager.isSpeakerphoneOn() != on)
            audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Stops the dial thread. Queued signalling messages stay in SignalMsgProcess until the thread
     * is started again.
     */
    public void releaseDialing()
    {
        stopDialThread();
    }

    /**
     * Dials on a new named thread so the socket emit does not run on the caller's thread. Each
     * name is added to connectedPeers with no state, then one call_request is sent for all of
     * them.
     */
    public void dialPeers(final LinkedList<String> peers)
    {
        NamedThreadFactory.Builder threadFactoryBuilder = new NamedThreadFactory.Builder();
        threadFactoryBuilder.setNamePattern("Dial Call");

        threadFactoryBuilder.build().newThread(new Runnable()
        {
            @Override
            public void run()
            {
                // An empty list returns before any peer is added or anything is emitted.
                if (peers.size() <= 0)
                {
                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "peerList is empty");
                    return;
                }

                JSONObject ja = new JSONObject();
                JSONArray ids = new JSONArray();

                // Example: peers ["a", "b"] produce {"ids":["a","b"]} and two new ConnectedPeer
                // entries. Names that are already tracked are added again.
                for (int i = 0; i < peers.size(); i++)
                {
                    String peerId = peers.get(i);
                    ids.put(peers.get(i));

                    ConnectedPeer peer = new ConnectedPeer();
                    peer.peerName = peerId;
                    connectedPeers.add(peer);
                }

                try
                {
                    ja.put("ids", ids);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                Logger.debug(TVU_WEBRTC_VOICE_CALL, "call request json String:" + ja.toString());
                // Each peer replies separately. callResponseListener queues an offer for each
                // acceptance and removes the peer on a refusal.
                mSocket.emit("call_request", ja.toString());

            }
        }).start();

    }


    /**
     * Returns the "from" field of the most recent incoming call request, or "" when there has been
     * none.
     */
    public String getIncomingCaller()
    {
        if (pendingCallData != null)
        {
            // optString returns "" when the key is missing, so this never returns null.
            String name = pendingCallData.optString("from");
            return name;
        }

        return "";
    }

    /**
     * Starts the dial thread. Also used to restart it after hangUpList or releaseDialing.
     */
    public void startDialing()
    {
        startDialThread();
    }


    /**
     * Reports the volatile flag. It is true from startSendAudio until stopSendAudio has cleared
     * it.
     */
    public boolean isSendingAudio()
    {

        return sendingAudio;
    }

    /**
     * Refreshes every peer, which may remove peers and stop audio, and then derives peerCallActive
     * from what remains.
     */
    public void refreshCallState()
    {

        refreshPeerStates();

        // Set after the refresh, so peers removed during the refresh no longer count as active.
        peerCallActive = !connectedPeers.isEmpty();

    }

    /**
     * Guards against attaching the same listeners twice. unregisterLogin clears it.
     */
    private boolean loginRegistered = false;

    /**
     * Attaches the signalling listeners to the shared socket. This requires the constructor to
     * have created the socket, because a null socket throws here.
     */
    public void registerLogin()
    {
        if (loginRegistered)
        {
            return;
        }

        loginRegistered = true;

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "register_login");

        //register the signalling listeners
        mSocket = getSocket();
        // The event names must match the server's socket.io events, and unregisterLogin detaches
        // each of them by the same name.
        mSocket.on("login", loginListener);
        mSocket.on("call_request", callRequestListener);
        mSocket.on("answer", answerListener);
        mSocket.on("call_response", callResponseListener);
        mSocket.on("offer", offerListener);
        mSocket.on("ice", iceListener);
        mSocket.on("disconnectpeer", disconnectListener);

    }


    /**
     * Voice call
     */
    public void startSendAudio()
    {
        // A second call while a thread exists does nothing, so at most one audio thread runs.
        if (sendAudioThread == null)
        {
            Logger.debug(TVU_WEBRTC_VOICE_CALL, "start_sendAudio");
            sendingAudio = true;
            audioSwitched = false;
            sendAudioThread = new SendAudioThread();
            sendAudioThread.start();
        }

    }

    /**
     * Stops the audio thread and waits for it to finish, then clears the WebRTC send-thread id.
     * peerIceStats is cleared even when no thread is running.
     */
    public void stopSendAudio()
    {
        // Cleared whenever audio stops, so the stats show only the call that is current.
        peerIceStats = "";
        if (sendAudioThread != null)
        {

            Logger.debug(TVU_WEBRTC_VOICE_CALL, "stop_sendAudio");
            try
            {
                // Cleared before join so that the thread's loop can see the flag and end.
                sendingAudio = false;
                sendAudioThread.join();
                sendAudioThread = null;

                // set to 0 to stop sending it when idle.
                if (webRtcAudioRecord != null)
                {
                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "setSendAudioThreadId to 0");
                    // Id 0 is written only after the thread has ended and only if it ever found
                    // the WebRtcAudioRecord, because the thread registered its own id there.
                    WebRtcAudioRecord.setSendAudioThreadId(0);
                }


            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Disconnects the socket, detaches every listener that createVoiceCallSocket2 and
     * registerLogin attached except reconnectListener, and drops the shared socket. The next
     * VoiceCallManager constructor then builds a new one.
     */
    public void unregisterLogin()
    {
        if (!loginRegistered)
            return;

        loginRegistered = false;

        Logger.debug(TVU_WEBRTC_VOICE_CALL, "unregister_login");

        if (mSocket != null)
        {

            // Calling disconnect first stops new events before the listeners are detached.
            mSocket.disconnect();
            Logger.debug(TVU_WEBRTC_VOICE_CALL, "mSocket disconnect");
            mSocket.off("login", loginListener);
            mSocket.off("call_request", callRequestListener);
            mSocket.off("answer", answerListener);
            mSocket.off("call_response", callResponseListener);
            mSocket.off("offer", offerListener);
            mSocket.off("ice", iceListener);
            mSocket.off("disconnectpeer", disconnectListener);
            mSocket.off("connect", connectListener);
            mSocket.off("connect_error", connectErrorListener);
            mSocket.off("connect_timeout", connectTimeoutListener);
            // Static, so this clears the socket for every instance. sendAcceptResponse,
            // sendRejectResponse and dialPeers use mSocket without a null check.
            mSocket = null;
            phoneLogin = false;


        }
    }


    /**
     * Moves audio frames from the recorder's frameQueue into WebRTC's WebRtcAudioRecord while
     * sendingAudio is true. On its first pass it registers its own thread id with
     * WebRtcAudioRecord.
     */
    private class SendAudioThread extends Thread
    {

        @Override
        public void run()
        {

            try
            {
                // Waits 500 ms before taking any frames.
                Thread.sleep(500);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            while (sendingAudio)
            {
                TimedData timedData = null;
                try
                {
                    // The 20 ms poll timeout keeps the loop checking sendingAudio even when no
                    // frames arrive. The frame is removed from the queue whether or not it is
                    // written below.
                    timedData = AudioRecorder2.frameQueue.poll(20L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }


                // WebRTC creates the record object itself. This loop retries every 20 ms until it
                // exists, and the sendingAudio flag is not checked while it waits.
                webRtcAudioRecord = WebRtcAudioRecord.getWebRtcAudioRecord();

                while (webRtcAudioRecord == null)
                {
                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "in loop, mWebRtcAudioRecord.");
                    try
                    {
                        Thread.sleep(20L);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    webRtcAudioRecord = WebRtcAudioRecord.getWebRtcAudioRecord();
                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "mWebRtcAudioRecord = " + webRtcAudioRecord);

                }

                //register this thread as the audio source once
                if (!audioSwitched)
                {
                    // Runs once per thread, because startSendAudio resets audioSwitched to false
                    // before starting a new thread.
                    audioSwitched = true;
                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "set not switch to webrtc");
                    WebRtcAudioRecord.setAudioSwitchToWebRtc(false);

                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "mSendAudioThread id = " + sendAudioThread.getId());
                    // Registers this thread as the send-audio thread, which stopSendAudio later
                    // resets to 0.
                    WebRtcAudioRecord.setSendAudioThreadId(sendAudioThread.getId());
                }

                //send data to webrtc
                if (timedData != null && audioSwitched && sendingAudio && !connectedPeers.isEmpty())
                {
                    // Frames taken while the peer list is empty are dropped, not buffered, so a
                    // call hears only audio recorded after a peer was added.
                    webRtcAudioRecord.writeByteBuffer(timedData.data);
                }

            }

        }

    }


    /**
     * Handles every queued signalling message in order on one thread. Each message is tied to a
     * peer by its "from" field, and the thread waits until that peer's connection exists before
     * dispatching.
     */
    private class DialThread extends Thread
    {

        @Override
        public void run()
        {

            Thread.currentThread().setName("Dial-Thread");

            while (dialThreadRunning)
            {

                try
                {
                    // When the queue is empty, the thread sleeps 500 ms, so a new message can wait
                    // up to half a second before it is handled.
                    SignalMsgProcess.SignalMsg msg = SignalMsgProcess.getInstance().pollMsg();
                    if (msg == null)
                    {
                        Thread.sleep(500);
                        continue;
                    }

                    JSONObject data = new JSONObject(msg.content);
                    // A message without "from" throws JSONException here. It is logged and
                    // dropped, and the loop goes on to the next message.
                    String peerName = data.getString("from");
                    Logger.debug(TVU_WEBRTC_VOICE_CALL, "fetch msg, filter peerName:" + peerName);
                    // Gets or creates the client for this peer, so even a first call request makes
                    // sure a client exists before the reply is sent.
                    PeerConnectionClient pcc = PeerConnectionManager.obtainClient(peerName);


                    // Waits in 50 ms steps until the manager has a connection mapped for this
                    // client. Clearing dialThreadRunning ends the wait, and the message is then
                    // still dispatched below.
                    while (PeerConnectionManager.peerConnections.get(pcc) == null)
                    {
                        Logger.debug(TVU_WEBRTC_VOICE_CALL, "waiting for peerConnecton created");
                        if (!dialThreadRunning)
                        {
                            break;
                        }

                        try
                        {

                            Thread.sleep(50);
                        } catch (InterruptedException e)
                        {

                            e.printStackTrace();
                        }
                    }

                    // Example: an accepted outgoing call runs ST_CallResponse (create offer), then
                    // ST_Answer (set remote description), then ST_Ice for each candidate, all on
                    // this thread in arrival order.
                    switch (msg.type)
                    {
                        case ST_CallRequest:
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "process callRequest msg");
                            // Runs the accept reply on this thread, after the caller's client has
                            // been created above.
                            VoiceCallManager.this.sendAcceptResponse(peerName);
                            break;
                        case ST_CallResponse:
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "process callResponse msg, from peerName:" + peerName);
                            // Creates the local offer for a peer that accepted this device's call
                            // request.
                            pcc.createOffer();
                            break;
                        case ST_Offer:
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "process offer msg:" + data.toString());
                            applyOfferAndCreateAnswer(data, pcc);
                            break;
                        case ST_Answer:
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "process answer msg:" + data.toString());
                            applyRemoteSdp(data, pcc);
                            break;
                        case ST_Ice:
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "process Ice msg");
                            applyIceCandidate(data, pcc);
                            break;
                        case ST_DisconnectPeer:
                            Logger.debug(TVU_WEBRTC_VOICE_CALL, "process disconnectPeer msg");
                            // Disposes of the connection but does not close it first, unlike
                            // hangUp.
                            disposePeerConnection(peerName);
                            ConnectedPeer connItem = findConnectedPeer(peerName);

                            if (connItem != null)
                            {
                                connectedPeers.remove(connItem);
                            }

                            // Stops outgoing audio once the last peer has gone.
                            stopAudioWhenIdle();
                            break;
                    }


                } catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Hostname verifier that returns whatever the platform's default HttpsURLConnection verifier
     * decides for the same hostname and session.
     */
    public static class AcceptAllHostnameVerifier implements HostnameVerifier
    {

        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            // Fetches the default verifier on each call, so a default installed later through
            // HttpsURLConnection is used.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

    }


    /**
     * One tracked peer: its name, the status text shown to the user, and a VoiceCallState.
     * Equality depends on the name alone, so list removal and lookup treat entries with the same
     * name as equal.
     */
    public class ConnectedPeer
    {
        String peerName;
        String status;
        VoiceCallState state;

        /**
         * Compares only peerName, so a probe object holding just a name is enough to remove an
         * entry from connectedPeers.
         */
        @Override
        public boolean equals(@Nullable Object obj)
        {

            if (obj instanceof ConnectedPeer)
            {
                // Throws NullPointerException when this entry's peerName is null.
                return peerName.equals(((ConnectedPeer) obj).peerName);
            }

            return false;
        }

        @Override
        public String toString()
        {
            return "ConnectedPeer{" +
                    "peerName='" + peerName + '\'' +
                    ", status='" + status + '\'' +
                    ", state=" + state +
                    '}';
        }
    }

    /**
     * Call states stored on ConnectedPeer. refreshPeerStates sets the ICE values from the
     * connection state, and callRequestListener sets CALL_COMING for accepted incoming calls.
     */
    public enum VoiceCallState
    {
        CALL_PREPARE,
        /**
         * Set for an incoming call that has been accepted but has no ICE state yet. A repeat
         * request from the same caller in this state is accepted again.
         */
        CALL_COMING,
        CALL_IN,
        CALL_END,
        ICE_CONNECTING,
        ICE_CALLING,
        ICE_DISCONNECT,
        SOCKET_ERROR
    }

    //statistics
    public static String peerIceStats = "";

}
