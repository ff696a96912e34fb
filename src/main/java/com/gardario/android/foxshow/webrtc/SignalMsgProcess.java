/*
 * Passes signaling messages from producers to a polling consumer through one shared queue, in
 * arrival order.
 */
package com.gardario.android.foxshow.webrtc;

import com.gardario.android.foxshow.util.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class SignalMsgProcess {


	private static SignalMsgProcess instance = new SignalMsgProcess();

	private BlockingQueue<SignalMsg> msgQueue = new LinkedBlockingDeque<SignalMsg>();

	public static SignalMsgProcess getInstance() {
		return instance;
	}
	
	public SignalMsg pollMsg(){
		SignalMsg signalMsg = null;
		try {
			// Waits at most 20 ms, so a caller looping on pollMsg gets null when no message
			// arrives in that time, and also null after an interrupt.
			signalMsg = msgQueue.poll(20, TimeUnit.MILLISECONDS);
			if(signalMsg!=null){
				Logger.debug("TVUWebRtcMsgProcess", "poll a msg for process");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return signalMsg;
	}

	public void addMsg(SignalType signalType,String json){
		SignalMsg msg = new SignalMsg();
		msg.type = signalType;
		msg.content = json;
		
		// The deque is created without a capacity, so its bound is Integer.MAX_VALUE and offer
		// does not block.
		msgQueue.offer(msg);
		Logger.debug("TVUWebRtcMsgProcess", "addMsg");
	}

	public static enum SignalType {
		ST_Login, ST_CallRequest, ST_CallResponse, ST_Offer, ST_Ice, ST_Answer,ST_DisconnectPeer
	}

	public static class SignalMsg {
		public SignalType type;
		public String content;
	}
}
