/*
 * Runs Wi-Fi Direct pairing: it advertises a local DNS-SD service named "_tvuanywhere", collects
 * peers that advertise the same name, connects to them in turn, and starts the engine's P2P server
 * and client once a group forms. A background monitor thread broadcasts custom intents every 5 to
 * 7 seconds, and onReceive turns those, together with the system P2P broadcasts, into calls to
 * findService, discoverPeers and stopDiscovery. The flags needReset, resetCount, discoverActive
 * and stopRequested are shared between that thread and the listener callbacks, which run on the
 * main looper. Calls go constructor, registerLocalService, findService, then stopService; each
 * public method except the constructor returns at once unless the static enabled flag is set.
 */
package com.gardario.android.foxshow;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.util.Logger;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class P2pService {
	
	private static boolean enabled = false;
	
	// Connection data
	private long sessionStartTime;
	private int resetCount, peerIndex;
	private boolean serviceRunning;
	private P2pMonitorThread monitorThread = new P2pMonitorThread();
	/**
	 * The monitor thread sleeps baseIntervalMs plus a random 0 to 1999 ms, so one cycle lasts 5000
	 * to 6999 ms.
	 */
	private int defaultIntervalMs = 5000, baseIntervalMs = defaultIntervalMs;
	private boolean discoverActive;
	private boolean needReset;
	private boolean stopRequested;
	boolean groupOwner;
	
	private long connectTime;
	private long lastActivityTime;	
	Random random = new Random();

	
	// Peer Data
	Map<String, String> serviceTxtRecord = new HashMap<String, String>();
	public List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	
	// Name of the device
	String deviceName = null;

	// Create system objects
	Context context = null;
	public WifiP2pManager p2pManager = null;
	public WifiP2pManager.Channel channel = null;
	WifiP2pManager.DnsSdTxtRecordListener txtRecordListener = null;
	WifiP2pManager.DnsSdServiceResponseListener serviceResponseListener = null;
	WifiP2pDnsSdServiceRequest serviceRequest = null;
	WifiP2pDnsSdServiceInfo localServiceInfo = null;

	private int groupOwnerIpAsInt(final WifiP2pInfo info) {
		final ByteBuffer buf = ByteBuffer.wrap(info.groupOwnerAddress.getAddress());
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf.getInt();
	}
	
	private void addPeer(final WifiP2pDevice peer) {
		boolean alreadyInList = false;

		final int peerCount = peers.size();
		// Peers are deduplicated by deviceName, not address; a later report with the same name
		// leaves the first stored entry in place.
		for (int i = 0; i < peerCount; i++) {
			WifiP2pDevice p = peers.get(i);
			if (peer.deviceName.equals(p.deviceName)) {
				alreadyInList = true;
				Logger.debug("TVUP2PService", "Found WiFi p2p device in our db:" + peer.deviceName);
				break;
			}
		}

		if (!alreadyInList) {
			Logger.debug("TVUP2PService", "add WiFi p2p device to our db:" + peer.deviceName);
			this.peers.add(peer);
		}
	}
		
	public P2pService(final Context ctx) {
		
		// Get the p2p service
		p2pManager = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
		// Passing the main looper makes every listener callback on this channel run on the main
		// thread.
		channel = p2pManager.initialize(ctx, ctx.getMainLooper(), null);
		
		// Persistent groups are cleared before discovery is set up, so old saved groups do not
		// interfere with new pairing.
		deletePersistentGroups();
		// Setup the service discovery
		serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
		initTxtRecordListener();
		initServiceResponseListener();
		context = ctx;		
		
	}

	private void logFailure(String tag, int reason) {
		final String reasonLog;
		// Maps WifiP2pManager failure codes to readable names; any other code is logged with its
		// number.
		switch (reason) {
		case WifiP2pManager.P2P_UNSUPPORTED:
			reasonLog = tag + " error P2P_UNSUPPORTED";
			break;
		case WifiP2pManager.BUSY:
			reasonLog = tag + " error BUSY";
			break;
		case WifiP2pManager.NO_SERVICE_REQUESTS:
			reasonLog = tag + " error NO_SERVICE_REQUESTS";
			break;
		case WifiP2pManager.ERROR:
			reasonLog = tag + " error ERROR";
			break;
		default:
			reasonLog = tag + " error unknown:" + reason;
			break;
		}
		Logger.debug("TVUP2PService", reasonLog);
	}
	
	private void stopDiscovery(boolean isRemoveRequest) {
		Logger.debug("TVUP2PService", "stopTVUServiceDiscovery");
		// Stop discovery
		
		p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Logger.debug("TVUP2PService", "success to stop stopPeerDiscovery");
				// The service request is removed only after peer discovery stops successfully; if
				// stopping fails, the request stays registered.
				p2pManager.removeServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
					
					 public void onSuccess() {
						 Logger.debug("TVUP2PService", "removeServiceRequest OK");
					 } 
					 public void onFailure(int code) {
						 logFailure("removeServiceRequest",code);
					 }
				 });
			}
			
			@Override
			public void onFailure(int reason) {
				logFailure("stopPeerDiscovery", reason);
			}
		});
	}

	// Connect to a peer
	private void connectToPeer(final WifiP2pDevice peer) {
		
		Logger.debug("TVUP2PService", "begin to connect to peer:" + peer.deviceName + " " + peer.status);
		
		// Invoke connect at framework layer
		// Check by current connection state
		final int status = peer.status;
		// Only a peer in AVAILABLE or an unlisted status goes on to connect; connected, invited,
		// unavailable and failed peers are skipped.
		if (status == WifiP2pDevice.CONNECTED) {
			Logger.debug("TVUP2PService", "peer connected:" + peer.deviceName);
			return;
		} else if (status == WifiP2pDevice.INVITED) {
			Logger.debug("TVUP2PService", "peer invited:" + peer.deviceName);
			return;
		} else if (status == WifiP2pDevice.UNAVAILABLE) {
			Logger.debug("TVUP2PService", "peer unavailable:" + peer.deviceName);
			return;
		} else if (status == WifiP2pDevice.FAILED) {
			Logger.debug("TVUP2PService", "peer stauts FAILED:" + peer.deviceName);
			return;
		}
		
		// Select peer connection settings
		final WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = peer.deviceAddress;

		// Push-button WPS setup, so no PIN is exchanged.
		config.wps.setup = WpsInfo.PBC;

		// Initiate peer connection
		p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					Logger.debug("TVUP2PService", "Connect callback success");
				}

				@Override
				public void onFailure(int reason) {
					logFailure("connect", reason);
				}
		});
	}

	private void logDeviceStatus(WifiP2pDevice peer) {
		String status;
		switch (peer.status) {
		case WifiP2pDevice.AVAILABLE:
			status = "device " + peer.deviceName + " status:AVAILABLE";
			break;
		case WifiP2pDevice.CONNECTED:
			status = "device " + peer.deviceName + " status:CONNECTED";
			break;
		case WifiP2pDevice.FAILED:
			status = "device " + peer.deviceName + " status:FAILED";
			break;
		case WifiP2pDevice.INVITED:
			status = "device " + peer.deviceName + " status:INVITED";
			break;
		case WifiP2pDevice.UNAVAILABLE:
			status = "device " + peer.deviceName + " status:UNAVAILABLE";
			break;
		default:
			status = "device " + peer.deviceName + " status:UNKNOWN";
			break;
		}
		Logger.debug("TVUP2PService", status);
	}

	private void discoverPeers() {
		final int peerCount = peers.size();
		long currentTime = System.currentTimeMillis();
		// lastActivityTime starts at 0 and is first set on a disconnect or a found connection, so
		// until then this timeout branch is the one taken.
		if ((currentTime - lastActivityTime) > (60 * 1000)) {
			Logger.debug("TVUP2PService", "Time out,NO connected peers, stop service discovery");
			requestDiscoveryReset();
			return;
		}

		// Clearing the latch here lets a later requestDiscoveryReset run again once the list has
		// emptied.
		if (peerCount == 0) {
			//We continuously to wait a peer to connect a client device
			//continuously to retry	
			stopRequested = false;
			return;
		}

		// Try to connect to a peer now...
		// Pick data server peer from the list of peers
		// Is there any peer connected as client?
		if (true == hasConnectedPeer()) {
			// Assume there is a connected peer device
			requestDiscoveryReset();
			lastActivityTime = currentTime;
			return;
		}
		
		if (TVUEngine.getInstance().haveActiveP2pClient() == 1) {
			Logger.debug("TVUP2PService", "Already have connected peers, stop service discovery");
			lastActivityTime = currentTime;
			requestDiscoveryReset();
			return;
		}

		// Round robin: peerIndex stays below peers.size() because clearing the list also sets it
		// to 0; with 3 peers and peerIndex 2, peers[2] is tried and the index wraps to 0.
		WifiP2pDevice peer = peers.get(peerIndex);

		// Setup state and start connect to peer
		connectToPeer(peer);
		peerIndex++;
		if (peerIndex == peerCount) {
			peerIndex = 0;
		}
	}

	private void deletePersistentGroups() {
		try {
			// Looks the method up by name among public methods and calls it for network ids 0 to
			// 31; if no such method exists nothing happens, and the first exception ends the
			// remaining calls.
			Method[] methods = WifiP2pManager.class.getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("deletePersistentGroup")) {
					// Delete any persistent group
					for (int netid = 0; netid < 32; netid++) {
						methods[i].invoke(p2pManager, channel, netid, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initServiceResponseListener() {
		serviceResponseListener = new WifiP2pManager.DnsSdServiceResponseListener() {
			@Override
			public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice resourceType) {
				Logger.debug("TVUP2PService", "onDnsSdServiceAvailable:" + instanceName + " regtype:" + registrationType + " restype:" + resourceType.deviceName);
				
				// Is the discovered service our TVU service?
				if(instanceName.equalsIgnoreCase("_tvuanywhere")) 
				{
					Logger.debug("TVUP2PService", "Find TVU anywhere service, device name:" + resourceType.deviceName);
					addPeer(resourceType);
				}
			}
		};
	}

	private void initTxtRecordListener() {
		txtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {
			@Override
			public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
				Logger.debug("TVUP2PService", "onDnsSdTxtRecordAvailable - domain:" + fullDomain + " device info:" + device.deviceName);
				Logger.debug("TVUP2PService", "onDnsSdTxtRecordAvailable -" + record.toString());
			}
		};
	}

	/**
	 * Scans the stored entries and stops at the first one that is CONNECTED or INVITED.
	 */
	private boolean hasConnectedPeer() {
		final int peerCount = peers.size();
		for (int i = 0; i < peerCount; i++) {
			WifiP2pDevice peer = peers.get(i);
			if (peer.status == WifiP2pDevice.CONNECTED) {
				Logger.debug("TVUP2PService", "be connected:" + peer.deviceName);				
				return true;
			}
			if(peer.status == WifiP2pDevice.INVITED) {
				Logger.debug("TVUP2PService", "be invited:" + peer.deviceName);
				return true;
			}
		}

		return false;
	}
	
	private void removeGroup() {
		// Remove any current group
		p2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
			
			
			public void onSuccess() {
				Logger.debug("TVUP2PService", "removeGroup onSuccess()");
			}

			public void onFailure(int reason) {
				logFailure("removeGroup", reason);
			}
		});
	}
	
	private void requestDiscoveryReset() {
		
		// Acts as a latch: only the first request after the flag is cleared stops discovery; later
		// ones return until discoverPeers sees an empty peer list.
		if(stopRequested==true) {
			return;
		}
		
		stopRequested = true;
		stopDiscovery(true);
	}
	
	private void requestConnectionDetails() {
		p2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
			
			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
				// The group owner passes 0 as the client address, while a client passes the
				// owner's address as an int; both sides also start the server.
				if(info.groupFormed && info.isGroupOwner) {
					groupOwner = true;
					connectTime = System.currentTimeMillis();
					sessionStartTime = connectTime;
					Logger.debug("TVUP2PService", deviceName + " We are group owner: address is " + info.groupOwnerAddress.getHostAddress());
					//start local video transmit server
					TVUEngine.getInstance().startWiFiP2pServer();
					TVUEngine.getInstance().startWiFiP2pClient(0);
				} else if (info.groupFormed) {
					Logger.debug("TVUP2PService", deviceName + " We are client, group address is " + info.groupOwnerAddress.getHostAddress());
					groupOwner = false;
					//start local aggregating player
					int groupOwnerIp = groupOwnerIpAsInt(info);

					TVUEngine.getInstance().startWiFiP2pServer();
					TVUEngine.getInstance().startWiFiP2pClient(groupOwnerIp);					
					connectTime = System.currentTimeMillis();
					sessionStartTime = connectTime;
				}
				
				// Group details are fetched only for logging.
				if(info.groupFormed) {
					requestGroupDetails();
				}
			}
		});
	}
	
	private void requestGroupDetails() {
		p2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
			
			@Override
			public void onGroupInfoAvailable(WifiP2pGroup group) {
				Logger.debug("TVUP2PService", "onGroupInfoAvailable:" + group.toString());
			}
		});
	}
	
	public void findService() {
		if (!enabled) {
			return;
		}

		Logger.debug("TVUP2PService", "findTVUService");
		// Init service discovery
		p2pManager.setDnsSdResponseListeners(channel, serviceResponseListener, txtRecordListener);
		p2pManager.addServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Logger.debug("TVUP2PService", "addServiceRequest success");
			}

			@Override
			public void onFailure(int code) {
				logFailure("addServiceRequest",code);
			}
		});

		// Start service discovery
		p2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Logger.debug("TVUP2PService", "discoverServices success");
				// Success makes the monitor thread start sending discover-peers broadcasts every
				// cycle.
				discoverActive = true;
			}
			
			@Override
			public void onFailure(int code) {
				logFailure("discoverServices", code);
				// NO_SERVICE_REQUESTS raises needReset and counts the attempt, so the monitor
				// thread rebroadcasts a reset that calls findService again while fewer than 10
				// attempts are counted.
				if(code == WifiP2pManager.NO_SERVICE_REQUESTS) {
					Logger.debug("TVUP2PService", "discoverServices P2P faild. NO_SERVICE_REQUESTS, reset it");
					stopDiscovery(true);
					needReset = true;
					resetCount++;
					discoverActive = false;
				} else if(code == WifiP2pManager.BUSY) {
					Logger.debug("TVUP2PService", "discoverServices P2P faild. BUSY, do nothing");
					// BUSY is treated as if discovery were running; any other failure leaves the
					// flags unchanged.
					discoverActive = true;
				}
			}
		});
	}
	
	public void onReceive(Context context, Intent intent) {
		if (!enabled) {
			return;
		}
		
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			Logger.debug("TVUP2PService", "-->Received intent: WIFI_P2P_CONNECTION_CHANGED_ACTION");
	
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

			// Connected means a group exists, so the roles are read and the engine is started in
			// requestConnectionDetails.
			if (networkInfo.isConnected()) {
				Logger.debug("TVUP2PService", "Connected to p2p network. Requesting network details");
				requestConnectionDetails();			
			} else {
				Logger.debug("TVUP2PService", "Disconnect from p2p network.");
				connectTime = 0;
				Logger.debug("TVUP2PService", "Clear p2p peer list.");
				// A disconnect restarts pairing from scratch: the list and index are cleared,
				// resetCount goes to 0 so resets are allowed again, and lastActivityTime opens a
				// new 60 second window.
				peers.clear();
				peerIndex = 0;
				
				stopDiscovery(true);
				
				needReset = true;
				resetCount = 0;
				discoverActive = false;
				lastActivityTime = System.currentTimeMillis();
				//stop local aggregating service
				TVUEngine.getInstance().stopWiFiP2pServer();
				TVUEngine.getInstance().stopWiFiP2pClient();
				
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			Logger.debug("TVUP2PService", "-->Received intent: WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");

			WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

			logDeviceStatus(device);
			
			// Stored only for use in log messages when connection details arrive.
			deviceName = device.deviceName;
			
			if(device.status == WifiP2pDevice.CONNECTED) {
				Logger.debug("TVUP2PService", "Connected to p2p network. Requesting network details");
				requestConnectionDetails();
			}

		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			Logger.debug("TVUP2PService", "-->Received intent: WIFI_P2P_PEERS_CHANGED_ACTION"); 	
			
			// Call WifiP2pManager.requestPeers() to get a list of current peers.Request available peers from the wifi p2p manager. This is an
			// asynchronous call and the calling activity is notified with a callback on PeerListListener.onPeersAvailable()
			//
			if (p2pManager != null) {
				// The system peer list is requested but not used; peers are added only from
				// service discovery responses through addPeer.
				p2pManager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
					@Override
					public void onPeersAvailable(WifiP2pDeviceList peers) {
						//we use self-made methods to arrange peers
					}
				});
			}					
			Logger.debug("TVUP2PService", "P2P peers changed");

		} else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			Logger.debug("TVUP2PService", "-->Received intent: WIFI_P2P_STATE_CHANGED_ACTION");

			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				Logger.debug("TVUP2PService", "WiFi P2P enabled");
			} else {
				Logger.debug("TVUP2PService", "WiFi P2P disabled");
			}
		} else if ("android.intent.action.TVU_DISCOV_PEERS".equals(action)) {
			Logger.debug("TVUP2PService", "-->Received intent: DISCOVERY_P2P_PEERS" + ", size:" + peers.size());
			discoverPeers();
		} else if("TVU_RESET_P2P_SERVICE".equals(action)) {
			Logger.debug("TVUP2PService", "-->Received intent: RESET_P2P_SERVICE");
			findService();
		} else if ("TVU_P2P_STOP_SERVICE".equals(action)) {
			Logger.debug("TVUP2PService", "-->Received intent: STOP_P2P_SERVICE");
			stopDiscovery(true);
		}
	}
	
	public void registerLocalService() {
		
		if (!enabled) {
			return;
		}

		serviceTxtRecord.put("available", "visible");

		// Register the TVU service -- Alive and visible on a Wi-Fi network
		localServiceInfo = WifiP2pDnsSdServiceInfo.newInstance("_tvuanywhere", "_presence._tcp", serviceTxtRecord);
		p2pManager.addLocalService(channel, localServiceInfo, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Logger.debug("TVUP2PService", "addLocalService success");
			}

			@Override
			public void onFailure(int code) {
				logFailure("addLocalService", code);
			}
		});
		
		serviceRunning = true;
		// monitorThread is one Thread object and a Thread can be started only once, so this method
		// works once per instance.
		monitorThread.start();
	}

	public void stopService() {
		
		if (!enabled) {
			return;
		}
		
		// Clear the service
		p2pManager.removeServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Logger.debug("TVUP2PService", "removeServiceRequest success");
			}

			@Override
			public void onFailure(int code) {
				logFailure("removeServiceRequest", code);
			}
		});

		// Unregister to the Wi-Fi network
		p2pManager.removeLocalService(channel, localServiceInfo, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Logger.debug("TVUP2PService", "removeLocalService success");
			}

			@Override
			public void onFailure(int code) {
				logFailure("removeLocalService", code);
			}
		});
		
		// Remove any current group
		removeGroup();
		
		// The loop checks this flag only at the top of each cycle, so join can block the caller
		// for up to one full sleep of about 7 seconds.
		serviceRunning = false;
		
		try {
			// The engine is stopped only after the monitor thread has ended, so no further reset
			// or discover broadcasts follow it.
			monitorThread.join();
			Logger.debug("TVUP2PService", "wait p2p monitor exit successfully");	
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			Thread.currentThread().interrupt();
		}
		
		TVUEngine.getInstance().stopWiFiP2pClient();
		TVUEngine.getInstance().stopWiFiP2pServer();		
	}
	
	private class P2pMonitorThread extends Thread {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Intent discoverIntent = new Intent("android.intent.action.TVU_DISCOV_PEERS");
			Intent resetIntent = new Intent("TVU_RESET_P2P_SERVICE");
			Intent stopIntent = new Intent("TVU_P2P_STOP_SERVICE"); 
						
			try {
				while (serviceRunning == true) {
					
					//1.Need reset service?
					if(needReset&&(resetCount<10)) {
						needReset = false;
						context.sendBroadcast(resetIntent);	
					}
					
					//2. Too many reset 
					if(resetCount>10) {
						requestDiscoveryReset();
					}				
					
					//3.Discover service when it is necessary
					if (discoverActive==true) {
						context.sendBroadcast(discoverIntent);		
					}
				
					Thread.sleep(baseIntervalMs + random.nextInt(2000));
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				Thread.currentThread().interrupt();
			} finally {
				Logger.debug("TVUP2PService", "exit p2pmonitor thread");				
			}
		}
	}
}
