/*
 * Talks to one discovered adapter over UDP. Each public operation calls exchange, which builds an
 * ECHONET Lite Get (0x62) or SetC (0x61) frame addressed to the node profile and sends it.
 * Exchange retries on timeout, filters replies by transaction ID and maps the outcome to an int
 * code. Transaction IDs come from one counter shared by every instance, so concurrent links never
 * reuse an ID until it wraps.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.hms.smartlink.ApplianceInfo;

/**
 * 探索で見つかった家電アダプタとのリンク (UDP 8765).
 * ノードプロファイル(0EF001)宛ての ECHONET Lite フレームで、アダプタ固有の EPC を読み書きする。
 * 戻り値: 0 = 成功, -1 = 通信エラー, -2 = タイムアウト, 0x10000 | コード = アダプタが返したエラー。
 */
public class DeviceLink {

	// アダプタ固有の EPC
	static final byte EPC_CLOUD_KEY = (byte) 0xf0;
	static final byte EPC_MAC_ADDRESS = (byte) 0xf1;
	static final byte EPC_VERSION = (byte) 0xf2;
	static final byte EPC_PAIRING_STATUS = (byte) 0xf3;
	static final byte EPC_REGISTRATION_STATE = (byte) 0xf4;
	static final byte EPC_FLASH_LED = (byte) 0xf5;
	static final byte EPC_UPDATE = (byte) 0xf6;
	static final byte EPC_UPDATE_FIRMWARE = (byte) 0xf7;

	private static final int TIMEOUT = 3000;
	private static final int MAX_SENDS = 3;
	/**
	 * The counter is static and incremented only under the class lock in exchange. Being a short,
	 * it goes negative after 0x7fff.
	 */
	private static short nextTransactionId = 0x0100;

	/** 機器情報 */
	public static class DeviceInfo {
		public byte[] cloudKey;
		public byte[] macAddr;
		public String version;
	}

	public InetAddress address;
	/**
	 * The list holds each appliance at most once; attachAppliance tests membership with
	 * ApplianceInfo.equals.
	 */
	public List<ApplianceInfo> sessions = new ArrayList<ApplianceInfo>();
	private int port;
	private String model;

	public DeviceLink(InetAddress address, int port, String groupCode, SearchCallback callback) {
		this.address = address;
		this.port = port;
		this.model = groupCode;
	}

	public void attachAppliance(ApplianceInfo appliance) {
		if (!sessions.contains(appliance)) {
			sessions.add(appliance);
		}
	}

	/** アダプタの型番 (ノードプロファイルの 0x8C) */
	public String getModel() {
		return model;
	}

	public String getAdapterId() {
		return model;
	}

	public String getAdapterType() {
		return model;
	}

	public String getDeviceId() {
		return model;
	}

	public int requestDeviceInfo(DeviceInfo info) {
		EchonetFrame reply = new EchonetFrame((short) 0);
		// All three EPCs are requested in one Get. On success, the reply's properties are read by
		// position 0, 1 and 2, in the same order as the request.
		int result = exchange((byte) 0x62, new byte[] {EPC_CLOUD_KEY, EPC_MAC_ADDRESS, EPC_VERSION}, reply);
		if (result == 0) {
			info.cloudKey = reply.properties[0].getData();
			info.macAddr = reply.properties[1].getData();
			info.version = reply.properties[2].getText();
		}
		return result;
	}

	public int readDeviceInfo(DeviceInfo info) {
		return requestDeviceInfo(info);
	}

	/** 0:成功 1:中断要求 2:クラウド登録モードでない 3:通信エラー 4:登録拒否, 負数:通信失敗 */
	public int getPairingStatus() {
		return readByte(EPC_PAIRING_STATUS);
	}

	public int getRegistrationState() {
		return readByte(EPC_REGISTRATION_STATE);
	}

	public int getState() {
		return getRegistrationState();
	}

	public int requestFlashLed() {
		return exchange((byte) 0x61, new byte[] {EPC_FLASH_LED}, new EchonetFrame((short) 0));
	}

	public int update() {
		return exchange((byte) 0x61, new byte[] {EPC_UPDATE}, new EchonetFrame((short) 0));
	}

	public int updateFirmware() {
		return exchange((byte) 0x61, new byte[] {EPC_UPDATE_FIRMWARE}, new EchonetFrame((short) 0));
	}

	private int readByte(byte epc) {
		EchonetFrame reply = new EchonetFrame((short) 0);
		int result = exchange((byte) 0x62, new byte[] {epc}, reply);
		// On success the first byte of the single EDT is the value. Otherwise the exchange code
		// (-1, -2 or 0x10000|code) is passed through unchanged.
		return result != 0 ? result : reply.properties[0].getData()[0];
	}

	/**
	 * 要求を送り、同じ TID の応答を待つ。Get(0x62) は EDT なし、SetC(0x61) は 0x41 を送る。
	 */
	private int exchange(byte service, byte[] epcs, EchonetFrame reply) {
		short tid;
		// The counter is static, so it is locked on the class rather than the instance.
		synchronized (DeviceLink.class) {
			tid = nextTransactionId++;
		}
		EchonetFrame request = new EchonetFrame(tid);
		// Source EOJ 05FE01, destination EOJ 0EF001, the node profile.
		request.setSource((byte) 0x05, (byte) 0xfe, (byte) 0x01);
		request.setDestination((byte) 0x0e, (byte) 0xf0, (byte) 0x01);
		request.setServiceCode(service);
		EchonetMessage.Property[] props = new EchonetMessage.Property[epcs.length];
		for (int i = 0; i < epcs.length; i++) {
			// Get properties carry no EDT (PDC 0), while each SetC property carries the single
			// byte 0x41.
			props[i] = request.new Property(epcs[i], service == 0x62 ? null : new byte[] {0x41});
		}
		request.setProperties(props);
		byte[] bytes = request.encode();

		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			// The timeout applies to each receive call separately, not to the whole attempt.
			socket.setSoTimeout(TIMEOUT);
			for (int i = 0; i < MAX_SENDS; i++) {
				// The same encoded bytes are resent on each attempt, so a retry keeps the original
				// TID.
				socket.send(new DatagramPacket(bytes, bytes.length, address, port));
				try {
					byte[] buf = new byte[1024];
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					do {
						socket.receive(packet);
					} while (reply.decodeWithHeader(buf) != 0 || reply.transactionId != tid);
				} catch (SocketTimeoutException e) {
					// A timeout moves on to the next send. After MAX_SENDS (3) silent attempts the
					// method returns -2.
					continue;
				}
				// A positive response has the request's service code plus 0x10: 0x72 for Get, 0x71
				// for SetC. It must also carry one property per requested EPC.
				if (reply.service.value == (byte) (service + 0x10) && reply.count == epcs.length) {
					return 0;
				}
				// SNA: 応答の EDT がアダプタのエラーコード
				byte[] code = reply.count > 0 ? reply.properties[0].getData() : null;
				// The two EDT bytes form a big-endian code. For example, EDT {0x01, 0x02} gives
				// 0x10000 | 0x0102 = 0x10102. An EDT that is absent or not exactly two bytes gives
				// 0x10000.
				return 0x10000 | (code != null && code.length == 2 ? ((code[0] & 0xff) << 8) | (code[1] & 0xff) : 0);
			}
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			// Any socket error, on create, send or receive, ends the exchange with -1. The finally
			// block still closes the socket.
			return -1;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
