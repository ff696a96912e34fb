/*
 * Registry of PeerConnectionClients keyed by peer name, kept in three static synchronized maps
 * that change together: client to name, client to connection, and connection to client.
 * obtainClient creates and registers a client with its connection on first use.
 * closePeerConnection only closes the connection, while disposePeerConnection removes every entry
 * and disposes it. The events target is static and is taken from CallInterface when an instance is
 * constructed, so an instance must exist before obtainClient creates a client.
 */
package com.gardario.android.foxshow.webrtc;

import android.content.Context;

import com.gardario.android.foxshow.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.PeerConnection;

/**
 * Keeps one PeerConnectionClient per peer name, with the maps that lead from a connection to its
 * client and from a client to its peer name and connection. Client events go to CallInterface.
 */
public class PeerConnectionManager {

	private static final String TAG = "TVUWebRtcPeerManager";

	public static final Map<PeerConnection, PeerConnectionClient> connectionToClient = Collections.synchronizedMap(new HashMap<PeerConnection, PeerConnectionClient>());
	public static final Map<PeerConnectionClient, String> clientToName = Collections.synchronizedMap(new HashMap<PeerConnectionClient, String>());
	public static final Map<PeerConnectionClient, PeerConnection> peerConnections = Collections.synchronizedMap(new HashMap<PeerConnectionClient, PeerConnection>());

	private static PeerConnectionClient.PeerConnectionEvents events;

	public PeerConnectionManager(Context context) {
		events = CallInterface.getInstance();
	}

	/** The client of the peer, null when there is none. */
	public static PeerConnectionClient findClient(String name) {
		// Iterating a synchronizedMap's entry set needs the map's own lock; the search is linear,
		// and the first entry with an equal name wins.
		synchronized (clientToName) {
			for (Map.Entry<PeerConnectionClient, String> entry : clientToName.entrySet()) {
				if (entry.getValue().equals(name)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/** The client of the peer, made with its connection when there is none. */
	public static synchronized PeerConnectionClient obtainClient(String name) {
		// Because the method is static synchronized, two obtainClient calls for the same name
		// cannot both miss and create two clients.
		PeerConnectionClient client = findClient(name);
		if (client == null) {
			Logger.debug(TAG, "create peer connection for " + name);
			client = new PeerConnectionClient(events);
			clientToName.put(client, name);
			PeerConnection connection = client.createPeerConnection();
			connectionToClient.put(connection, client);
			peerConnections.put(client, connection);
		}
		return client;
	}

	public void closePeerConnection(String name) {
		// With no client, findClient gives null, the lookup gives null and nothing is closed; a
		// found client stays registered until disposePeerConnection.
		PeerConnection connection = peerConnections.get(findClient(name));
		if (connection != null) {
			connection.close();
		}
	}

	/** Forgets the peer's client and releases its connection. */
	public void disposePeerConnection(String name) {
		PeerConnectionClient client = findClient(name);
		if (client == null) {
			return;
		}
		clientToName.remove(client);
		PeerConnection connection = peerConnections.remove(client);
		if (connection != null) {
			connectionToClient.remove(connection);
			connection.dispose();
		}
	}
}
