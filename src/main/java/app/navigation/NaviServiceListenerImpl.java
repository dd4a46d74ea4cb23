/*
 * Bridges a client connection to a NavigationApi callback. write takes each incoming packet; for
 * API calls, handleApiCall reads big-endian parameters after the 16-byte header, calls the
 * matching callback method and writes a response that echoes the request's checksum. The public
 * update and post methods work the other way, building callback packets for map frames, route
 * guidance, audio, GPS, authentication results and app state. getSdkVersion picks the packet
 * shape: below 3, a bare header plus payload goes on the standard channel; from 3, a 30-byte
 * service-name field goes first and the packet is sent on the generic channel. Map frames are
 * throttled by shared counters that ack packets and version info update.
 */
package app.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import encoding.AppLifecycleState;
import navtypes.CallbackCommand;
import navtypes.Maneuver;
import navtypes.ManeuverType;
import navtypes.NaviApiCommand;
import navtypes.ParamBlock;
import navtypes.PoiCategory;

import app.taltevio.AbstractTalteVioListener;
import app.taltevio.Connection;
import app.taltevio.ConnectionListener;
import app.taltevio.DataBuffer;
import app.taltevio.MessageType;

import app.util.DeviceUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/*
 * Receives the packets coming from the client, routes API calls to the navigation callback and sends back the
 * responses. It also builds the callback packets (map frames, guidance updates, notifications) sent to the client.
 */
public class NaviServiceListenerImpl extends AbstractTalteVioListener {

	// Lock used for synchronization of ACK variables
	private final Object ackLock = new Object();

	// Lock used for synchronization of MAP variables
	private final Object mapLock = new Object();

	/**
	 * Target of every decoded API call. Its optional ConnectionListener and ExtendedNavigationApi
	 * sides decide whether service-name packets and generic commands can be served at all.
	 */
	private NavigationApi callback;
	/**
	 * Set to 1 by an eAckForMapFrame packet and cleared by checkMapAckStatus once it has used the
	 * ack to reopen the map link; writes are guarded by ackLock.
	 */
	public int ackReceived = 0;
	/**
	 * Counts frames handed to writeBulk since the last accepted ack. updateMap increments it and
	 * checkMapAckStatus resets it; writes are guarded by mapLock.
	 */
	public int mapPacketsSent = 0;
	/**
	 * 1 only after the client reports the second known version string. Only in that state does
	 * updateMap wait for acks; losing the connection clears it back to 0.
	 */
	public int isNewClient = 0;
	/**
	 * Stays 0 until an eVersionInfo packet or getSdkVersion sets it. Anything below 3 selects the
	 * plain 16-byte-header response layout.
	 */
	public int protocolVersion;
	private String naviLogTag = "CNaviSrvcListenerImpl";
	/**
	 * Keyed by the checksum field of outgoing requests; write looks incoming API responses up
	 * here.
	 */
	private Hashtable pendingResponses;

	/*
	 * Constructor. Gets the instance of the callback object which this service
	 * listener instance is supposed to use for the calls initiated by the
	 * client
	 */
	public NaviServiceListenerImpl(NavigationApi callback) {
		this.pendingResponses = new Hashtable();
		this.callback = callback;
		this.pendingResponses.clear();

	}

	/**
	 * Encodes the string as UTF-8 and adds a single 0 terminator, so the result is always one byte
	 * longer than the encoding. For example, "Main" gives 5 bytes and "" gives the single byte 0.
	 * The response builders call this once to size a packet and again to fill it, so both calls
	 * must yield the same length.
	 */
	private byte[] toNullTerminatedBytes(String str) {
		byte[] chars = str.getBytes(Charset.forName("UTF-8"));
	    Log.d (naviLogTag, "Character array size=" + chars.length);
	    byte[] out = new byte[chars.length + 1];
	    Log.d (naviLogTag, "Byte array size=" + out.length);
	    for(int i=0;i<chars.length;i++)
	    {
	    	out[i] = chars[i];
	    }
	    out[chars.length]=0; 
	    return out;
	}
	
	/**
	 * Re-wraps an older-format call that arrived on the generic channel so it can be handled as a
	 * normal API call. The outer packet holds a 16-byte header, a 4-byte inner opcode at offset 16
	 * and the parameters from offset 20. The rebuilt packet keeps the header shape, drops the
	 * inner opcode, and so is 4 bytes shorter.
	 */
	private void handleLegacyCall(byte[] buff, int opcode) {
		// The total size sits big-endian in the first int of the outer header.
		int size = ByteBuffer.wrap(buff).getInt(0);
		// Below 20 there would be no room for the header and inner opcode. Above the array length,
		// the copy further down would read past the received bytes.
		if (size < 20 || size > buff.length) {
			Log.d(naviLogTag, "Invalid legacy packet size: " + size);
			return;
		}
		// Example: size 28 gives a 24-byte packet, whose 16-byte header is followed by the 8
		// parameter bytes that sat at outer offsets 20 to 27.
		byte[] data = new byte[size - 4];
		// The outer checksum at offset 12 is carried over, so the response built by handleApiCall
		// echoes the value the client sent.
		writeHeader(data, size - 4, MessageType.eApiCall.ordinal(), opcode, ByteBuffer.wrap(buff).getInt(12));
		// Copies size - 20 bytes, which is exactly the parameter block after the skipped inner
		// opcode.
		System.arraycopy(buff, 20, data, 16, data.length - 16);
		Log.d(naviLogTag, "recalling Legacy impl: ");
		// Recurses into the normal dispatcher, so the legacy command is answered with its own
		// response layout and channel.
		handleApiCall(data, data.length);
	}

	/*
	 * Fetch the service name identifier that clients register for receiving
	 * notifications, padded to a 30 byte field
	 */
	private byte[] getServiceNameBytes() {
		// Returns null in three cases: the callback is not a ConnectionListener, it reports no
		// name, or the UTF-8 name has 30 bytes or more. Every caller treats null as a reason to
		// drop the packet.
		String serviceName = null;
		if(callback instanceof ConnectionListener){
			serviceName = ((ConnectionListener) callback).GetServiceClass();
		}
		if (TextUtils.isEmpty(serviceName)) {
			Log.d(naviLogTag, "ERROR:: Notification can be posted only if service name is returned in GetServiceClass()");
			return null;
		}
		byte[] serviceNameBytes = serviceName.getBytes(Charset.forName("UTF-8"));
		// At most 29 bytes are accepted, so the zero-filled 30-byte field keeps at least one
		// trailing 0 after the name.
		if (serviceNameBytes.length >= 30) {
			Log.d(naviLogTag, "ERROR:: Service name should be less than 30 bytes in length");
			return null;
		}
		// A new array is zero-filled, so a short name such as "nav" (3 bytes) is followed by 27
		// zero bytes.
		byte[] serviceNameField = new byte[30];
		System.arraycopy(serviceNameBytes, 0, serviceNameField, 0, serviceNameBytes.length);
		return serviceNameField;
	}

	/**
	 * Formats each byte as two uppercase hex digits followed by a space, for logging only. For
	 * example, byte -1 masks to 255 and becomes "FF", and byte 10 becomes "a", then "A", then "0A"
	 * after padding.
	 */
	private static String toHexString(byte[] buf) {
		String ret = "";
		String tmp = "";

		// Buffers of 2048 bytes or more are not expanded; only a fixed message is returned, so
		// large frames do not flood the log.
		if (buf.length < 2048) {
			for (int i = 0; i < buf.length; i++) {
				tmp = Integer.toString(0xff & buf[i], 16).toUpperCase();
				if (tmp.length() % 2 != 0)
					tmp = "0" + tmp;
				ret += tmp + " ";
			}
		} else {
			ret = "Buffer too long to be printed!!";
		}
		return ret;
	}

	// MapAckCheck
	/*
	 * returns 1 while a new client has not yet acknowledged the sent map
	 * frames, 0 otherwise
	 */
	public int checkMapAckStatus() {
		// Gating applies only when the version handshake marked the client as new. For other
		// clients the method always returns 0 and frames flow freely.
		if (1 == isNewClient) {
			Log.d(naviLogTag, "New Client, MapAckCheck Mandatory");
			// The first 10 frames after a reset go out without waiting. From the tenth onward,
			// each frame needs the client's ack.
			if (mapPacketsSent >= 10) {
				// An ack opens a new window: both counters go back to 0, so the next 10 frames are
				// sent before waiting again.
				if (1 == ackReceived) {
					Log.d(naviLogTag, "ACK is recieved ");
					synchronized (ackLock) {
						ackReceived = 0;
					}
					synchronized (mapLock) {
						mapPacketsSent = 0;
					}
					return 0;
				} else {
					Log.d(naviLogTag, "Waiting for the ACK ");
					// Returning 1 makes updateMap drop the current frame. The link stays closed
					// until an eAckForMapFrame packet sets ackReceived.
					return 1;
				}
			}
		} else {
			Log.d(naviLogTag, "Old Client, MapAckCheck not Necessary");
		}
		return 0;
	}

	/*
	 * The method that can be called by the app to appropriately add the header
	 * and fields required for a notification. The caller needs to send only the
	 * payload and its size.
	 */
	public void postGenericNotification(short payloadSize, byte[] payload) {
		// Final packet layout: a 30-byte service name, then a 16-byte header whose size covers the
		// whole packet, then the payload. For example, the 16-byte app-state body gives 30 + 16 +
		// 16 = 62 bytes.
		byte[] serviceNameBytes = getServiceNameBytes();
		if (serviceNameBytes == null) {
			return;
		}
		int totalPktSize = serviceNameBytes.length + 16 + payloadSize;
		Log.d(naviLogTag, "Packet Size (service name + header + payload): " + totalPktSize);
		Log.d(naviLogTag, "Payload bytes :" + toHexString(payload));
		// Only payloadSize bytes are copied from payload, so the caller must pass a size no larger
		// than the array.
		byte[] totalPkt = allocateBuffer(totalPktSize);
		// Copy the service name to the buffer
		System.arraycopy(serviceNameBytes, 0, totalPkt, 0, serviceNameBytes.length);
		int seqNum = nextSequence();
		byte[] headerBuffer = new byte[16];
		// Each notification takes a fresh sequence number as its checksum field, rather than
		// echoing one from the client.
		writeHeader(headerBuffer, totalPktSize, MessageType.eCallback.ordinal(), CallbackCommand.ePostGenericNotification.ordinal(), seqNum);
		// Copy the generic notification header after the service name
		System.arraycopy(headerBuffer, 0, totalPkt, serviceNameBytes.length, 16);
		// copy the actual payload
		System.arraycopy(payload, 0, totalPkt, serviceNameBytes.length + 16, payloadSize);
		// With no connection, the notification is dropped silently; the method returns nothing, so
		// callers cannot tell.
		Connection connObj = getConnection();
		if (connObj != null) {
			Log.d(naviLogTag, "postGenericNotification: writing bytes: " + toHexString(totalPkt));
			connObj.writeGen(totalPkt, totalPktSize);
			Log.d(naviLogTag, "Written Data to connobj");
		}
	}

	/**
	 * Dispatches one API-call packet by the opcode in its header. Each known command reads its
	 * parameters big-endian from offset 16, calls the callback, and writes a response with the
	 * same opcode and the request's checksum. It returns the callback's result, or -1 when the
	 * opcode is unknown, a service name is needed but missing, no connection exists, or the write
	 * reports -1.
	 */
	int handleApiCall(byte[] buff, int buffSize) {

		Log.d(naviLogTag, "API Call Received\n");
		int opcode = readOpcode(buff);
		NaviApiCommand[] commands = NaviApiCommand.values();
		// The opcode indexes NaviApiCommand.values() by ordinal, so anything outside that range is
		// rejected before indexing.
		if (opcode < 0 || opcode >= commands.length) {
			Log.d(naviLogTag, "Unknown opcode: " + opcode);
			return -1;
		}
		NaviApiCommand commandCode = commands[opcode];
		int ret;

		switch (commandCode) {

			// Guidance start and stop responses depend on the SDK version. Below 3 the response is
			// a 20-byte packet on the standard channel. From 3 it is a 50-byte packet: 30-byte
			// service name, 16-byte header, 4-byte status, sent on the generic channel.
			case eSTOPGUIDANCE: {
				Log.d(naviLogTag, "STOPGUIDANCE called");
				ret = callback.StopGuidance();

				// The checksum from the request is echoed in the response header so the client can
				// match it with its call.
				int checksum = readChecksum(buff);
				byte[] retbuff = null;
				int retBuffSize = 0;
				// getSdkVersion may raise protocolVersion to 3 as a side effect, so later checks
				// in this case see the same or a higher value.
				if(getSdkVersion() < 3){
					retBuffSize = 20;
					retbuff = allocateBuffer(retBuffSize);
					writeHeader(retbuff, retBuffSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSTOPGUIDANCE.ordinal(), checksum);
					ByteBuffer.wrap(retbuff).putInt(16, ret);
				} else {
					byte[] serviceNameBytes = getServiceNameBytes();
					if (serviceNameBytes == null) {
						return -1;
					}
					// With the fixed 30-byte name field this is always 30 + 16 + 4 = 50.
					retBuffSize = serviceNameBytes.length + 16 + 4;
					retbuff = allocateBuffer(retBuffSize);
					// Copy the service name to the buffer
					System.arraycopy(serviceNameBytes, 0, retbuff, 0, serviceNameBytes.length);
					byte[] headerBuffer = new byte[16];
					writeHeader(headerBuffer, retBuffSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSTOPGUIDANCE.ordinal(), checksum);
					// Copy the header after the service name
					System.arraycopy(headerBuffer, 0, retbuff, serviceNameBytes.length, 16);
					// The status follows the service name and header, at offset 46.
					ByteBuffer.wrap(retbuff).putInt((serviceNameBytes.length + 16), ret);
				}

				Connection connObj = getConnection();
				if (connObj != null) {
					// The two ifs pick exactly one channel; they match the layout chosen above,
					// because the version can only rise between the checks.
					if (getSdkVersion() < 3) {
						int retval = connObj.writeStd(retbuff, retBuffSize);
						if (retval == -1) {
							return -1;
						}
					}
					if (getSdkVersion() >= 3) {
						int retval = connObj.writeGen(retbuff, retBuffSize);
						if (retval == -1) {
							return -1;
						}
					}
				} else {
					Log.d(naviLogTag, "eSTOPGUIDANCE  connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSTARTGUIDANCE: {
				Log.d(naviLogTag, "STARTGUIDANCE called sdkversion: "+getSdkVersion());
				// Request layout: update interval as a short at offset 16 and the additional-info
				// flag as a short at 18.
				short msInterval = ByteBuffer.wrap(buff).getShort(16);
				short addlInfoFlag = ByteBuffer.wrap(buff).getShort(18);
				Log.d(naviLogTag, "addlInfoFlag = " + addlInfoFlag);
				Log.d(naviLogTag, "msInterval = " + msInterval);
				//Start your guidance updates here
				ret = callback.StartGuidance(msInterval, addlInfoFlag);

				int checksum = readChecksum(buff);
				byte[] retbuff = null;
				int retBuffSize = 0;
				if(getSdkVersion() < 3){
					retBuffSize = 20;
					retbuff = allocateBuffer(retBuffSize);
					writeHeader(retbuff, retBuffSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSTARTGUIDANCE.ordinal(), checksum);
					ByteBuffer.wrap(retbuff).putInt(16, ret);
				} else {
					byte[] serviceNameBytes = getServiceNameBytes();
					if (serviceNameBytes == null) {
						return -1;
					}
					retBuffSize = serviceNameBytes.length + 16 + 4;
					retbuff = allocateBuffer(retBuffSize);
					// Copy the service name to the buffer
					System.arraycopy(serviceNameBytes, 0, retbuff, 0, serviceNameBytes.length);
					byte[] headerBuffer = new byte[16];
					writeHeader(headerBuffer, retBuffSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSTARTGUIDANCE.ordinal(), checksum);
					// Copy the header after the service name
					System.arraycopy(headerBuffer, 0, retbuff, serviceNameBytes.length, 16);
					ByteBuffer.wrap(retbuff).putInt((serviceNameBytes.length + 16), ret);
				}

				Connection connObj = getConnection();
				if (connObj != null) {
					if (getSdkVersion() < 3) {
						int retval = connObj.writeStd(retbuff, retBuffSize);
						if (retval == -1) {
							return -1;
						}
					}
					if (getSdkVersion() >= 3) {
						int retval = connObj.writeGen(retbuff, retBuffSize);
						if (retval == -1) {
							return -1;
						}
					}
				} else {
					Log.d(naviLogTag, "eSTARTGUIDANCE connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSTARTMAPUPDATE: {
				Log.d(naviLogTag, "STARTMAPUPDATE called");
				// Five consecutive shorts from offset 16: format, content, frames per second,
				// width and height, ending at offset 25.
				short formatFlag = ByteBuffer.wrap(buff).getShort(16);
				short contentFlag = ByteBuffer.wrap(buff).getShort(18);
				short fps = ByteBuffer.wrap(buff).getShort(20);
				short frameWidth = ByteBuffer.wrap(buff).getShort(22);
				short frameHeight = ByteBuffer.wrap(buff).getShort(24);
				Log.d(naviLogTag, "formatFlag = " + formatFlag);
				Log.d(naviLogTag, "contentFlag = " + contentFlag);
				Log.d(naviLogTag, "fps = " + fps);
				Log.d(naviLogTag, "frameWidth = " + frameWidth);
				Log.d(naviLogTag, "frameHeight = " + frameHeight);

				//Call your map mode enabling code here
				int checksum = readChecksum(buff);
				ret = callback.StartMapUpdate(formatFlag, contentFlag, fps, frameWidth, frameHeight);

				// Plain 20-byte response on the standard channel whatever the SDK version: header,
				// then the callback's int result at offset 16.
				byte[] retbuff = allocateBuffer(20);
				writeHeader(retbuff, 20, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSTARTMAPUPDATE.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 20);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSTARTMAPUPDATE connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSTOPMAPUPDATE: {
				Log.d(naviLogTag, "STOPMAPUPDATE called");
				int checksum = readChecksum(buff);
				//Call your map mode disabling code here
				ret = callback.StopMapUpdate();
				byte[] retbuff = allocateBuffer(20);
				writeHeader(retbuff, 20, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSTOPMAPUPDATE.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 20);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSTOPMAPUPDATE connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSTOPGUIDANCEUPDATE: {
				Log.d(naviLogTag, "STOPGUIDANCEUPDATE called");
				int checksum = readChecksum(buff);
				ret = callback.StopGuidanceUpdate();
				byte[] retbuff = allocateBuffer(20);
				writeHeader(retbuff, 20, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSTOPGUIDANCEUPDATE.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 20);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSTOPGUIDANCEUPDATE connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eAckForMapFrame: {
				// Only the frame number byte at offset 16 is read, and only for logging. Any ack
				// reopens the map link, whichever frame it names.
				byte frameNum = ByteBuffer.wrap(buff).get(16);
				readChecksum(buff);
				//Called when the client has received the last screen transmitted.
				Log.d(naviLogTag, "Ack received for Frame = " + frameNum);
				// This is the flag that checkMapAckStatus waits for once 10 frames are
				// outstanding.
				synchronized (ackLock) {
					ackReceived = 1;
				}
				// No response packet is written for an ack; 1 is returned directly to write.
				return 1;
			}

			case eVersionInfo: {
				Log.d(naviLogTag, "Version info API is received: " + buff.length);
				// Everything after the header, including the trailing terminator, is handed to
				// decodeString.
				byte[] versionBuff = new byte[buff.length - 16];
				System.arraycopy(buff, 16, versionBuff, 0, buff.length - 16);
				try {
					// decodeString throws on an empty body, and that case lands in the catch below
					// and returns -1.
					String version = decodeString(versionBuff);
					Log.d(naviLogTag, "Version info: " + version);
					// Known version strings map to protocol versions 1, 2 and 3. Only version 2
					// sets isNewClient and so turns on map ack gating. An unrecognized string
					// changes nothing but still returns 1.
					if (version.equalsIgnoreCase("DDMMYYY")) {
						Log.d(naviLogTag, "Version received is 1.0 ");
						protocolVersion = 1;
					} else if (version.equalsIgnoreCase("20170113")) {
						Log.d(naviLogTag, "Version received is 2.0 ");
						isNewClient = 1;
						protocolVersion = 2;
					} else if (version.equalsIgnoreCase("20170802")) {
						Log.d(naviLogTag, "Version received is 3.0 ");
						protocolVersion = 3;
					} else {
						Log.d(naviLogTag, "Some other version ");
					}
					return 1;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}

			case eSHOWROUTEPREVIEW: {
				Log.d(naviLogTag, "SHOWROUTEPREVIEW called");
				// A single signed byte at offset 16 carries the on/off value passed to the
				// callback unchanged.
				byte onOff = ByteBuffer.wrap(buff).get(16);
				int checksum = readChecksum(buff);
				Log.d(naviLogTag, "onOff = " + onOff);
				//Enables/disables route preview map in your app
				ret = callback.ShowRoutePreview(onOff);
				byte[] retbuff = allocateBuffer(20);
				writeHeader(retbuff, 20, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSHOWROUTEPREVIEW.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 20);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSHOWROUTEPREVIEW connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eGETSAVEDDESTINATIONS: {
				Log.d(naviLogTag, "GETSAVEDDESTINATIONS");
				int checksum = readChecksum(buff);
				// Request layout: list flag, start index and item count as shorts at offsets 16,
				// 18 and 20.
				short listFlag = ByteBuffer.wrap(buff).getShort(16);
				short itemIndex = ByteBuffer.wrap(buff).getShort(18);
				short itemCnt = ByteBuffer.wrap(buff).getShort(20);
				// One-element arrays act as out-parameters that the callback fills in; they stay 0
				// if it does not.
				short[] list_ref = new short[1];
				short[] item_count = new short[1];
				short[] remaining_items = new short[1];
				ArrayList<String> data = new ArrayList<String>();

				ret = callback.GetSavedDestinations(listFlag, itemIndex, itemCnt,
						list_ref, item_count, remaining_items, data);
				Log.d(naviLogTag, "After calling GetSavedDestinations. List ref = " + list_ref[0] + " Item count=" + item_count[0] + " RemainingItems=" + remaining_items[0]);
				// The 26 bytes are the 16-byte header, a 4-byte status and three 2-byte shorts.
				// Each returned string then adds its UTF-8 length plus 1; for example, "Home" and
				// "Work" give 26 + 5 + 5 = 36.
				int packetSize = 26;
				for (int i = 0; i < data.size(); i++) {
					packetSize = packetSize + toNullTerminatedBytes(data.get(i)).length;
				}

				byte[] retbuff = allocateBuffer(packetSize);
				Log.d(naviLogTag, "GetSavedDestinations PacketSize=" + packetSize + " " + retbuff.length);
				writeHeader(retbuff, packetSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eGETSAVEDDESTINATIONS.ordinal(), checksum);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				int payloadSize = packetSize - 16;
				// The payload is built separately and copied in after the header, so ByteBuffer's
				// relative puts can start at 0.
				byte[] tmpbuff = new byte[payloadSize];
				ByteBuffer tmpbuffptr = ByteBuffer.wrap(tmpbuff);

				tmpbuffptr.putInt(ret);//status
				tmpbuffptr.putShort(list_ref[0]);
				tmpbuffptr.putShort(item_count[0]);
				tmpbuffptr.putShort(remaining_items[0]);

				//need to pass list of strings here
				for (int i = 0; i < data.size(); i++) {
					Log.d(naviLogTag, i + "th element=" + data.get(i));
					// The strings are written back to back, each ending in a 0 byte, in list
					// order; the client splits them on those terminators.
					tmpbuffptr.put(toNullTerminatedBytes(data.get(i)));
				}

				System.arraycopy(tmpbuff, 0, retbuff, 16, payloadSize);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, packetSize);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eGETSAVEDDESTINATIONS connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eGETPOILIST: {
				Log.d(naviLogTag, "GETPOILIST");
				int checksum = readChecksum(buff);
				// Request layout: category ordinal as an int at 16, keyword size as a short at 20,
				// then shorts at 24, 26 and 28 for index, count and maximum remaining items. Bytes
				// 22 and 23 are not read.
				int poiCatIndex = ByteBuffer.wrap(buff).getInt(16);
				PoiCategory[] poiCategories = PoiCategory.values();
				// The category is an ordinal of PoiCategory. An out-of-range value returns -1
				// without sending any response.
				if (poiCatIndex < 0 || poiCatIndex >= poiCategories.length) {
					Log.d(naviLogTag, "Unknown POI category: " + poiCatIndex);
					return -1;
				}
				PoiCategory poiCat = poiCategories[poiCatIndex];
				short keywordSize = ByteBuffer.wrap(buff).getShort(20);
				short itemIndex = ByteBuffer.wrap(buff).getShort(24);
				short itemCnt = ByteBuffer.wrap(buff).getShort(26);
				short maxRemainingItems = ByteBuffer.wrap(buff).getShort(28);
				short[] list_ref = new short[1];
				short[] item_count = new short[1];
				short[] remaining_items = new short[1];

				ArrayList<String> data = new ArrayList<String>();
				ret = callback.GetPOIList(poiCat, keywordSize, itemIndex, itemCnt, maxRemainingItems, list_ref, item_count, remaining_items, data);
				Log.d(naviLogTag, "After calling eGETPOILIST. List ref = " + list_ref[0] + " listSize=" + item_count[0] + " RemainingItems=" + remaining_items[0]);
				// Same response shape as saved destinations: header, status, list ref, item count,
				// remaining items, then the terminated strings.
				int packetSize = 26;
				for (int i = 0; i < data.size(); i++) {
					packetSize = packetSize + toNullTerminatedBytes(data.get(i)).length;
				}

				byte[] retbuff = allocateBuffer(packetSize);
				Log.d(naviLogTag, "GETPOILIST PacketSize=" + packetSize + " " + retbuff.length);
				writeHeader(retbuff, packetSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eGETPOILIST.ordinal(), checksum);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				int payloadSize = packetSize - 16;
				byte[] tmpbuff = new byte[payloadSize];
				ByteBuffer tmpbuffptr = ByteBuffer.wrap(tmpbuff);

				tmpbuffptr.putInt(ret);//status
				tmpbuffptr.putShort(list_ref[0]);
				tmpbuffptr.putShort(item_count[0]);
				tmpbuffptr.putShort(remaining_items[0]);

				//need to pass list of strings here
				for (int i = 0; i < data.size(); i++) {
					Log.d(naviLogTag, i + "th element=" + data.get(i));
					tmpbuffptr.put(toNullTerminatedBytes(data.get(i)));
				}

				System.arraycopy(tmpbuff, 0, retbuff, 16, payloadSize);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, packetSize);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eGETPOILIST connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSETSAVEDDESTINATION: {
				Log.d(naviLogTag, "SETSAVEDDESTINATION called");
				// Request layout: list reference short at offset 16 and item index short at 18;
				// the response is the 20-byte status packet.
				short list_ref = ByteBuffer.wrap(buff).getShort(16);
				short item_index = ByteBuffer.wrap(buff).getShort(18);
				int checksum = readChecksum(buff);
				Log.d(naviLogTag, "listRef = " + list_ref + " item_index = " + item_index);

				ret = callback.SetSavedDestination(list_ref, item_index);
				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSETSAVEDDESTINATION.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSETSAVEDDESTINATION connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSETDESTINATION: {
				Log.d(naviLogTag, "SETDESTINATION called");

				int checksum = readChecksum(buff);
				// Same request and response shape as SETSAVEDDESTINATION; only the callback
				// differs.
				short list_ref = ByteBuffer.wrap(buff).getShort(16);
				short item_index = ByteBuffer.wrap(buff).getShort(18);
				Log.d(naviLogTag, "listRef = " + list_ref + " item_index = " + item_index);

				ret = callback.SetDestination(list_ref, item_index);
				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSETDESTINATION.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSETDESTINATION connObj is NULL ");
					return -1;
				}
				return ret;

			}

			case eSEARCHDESTINATION: {
				Log.d(naviLogTag, "SEARCHDESTINATION called");
				ParamBlock params = new ParamBlock();

				// Everything after the 16-byte header is handed to ParamBlock.parse, which
				// interprets the search parameters.
				byte[] tempBuf = copyBody(buff);
				params.parse(tempBuf);

				int checksum = readChecksum(buff);
				short[] listRef = new short[1];
				short[] itemCount = new short[1];
				ArrayList<String> data = new ArrayList<String>();

				ret = callback.SearchDestination(params, listRef, itemCount, data);
				if (data.size() > 0) {
					Log.d(naviLogTag, "After calling Searchdestination. Item count=" + itemCount[0] + " data=" + data.get(0) + " listRef=" + listRef[0]);
				}
				// Header, status, list reference and item count. Unlike the list queries there is
				// no remaining-items field, so the base is 24, not 26.
				int packetSize = 16 + 4 + 2 + 2;
				for (int i = 0; i < data.size(); i++) {
					packetSize = packetSize + toNullTerminatedBytes(data.get(i)).length;
				}

				byte[] retbuff = allocateBuffer(packetSize);
				Log.d(naviLogTag, "SEARCHDESTINATION PacketSize=" + packetSize + " " + retbuff.length);
				writeHeader(retbuff, packetSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSEARCHDESTINATION.ordinal(), checksum);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				int payloadSize = packetSize - 16;
				byte[] tmpbuff = new byte[payloadSize];
				ByteBuffer tmpbuffptr = ByteBuffer.wrap(tmpbuff);

				tmpbuffptr.putInt(ret);//status
				tmpbuffptr.putShort(listRef[0]);
				tmpbuffptr.putShort(itemCount[0]);

				//need to pass list of strings here
				for (int i = 0; i < data.size(); i++) {
					Log.d(naviLogTag, i + "th element=" + data.get(i));
					tmpbuffptr.put(toNullTerminatedBytes(data.get(i)));
				}

				System.arraycopy(tmpbuff, 0, retbuff, 16, payloadSize);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, packetSize);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSEARCHDESTINATION connObj is NULL ");
					return -1;
				}
				return ret;
			}
			case eGETROUTEPREFERENCE: {
				Log.d(naviLogTag, "GETROUTEPREFERENCE called");
				int checksum = readChecksum(buff);
				int[] rtPrefFlag = new int[1];
				ret = callback.GetRoutePreference(rtPrefFlag);
				Log.d(naviLogTag, "After calling GetRoutePreference. rtPrefFlag=" + rtPrefFlag[0]);
				// 24-byte response: status at offset 16 and the preference flags the callback
				// wrote into rtPrefFlag[0] at offset 20.
				byte[] retbuff = allocateBuffer(16 + 8);
				writeHeader(retbuff, 16 + 8, MessageType.eApiResponse.ordinal(), NaviApiCommand.eGETROUTEPREFERENCE.ordinal(), checksum);
				ByteBuffer buffptr = ByteBuffer.wrap(retbuff);

				buffptr.putInt(16, ret);
				buffptr.putInt(20, rtPrefFlag[0]);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 8);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eGETROUTEPREFERENCE connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSETROUTEPREFERENCE: {
				Log.d(naviLogTag, "SETROUTEPREFERENCE called");

				// The requested preference flags arrive as one int at offset 16 and are passed
				// through unchanged.
				int rtPrefFlag = ByteBuffer.wrap(buff).getInt(16);
				int checksum = readChecksum(buff);
				Log.d(naviLogTag, "rtPrefFlag = " + rtPrefFlag);
				ret = callback.SetRoutePreference(rtPrefFlag);
				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSETROUTEPREFERENCE.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eGETROUTEPREFERENCE connObj is NULL ");
					return -1;
				}
				return ret;
			}


			case eMAPZOOM: {
				Log.d(naviLogTag, "MAPZOOM called");
				// A signed byte at offset 16, so the step count passed to MapZoom ranges from -128
				// to 127.
				byte stepCount = ByteBuffer.wrap(buff).get(16);
				int checksum = readChecksum(buff);
				Log.d(naviLogTag, "stepCount = " + stepCount);

				ret = callback.MapZoom(stepCount);
				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eMAPZOOM.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eMAPZOOM connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSetSavedViaPoint: {
				Log.d(naviLogTag, "SetSavedViaPoint called");
				int checksum = 0;
				// Same list reference and index layout as the other list selections; the response
				// is the 20-byte status packet.
				short list_ref = ByteBuffer.wrap(buff).getShort(16);
				short item_index = ByteBuffer.wrap(buff).getShort(18);
				Log.d(naviLogTag, "listIndex = " + item_index);
				Log.d(naviLogTag, "listRef = " + list_ref);
				checksum = readChecksum(buff);
				ret = callback.SetSavedViaPoint(list_ref, item_index);

				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSetSavedViaPoint.ordinal(), checksum);
				ByteBuffer retbuffptr = ByteBuffer.wrap(retbuff);

				retbuffptr.putInt(16, ret);

				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSetSavedViaPoint connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eEnableTBTVoicePrompt: {
				Log.d(naviLogTag, "EnableTBTVoicePrompt");
				int status = 0;
				// The voice prompt setting is an int at offset 16, passed unchanged to the
				// callback.
				status = ByteBuffer.wrap(buff).getInt(16);
				int checksum = readChecksum(buff);

				Log.d(naviLogTag, "status = " + status);
				ret = callback.EnableTBTVoicePrompt(status);

				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eEnableTBTVoicePrompt.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eEnableTBTVoicePrompt connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eRequestPCMAudio: {
				Log.d(naviLogTag, "eRequestPCMAudio");
				byte status = 0;
				// Unlike the voice prompt call, the PCM request carries a single byte at offset
				// 16.
				status = ByteBuffer.wrap(buff).get(16);
				int checksum = readChecksum(buff);

				Log.d(naviLogTag, "PCM status = " + status);
				ret = callback.RequestPCMAudio(status);

				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eRequestPCMAudio.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eRequestPCMAudio connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eauthenticateClient: {
				Log.d(naviLogTag, "eauthenticateClient: " + buff.length);
				String inAuthString = null;
				int[] outAuthResponse = new int[1];
				// The auth string is the rest of the packet after the header, with a trailing
				// terminator.
				byte[] destBuff = new byte[buff.length - 16];
				System.arraycopy(buff, 16, destBuff, 0, buff.length - 16);
				try {
					// If decoding throws (for example, an empty body), inAuthString stays null and
					// the callback below is still called with null.
					inAuthString = decodeString(destBuff);
					Log.d(naviLogTag, "eauthenticateClient :: inAuthKey received");
				} catch (Exception e) {
					Log.e(naviLogTag, "Exception while extracting the input parameters...");
					e.printStackTrace();
				}
				int checksum = readChecksum(buff);
				ret = callback.authenticateClient(inAuthString, outAuthResponse);
				Log.d(naviLogTag, "After calling eauthenticateClient. outAuthResponse=" + outAuthResponse[0]);

				// 24-byte response: call status at offset 16 and the callback's auth response code
				// at offset 20.
				byte[] retBuff = allocateBuffer(16 + 4 + 4);
				writeHeader(retBuff, 16 + 4 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eauthenticateClient.ordinal(), checksum);
				ByteBuffer retBuffPtr = ByteBuffer.wrap(retBuff);
				retBuffPtr.putInt(16, ret); //API call status
				retBuffPtr.putInt(20, outAuthResponse[0]);

				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retBuff, 16 + 4 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eauthenticateClient connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eSetDataConfiguration: {
				Log.d(naviLogTag, "eSetDataConfiguration called");
				int checksum = readChecksum(buff);
				int inCode = 0;
				int inUsagePermPrefs = 0;
				int inRetentionDuration = 0;

				// Three ints at offsets 16, 20 and 24: code, usage permission preferences and
				// retention duration.
				inCode = ByteBuffer.wrap(buff).getInt(16);
				inUsagePermPrefs = ByteBuffer.wrap(buff).getInt(20);
				inRetentionDuration = ByteBuffer.wrap(buff).getInt(24);

				ret = callback.SetDataConfiguration(inCode, inUsagePermPrefs, inRetentionDuration);

				byte[] retbuff = allocateBuffer(16 + 4);
				writeHeader(retbuff, 16 + 4, MessageType.eApiResponse.ordinal(), NaviApiCommand.eSetDataConfiguration.ordinal(), checksum);
				ByteBuffer.wrap(retbuff).putInt(16, ret);
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, 16 + 4);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eSetDataConfiguration connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eGETMANEUVERLISTELEMENTS: {
				Log.d(naviLogTag, "eGETMANEUVERLISTELEMENTS called");
				int checksum = readChecksum(buff);
				int handle = 0;
				int itemId = 0;
				// Request layout: list handle int at offset 16 and item id int at 20.
				handle = ByteBuffer.wrap(buff).getInt(16);
				itemId = ByteBuffer.wrap(buff).getInt(20);
				int[] size = new int[1];
				int[] currentItemId = new int[1];
				ArrayList<Maneuver> data = new ArrayList<Maneuver>();

				ret = callback.GetManeuverListElements(handle, itemId, size, currentItemId, data);
				if (data.size() > 0) {
					Log.d(naviLogTag, "After calling GetManeuverListElements. size=" + size[0] + " CurrenStreet=" + data.get(0).getCurrentStreet());
				}
				// Header plus status, size and current item id (3 ints), then each Maneuver's own
				// serialized size. For example, two 40-byte elements give 28 + 80 = 108.
				int packetSize = 16 + 12;
				for (int i = 0; i < data.size(); i++) {
					packetSize = packetSize + data.get(i).getDataSize();

				}

				byte[] retbuff = allocateBuffer(packetSize);
				Log.d(naviLogTag, "GetManeuverListElements PacketSize=" + packetSize + " " + retbuff.length);
				writeHeader(retbuff, packetSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eGETMANEUVERLISTELEMENTS.ordinal(), checksum);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				int payloadSize = packetSize - 16;
				byte[] tmpbuff = new byte[payloadSize];
				Log.d(naviLogTag, "Size of retbuff =" + payloadSize);
				ByteBuffer tmpbuffptr = ByteBuffer.wrap(tmpbuff);
				tmpbuffptr.putInt(ret);
				tmpbuffptr.putInt(size[0]);
				tmpbuffptr.putInt(currentItemId[0]);
				for (int i = 0; i < data.size(); i++) {
					Log.d(naviLogTag, i + "th element data size=" + data.get(i).getDataSize());
					// Each Maneuver writes itself into an array of exactly getDataSize() bytes, so
					// the total computed above matches the bytes put here.
					byte[] elementData = new byte[data.get(i).getDataSize()];
					data.get(i).serialize(elementData);
					tmpbuffptr.put(elementData);
				}

				System.arraycopy(tmpbuff, 0, retbuff, 16, payloadSize);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, packetSize);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eGETMANEUVERLISTELEMENTS connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eGETMANEUVERLIST: {
				Log.d(naviLogTag, "GETMANEUVERLIST called");
				int checksum = readChecksum(buff);

				int[] size = new int[1];
				ArrayList<Maneuver> data = new ArrayList<Maneuver>();

				ret = callback.GetManeuverList(size, data);
				if (data.size() > 0) {
					Log.d(naviLogTag, "After calling GETMANEUVERLIST. size=" + size[0] + " CurrenStreet=" + data.get(0).getCurrentStreet());
				}
				// Header plus status and size only, so the base is 24; the serialized maneuvers
				// follow in list order.
				int packetSize = 16 + 8;
				for (int i = 0; i < data.size(); i++) {
					packetSize = packetSize + data.get(i).getDataSize();
				}

				byte[] retbuff = allocateBuffer(packetSize);
				Log.d(naviLogTag, "GETMANEUVERLIST PacketSize=" + packetSize + " " + retbuff.length);
				writeHeader(retbuff, packetSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eGETMANEUVERLIST.ordinal(), checksum);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				int payloadSize = packetSize - 16;
				byte[] tmpbuff = new byte[payloadSize];
				Log.d(naviLogTag, "Size of retbuff =" + payloadSize);
				ByteBuffer tmpbuffptr = ByteBuffer.wrap(tmpbuff);
				tmpbuffptr.putInt(ret);
				tmpbuffptr.putInt(size[0]);
				for (int i = 0; i < data.size(); i++) {
					Log.d(naviLogTag, i + "th element data size=" + data.get(i).getDataSize());
					byte[] elementData = new byte[data.get(i).getDataSize()];
					data.get(i).serialize(elementData);
					tmpbuffptr.put(elementData);
				}

				System.arraycopy(tmpbuff, 0, retbuff, 16, payloadSize);
				Log.d(naviLogTag, "Buffer written to connobj===" + toHexString(retbuff));
				Connection connObj = getConnection();
				if (connObj != null) {
					int retval = connObj.writeStd(retbuff, packetSize);
					if (retval == -1) {
						return -1;
					}
				} else {
					Log.d(naviLogTag, "eGETMANEUVERLIST connObj is NULL ");
					return -1;
				}
				return ret;
			}

			case eGenericApi: {
				Log.d(naviLogTag, "Gen api called");
				// Generic commands are served only by a callback that also implements
				// ExtendedNavigationApi; otherwise the call returns -1 with no response.
				if(callback instanceof ExtendedNavigationApi) {
					int totalPktSize = ByteBuffer.wrap(buff).getInt(0);
					// The declared total must leave room past the header and must not exceed the
					// received bytes, or copyOfRange would cover bytes that never arrived.
					if (totalPktSize < 20 || totalPktSize > buff.length) {
						Log.d(naviLogTag, "Invalid packet size in Gen channel: " + totalPktSize);
						return -1;
					}
					// remBuffer holds everything after the outer header, starting with the inner
					// opcode int.
					byte[] remBuffer = Arrays.copyOfRange(buff, 16, totalPktSize);
					int opCode = ByteBuffer.wrap(remBuffer).getInt(0);
					Log.d(naviLogTag, "command called in Gen channel: " + opCode);
					// Inner opcodes strictly between eDummy and eGenericApi are older commands
					// sent over the generic channel; handleLegacyCall re-dispatches them.
					if(opCode < NaviApiCommand.eGenericApi.ordinal() && opCode > NaviApiCommand.eDummy.ordinal()) {
						Log.d(naviLogTag, "Legacy command called in Gen channel: " + opCode);
						// Returns 1 whatever the re-dispatched command returned.
						handleLegacyCall(buff, opCode);
						return 1;
					} else {
						byte[] serviceNameBytes = getServiceNameBytes();
						if (serviceNameBytes == null) {
							return -1;
						}

						// The cast keeps the low 16 bits, so totals above 32783 wrap to a negative
						// or smaller size.
						short extendedDataSize = (short)(totalPktSize - 16);
						short[] outpkt_size = new short[1];
						DataBuffer allocExtendedOutput = new DataBuffer();
						Log.d(naviLogTag, "indata length: " + extendedDataSize);
						Log.d(naviLogTag, "indata bytes :" + toHexString(remBuffer));
						// The callback reports its output length in outpkt_size[0] and its bytes
						// in allocExtendedOutput.data; both are used as given below.
						ret = ((ExtendedNavigationApi) callback).handleGenericCommand(extendedDataSize, remBuffer, outpkt_size, allocExtendedOutput);
						byte[] retbuff = null;
						// For example, an 8-byte output gives 30 + 16 + 8 = 54 bytes.
						int retBuffSize = serviceNameBytes.length + 16 + outpkt_size[0];
						retbuff = allocateBuffer(retBuffSize);
						// Copy the service name to the buffer
						System.arraycopy(serviceNameBytes, 0, retbuff, 0, serviceNameBytes.length);
						byte[] headerBuffer = new byte[16];
						// The response header echoes the request checksum and carries eGenericApi
						// as its opcode, whatever inner command was handled.
						writeHeader(headerBuffer, retBuffSize, MessageType.eApiResponse.ordinal(), NaviApiCommand.eGenericApi.ordinal(), readChecksum(buff));
						// Copy the header after the service name
						System.arraycopy(headerBuffer, 0, retbuff, serviceNameBytes.length, 16);
						// copy the actual payload
						System.arraycopy(allocExtendedOutput.data, 0, retbuff, serviceNameBytes.length + 16, outpkt_size[0]);

						Connection connObj = getConnection();
						if (connObj != null) {
							int retVal = connObj.writeGen(retbuff, retBuffSize);
							if (retVal == -1) {
								return -1;
							}
							Log.d(naviLogTag, "connObj.writegendata called...");
						} else {
							Log.d(naviLogTag, "eGenericApi connObj is NULL ");
							return -1;
						}
					}
				} else {
					Log.d(naviLogTag, "Ignoring api call from client. Implement INaviServiceApiExtn1 to consume this call");
					return -1;
				}
				return ret;
			}

			// Commands with no case here get no response packet and return -1.
			default:
				return -1;
		}
	}

	/**
	 * Tells the client about foreground and background moves through a 16-byte generic
	 * notification body. The body is three fixed ints followed by a state flag: 1 for foreground,
	 * 0 for background.
	 */
	public void updateAppState(AppLifecycleState state, Context context){
		Log.d(naviLogTag, "updateAppState called. State: "+state);
		byte[] body = new byte[16];
		ByteBuffer bodyPtr = ByteBuffer.wrap(body);
		// The three leading ints are fixed values written ahead of the flag; the client reads the
		// flag at body offset 12.
		bodyPtr.putInt(1452);
		bodyPtr.putInt(2);
		bodyPtr.putInt(2);

		switch(state){
			case APP_MOVED_TO_BG: {
				// A move to background is reported only while the screen is unlocked; with the
				// screen locked, nothing is sent.
				if(!DeviceUtils.isScreenLocked(context)) {
					bodyPtr.putInt(0);
				} else {
					Log.d(naviLogTag, "updateAppState ignored due to lock state");
					return;
				}
			}
			break;
			case APP_MOVED_TO_FG: {
				// Any state other than the two handled here returns early, so the notification
				// below is only reached with a fully written body.
				bodyPtr.putInt(1);
			}
			break;
			default:
				Log.d(naviLogTag, "updateAppState ignored. State not supported");
				return;
		}

		// Sent as a 62-byte packet: 30-byte service name, 16-byte header and this body. It is
		// dropped if no service name is available.
		postGenericNotification((short)body.length, body);
	}

	/**
	 * Entry point for every packet the client sends. The packet type in its header decides whether
	 * it is dispatched as an API call or treated as the reply to an earlier request. Types other
	 * than those two return -1.
	 */
	@Override
	public int write(byte[] buff) {
		int retbuffval = -1;
		int packetSize = readPacketSize(buff);
		Log.d(naviLogTag, "Packet rcvd is::" + toHexString(buff));
		Log.d(naviLogTag, "PacketBuffSize received is::" + packetSize);

		int packetType = readPacketType(buff);
		Log.d(naviLogTag, "Packet Type recvd is::" + packetType);
		if (packetType == MessageType.eApiCall.ordinal()) {
			Log.d(naviLogTag, "Apicall rcvd");

			// The packet size read from the header is passed along, and the dispatcher's return
			// value becomes this method's result.
			retbuffval = handleApiCall(buff, packetSize);

		} else if (packetType == MessageType.eApiResponse.ordinal()) {
			Log.d(naviLogTag, "Rcvd Api Response with size=" + packetSize);
			// Replies are matched to requests through the checksum field written when the request
			// went out.
			int checkSum = readChecksum(buff);
			if (pendingResponses.containsKey(checkSum)) {
				pendingResponses.get(checkSum);
				stripHeader(buff);
				throw null;
			}
			// A reply whose checksum is not pending is accepted and answered with 1.
			retbuffval = 1;
		}
		return retbuffval;
	}

	/**
	 * Decodes a terminated UTF-8 byte array and returns the text before the first 0 character. The
	 * whole backing array is decoded, then split on NUL; for example, bytes for "abc" followed by
	 * 0 give "abc". An empty array makes the wrap below throw IndexOutOfBoundsException, because
	 * its length works out to -1.
	 */
	public String decodeString(byte[] buf) {

		String strDecoded = null;
		ByteBuffer bf = ByteBuffer.wrap(buf);
		String charset = "UTF-8";
		CharsetDecoder cd = Charset.forName(charset).newDecoder();
		int bstart = 0;
		// the last byte of the buffer is the terminator
		int blen = buf.length - bstart - 1;
		CharBuffer out;

		// array() returns the full backing array, not just the wrapped range, so the terminator
		// byte is included in what new String decodes below.
		ByteBuffer bfBuf = ByteBuffer.wrap(buf, bstart, blen);
		byte[] destByteArray = bfBuf.array();
		out = CharBuffer.allocate(destByteArray.length);
		cd.decode(bfBuf, out, false);

		strDecoded = new String(destByteArray, Charset.forName(charset));

		char[] c = new char[1];
		c[0] = 0x00;
		String tempStr = new String(c);

		// Splitting on NUL discards the terminator and any padding after it; only the first
		// segment is kept.
		strDecoded = strDecoded.split(tempStr)[0];
		return strDecoded;
	}

	/**
	 * Sends a PCM audio chunk as a callback: header, a 4-byte length at offset 16, then the bytes
	 * from offset 20. Sizes come from audioData.length; arraySize is only logged. It returns the
	 * write result, or -1 without a connection.
	 */
	public int updateAudioPrompt(int arraySize, byte[] audioData) {
		Log.d(naviLogTag, "UpdateAudioPrompt: arraySize: " + arraySize);
		// For example, a 100-byte chunk gives 100 + 4 + 16 = 120 bytes.
		int packetSize = audioData.length + 4 + 16;
		Log.d(naviLogTag, "Packet Size::" + packetSize);
		byte[] retbuff = allocateBuffer(packetSize);
		Log.d(naviLogTag, "frame.length=" + audioData.length);
		int seqNum = nextSequence();
		writeHeader(retbuff, packetSize, MessageType.eCallback.ordinal(), CallbackCommand.eUpdateAudioPrompt.ordinal(), seqNum);
		ByteBuffer.wrap(retbuff).putInt(16, audioData.length);
		System.arraycopy(audioData, 0, retbuff, 20, audioData.length);
		Log.d(naviLogTag, "callback data sent ");
		Connection connObj = getConnection();
		if (connObj != null) {
			int retval = connObj.writeStd(retbuff, packetSize);
			Log.d(naviLogTag, "Return value of connobj.write=" + retval);
			return retval;
		}
		Log.d(naviLogTag, "UpdateAudioPrompt connObj is NULL ");
		return -1;
	}

	/**
	 * Pushes an asynchronous authentication result as a 20-byte callback with the response code at
	 * offset 16. It returns 0 whether or not the write succeeded or a connection existed.
	 */
	public int updateAuthResult(int outAuthResponse) {
		Log.d(naviLogTag, "UpdateAuthResult called outAuthResponse " + outAuthResponse);
		Log.d(naviLogTag, "Packet Size::" + 20);
		byte[] retbuff = allocateBuffer(20);
		int seqNum = nextSequence();
		writeHeader(retbuff, 20, MessageType.eCallback.ordinal(), CallbackCommand.eUpdateAuthResult.ordinal(), seqNum);
		ByteBuffer.wrap(retbuff).putInt(16, outAuthResponse);
		Log.d(naviLogTag, "callback data sent ");
		Connection connObj = getConnection();
		if (connObj != null) {
			int retval = connObj.writeStd(retbuff, 20);
			Log.d(naviLogTag, "Return value of connobj.write=" + retval);
		} else {
			Log.d(naviLogTag, "UpdateAuthResult connObj is NULL ");
		}
		return 0;
	}

	/**
	 * 18-byte callback: the header and a single availability short at offset 16. Like
	 * updateAuthResult, it always returns 0.
	 */
	public int updateGPSStatus(short availability) {
		Log.d(naviLogTag, "UpdateGPSStatus called availability " + availability);
		Log.d(naviLogTag, "Packet Size::" + 18);
		byte[] retbuff = allocateBuffer(18);
		int seqNum = nextSequence();
		writeHeader(retbuff, 18, MessageType.eCallback.ordinal(), CallbackCommand.eUpdateGPSStatus.ordinal(), seqNum);
		ByteBuffer.wrap(retbuff).putShort(16, availability);
		Log.d(naviLogTag, "callback data sent ");
		Connection connObj = getConnection();
		if (connObj != null) {
			int retval = connObj.writeStd(retbuff, 18);
			Log.d(naviLogTag, "Return value of connobj.write=" + retval);
		} else {
			Log.d(naviLogTag, "UpdateGPSStatus connObj is NULL ");
		}
		return 0;
	}

	/**
	 * Sends one map frame over the bulk channel: header, 4-byte frame length at offset 16, then
	 * arraySize bytes copied from frame, which must hold at least that many. For example, a
	 * 1000-byte frame gives a 1020-byte packet.
	 */
	public int updateMap(int arraySize, byte[] frame) {
		Log.d(naviLogTag, "UpdateMap: arraySize: " + arraySize);
		int packetSize = arraySize + 4 + 16;
		Log.d(naviLogTag, "Packet Size::" + packetSize);
		byte[] retbuff = allocateBuffer(packetSize);
		int seqNum = nextSequence();
		writeHeader(retbuff, packetSize, MessageType.eCallback.ordinal(), CallbackCommand.eUPDATEMAP.ordinal(), seqNum);
		ByteBuffer.wrap(retbuff).putInt(16, arraySize);
		System.arraycopy(frame, 0, retbuff, 20, arraySize);
		Log.d(naviLogTag, "callback data sent ");
		Connection connObj = getConnection();
		if (connObj != null) {
			// skip the frame while the client has not acknowledged the previous ones
			if (1 == checkMapAckStatus()) {
				// A dropped frame still returns the positive packet size, so callers cannot tell
				// it apart from a successful write by the sign.
				Log.d(naviLogTag, "Link busy .. So ignoring the updateMapFrame... " + (-1000));
				return packetSize;
			}
			// The count rises only after a frame was actually handed to writeBulk; once it reaches
			// 10, checkMapAckStatus starts requiring acks.
			int retval = connObj.writeBulk(retbuff, packetSize);
			synchronized (mapLock) {
				mapPacketsSent++;
			}
			Log.d(naviLogTag, "Return value of connobj.write=" + retval);
			return retval;
		}
		// Without a connection, the counters are reset so a later client starts with a fresh
		// window.
		Log.d(naviLogTag, "Connection lost  .. So making numberOfMapPacketsSent to '0'... " + (-1000));
		synchronized (mapLock) {
			mapPacketsSent = 0;
			// Clearing isNewClient turns ack gating off until the next version handshake marks a
			// client as new again.
			isNewClient = 0;
		}
		Log.d(naviLogTag, "UpdateMap connObj is NULL ");
		return -1;
	}

	/**
	 * Sends one turn-by-turn update: maneuver ordinal, distances, time to destination, flags and
	 * three terminated strings. It returns the write result, or -1000 when there is no connection.
	 * It returns -1 when SDK 3 or higher needs a service name and none is available.
	 */
	public int updateRouteGuidance(ManeuverType maneuverType, int distManeuver, int distDest, short ttdHr, short ttdSec,
			short addlInfo, short notification, String currSt, String nextSt, String voicePromptText) {
		String currStreet = currSt;
		String nextStreet = nextSt;
		String promptText = voicePromptText;
		Log.d(naviLogTag, "UpdateRouteGuidance manuType: " + maneuverType + " distManeu: " + distManeuver + " distDest: " + distDest
				+ " ttdHr: " + ttdHr + " ttdSec:" + ttdSec + " addlInfo :" + addlInfo + " notification :" + notification
				+ " currSt:" + currSt + " nextSt:" + nextSt + " voicePromptTxt :" + voicePromptText);
		// Null strings are sent as empty strings, each taking the single terminator byte.
		if (currSt == null) {
			currStreet = "";
		}
		if (nextSt == null) {
			nextStreet = "";
		}
		if (voicePromptText == null) {
			promptText = "";
		}
		byte[] currBytes = toNullTerminatedBytes(currStreet);
		byte[] nextBytes = toNullTerminatedBytes(nextStreet);
		byte[] promptBytes = toNullTerminatedBytes(promptText);
		int seqNum = nextSequence();
		int pos;
		int packetSize;
		byte[] retbuff;
		// Below SDK 3 the packet has a 16-byte header, 20 bytes of fixed fields (3 ints and 4
		// shorts) and the strings. With all three strings null that gives 36 + 3 = 39.
		if (getSdkVersion() < 3) {
			packetSize = 36 + currBytes.length + nextBytes.length + promptBytes.length;
			retbuff = allocateBuffer(packetSize);
			pos = writeHeader(retbuff, packetSize, MessageType.eCallback.ordinal(), CallbackCommand.eUPDATEROUTEGUIDANCE.ordinal(), seqNum);
		} else {
			byte[] serviceNameBytes = getServiceNameBytes();
			if (serviceNameBytes == null) {
				return -1;
			}
			// From SDK 3 the fixed part is 30 (name) + 16 (header) + 4 (inner opcode) + 20
			// (fields) = 70, so three null strings give 73.
			packetSize = serviceNameBytes.length + 12 + 8 + 16 + currBytes.length
					+ nextBytes.length + promptBytes.length + 4;
			retbuff = allocateBuffer(packetSize);
			// Copy the service name to the buffer
			System.arraycopy(serviceNameBytes, 0, retbuff, 0, serviceNameBytes.length);
			byte[] headerBuffer = new byte[16];
			// The outer header marks this as a generic notification; the real command goes in the
			// 4-byte field right after the header.
			int headerEnd = writeHeader(headerBuffer, packetSize, MessageType.eCallback.ordinal(), CallbackCommand.ePostGenericNotification.ordinal(), seqNum);
			int commandPos = serviceNameBytes.length + headerEnd;
			// Copy the generic notification header after the service name
			System.arraycopy(headerBuffer, 0, retbuff, serviceNameBytes.length, 16);
			// writeHeader's return value is taken as the header end, so the inner opcode lands
			// right after the copied header. The fields then start 4 bytes later.
			ByteBuffer.wrap(retbuff).putInt(commandPos, CallbackCommand.eUPDATEROUTEGUIDANCE.ordinal());
			pos = commandPos + 4;
		}
		ByteBuffer retbuffPtr = ByteBuffer.wrap(retbuff);
		Log.d(naviLogTag, "pos=" + pos);
		// Absolute puts are used for the fixed fields, so the buffer's own position does not move
		// until it is set explicitly below.
		retbuffPtr.putInt(pos, maneuverType.ordinal());
		pos += 4;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.putInt(pos, distManeuver);
		pos += 4;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.putInt(pos, distDest);
		pos += 4;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.putShort(pos, ttdHr);
		pos += 2;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.putShort(pos, ttdSec);
		pos += 2;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.putShort(pos, addlInfo);
		pos += 2;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.putShort(pos, notification);
		pos += 2;
		Log.d(naviLogTag, "pos=" + pos);
		((Buffer) retbuffPtr).position(pos);
		// The position was moved to pos because relative puts start at the buffer's position,
		// which the absolute puts above left at 0. The three strings follow in order: current
		// street, next street, then prompt text.
		retbuffPtr.put(currBytes);
		pos += currBytes.length;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.put(nextBytes);
		pos += nextBytes.length;
		Log.d(naviLogTag, "pos=" + pos);
		retbuffPtr.put(promptBytes);
		pos += promptBytes.length;
		Log.d(naviLogTag, "pos=" + pos);
		Connection connObj = getConnection();
		int retval;
		if (connObj != null) {
			Log.d(naviLogTag, "UpdateRouteGuidance: packetBytes: " + toHexString(retbuff));
			if (getSdkVersion() < 3) {
				retval = connObj.writeStd(retbuff, packetSize);
			} else {
				retval = connObj.writeGen(retbuff, packetSize);
			}
			Log.d(naviLogTag, "Return value of connobj.write=" + retval);
		} else {
			Log.d(naviLogTag, "UpdateRouteGuidance connObj is NULL ");
			// -1000 marks a missing connection here, unlike the -1 used by the other senders.
			retval = -1000;
		}
		return retval;
	}

	/**
	 * Returns a copy of everything after the 16-byte header. A buffer shorter than 16 bytes gives
	 * a negative size and the array allocation throws.
	 */
	byte[] copyBody(byte[] buff) {
		Log.d(naviLogTag, "Size of byte array is=" + buff.length + " hex for buff = " + toHexString(buff));
		int bodySize = buff.length - 16;
		byte[] tempBuff = new byte[bodySize];
		System.arraycopy(buff, 16, tempBuff, 0, bodySize);
		Log.d(naviLogTag, "Size of rebuilt byte array is::" + bodySize + " hex =" + toHexString(tempBuff));
		return tempBuff;

	}

	/**
	 * Returns the protocol version and may raise it. When the connection has a generic channel,
	 * the version is lifted to at least 3. It never lowers a value set by the version handshake.
	 */
	public int getSdkVersion() {
		// a generic channel implies at least version 3
		if (getConnection() != null && getConnection().hasGenChannel() && protocolVersion < 3) {
			Log.d(naviLogTag, "gen chnl exists. Setting vrsn to 3");
			protocolVersion = 3;
		}
		return protocolVersion;
	}
}
