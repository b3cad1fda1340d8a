/*
 * Picks an IPv4 private range that no local interface already uses, checks whether a local TCP
 * port is free, and converts between raw address or integer bytes and text or numbers. Each method
 * is static and keeps no shared state. The byte helpers do not throw on bad offsets or lengths:
 * the address formatters return an all -1 sentinel string, and the numeric readers return 0.
 */
package com.cn21.flowcon.vpn;

import com.cn21.lib.log.Logger;
import com.cn21.lib.log.Md5Utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkUtils {

	/**
	 * Immutable description of a candidate virtual network: local address, network base, CIDR
	 * prefix length and a second host address in the same range used as router.
	 */
	public static class PrivateAddress {
		public final String address;
		public final String subnet;
		public final int prefixLength;
		public final String router;

		public PrivateAddress(String address, String subnet, int prefixLength, String router) {
			this.address = address;
			this.subnet = subnet;
			this.prefixLength = prefixLength;
			this.router = router;
		}
	}
	
	/**
	 * 根据当前机器获取可用的内网CIDR
	 */
	public static PrivateAddress selectPrivateAddress() throws Exception {
		// Candidate ranges keyed by first octet; an entry is removed once a local IPv4 address
		// shows that range is taken, so whatever remains is free to use.
		Map<String, PrivateAddress> m = new HashMap<String, PrivateAddress>();
		m.put("10", new PrivateAddress("10.0.0.1", "10.0.0.0", 8, "10.0.0.2"));
		m.put("172", new PrivateAddress("172.16.0.1", "172.16.0.0", 12, "172.16.0.2"));
		m.put("192", new PrivateAddress("192.168.0.1", "192.168.0.0", 16, "192.168.0.2"));
		m.put("169", new PrivateAddress("169.254.1.1", "169.254.1.0", 24, "169.254.1.2"));

		List<NetworkInterface> netInterfaces;
		try {
			netInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (SocketException e) {
			throw new Exception("selectPrivateAddress failed", e);
		}

		for (NetworkInterface netInterface : netInterfaces) {
			for (InetAddress inetAddress : Collections.list(netInterface.getInetAddresses())) {
				String address = inetAddress.getHostAddress();
				if (inetAddress instanceof Inet4Address) {
					if (address.startsWith("10.")) {
						m.remove("10");
					} else if (address.length() >= 6 && address.substring(0, 6).compareTo("172.16") >= 0 && address.substring(0, 6).compareTo("172.31") <= 0) {
						m.remove("172");
					} else if (address.startsWith("192.168")) {
						m.remove("192");
					}
				}
			}
		}

		if (m.size() > 0) {
			// Returns whichever remaining entry the HashMap iterator yields first, so the choice
			// among several free ranges is not fixed by insertion order.
			return m.values().iterator().next();
		} else {
			// Unlikely
			throw new Exception("no private address available");
		}
	}
	
	public static boolean isPortAvailable(int port) {
		Socket socket = null;
		try {
			socket = new Socket();
			// Connects to the wildcard address on the port, waiting at most 1000 ms. A timeout
			// counts as unavailable.
			socket.connect(new InetSocketAddress(port), 1000);
		} catch (SocketTimeoutException ex) {
			// 超时视为不可用
			Logger.ignoreException(ex);
			return false;
		} catch (IOException ex) {
			// 连接失败说明端口未被占用
			Logger.ignoreException(ex);
			// A refused connection means nothing is listening, so the port is reported free.
			return true;
		} catch (Exception ex) {
			Logger.ignoreException(ex);
			return false;
		} finally {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Logger.ignoreException(e);
				}
			}
		}
		
		// Reached only when the connect succeeds, meaning something already listens there.
		return false;
	}
	
	public static int findAvailablePort(int startPort) {
		// Probes each port upward from startPort to 7299. It returns 0 when none is free, and also
		// when startPort is 7300 or more, because the loop never runs.
		for(int port=startPort;port<7300;port++) {
			if(isPortAvailable(port)) {
				return port;
			}
		}
		
		return 0;
	}
	
	public static String toIpv4String(byte[] address) {
		if(address == null) {
			return "-1.-1.-1.-1";
		}

		return toIpv4String(address, 0, address.length);
	}
	
	/**
	 * 二进制IPv4地址转换成字符串
	 */
	public static String toIpv4String(byte[] address, int offset, int length) {
		try {
			// Any length other than 4 falls through to the sentinel. An offset past the array end
			// throws, and the exception is caught, logged and answered with the sentinel.
			if(length == 4) {
				StringBuilder ip = new StringBuilder("");
				int size = offset + length;
				for(int i=offset;i<size;i++) {
					ip.append((address[i] & 0xFF));
					if(i < size - 1) {
						ip.append(".");
					}
				}
				
				return ip.toString();
			}
		} catch(Exception ex) {
			Logger.logWithException("\u8f6c\u6362IPv4\u5730\u5740\u5931\u8d25", ex);
		}

		return "-1.-1.-1.-1";
	}
	
	public static String toIpv6String(byte[] address) {
		if(address == null) {
			return "-1:-1:-1:-1:-1:-1:-1:-1";
		}

		return toIpv6String(address, 0, address.length);
	}
	
	/**
	 * 二进制IPv6地址转换成字符串
	 */
	public static String toIpv6String(byte[] address, int offset, int length) {
		try {
			// Only 16-byte input is formatted. The hex string is split by inserting a colon after
			// every four characters.
			if(length == 16) {
				String ip = Md5Utils.toHexString(address, offset, length);
				StringBuilder ipSb = new StringBuilder(ip);
				int add = 0;
				for(int i=4;i<32;i+=4) {
					// add counts the colons already inserted, so each insert lands after the next
					// group of four hex digits. This yields eight groups, e.g. "fe80:0000:...".
					ipSb.insert(i + add, ":");
					add++;
				}
				
				return ipSb.toString();
			}
		} catch(Exception ex) {
			Logger.logWithException("\u8f6c\u6362IPv6\u5730\u5740\u5931\u8d25", ex);
		}
		
		return "-1:-1:-1:-1:-1:-1:-1:-1";
	}
	
	/**
	 * int转换成字节数组（高位在前，低位在后）
	 */
	public static byte[] intToBytes(int i) {
		byte[] bs = new byte[4];
		// Stores the most significant byte first: 0x0A000001 becomes {10,0,0,1}.
		bs[3] = (byte) (i & 0xFF);
		bs[2] = (byte) (i >> 8 & 0xFF);
		bs[1] = (byte) (i >> 16 & 0xFF);
		bs[0] = (byte) (i >> 24 & 0xFF);

		return bs;
	}
	
	/**
	 * 字节数组转换成功数字（低位在后，高位在前）
	 */
	public static int bytesToIntBigEndian(byte[] src, int offset, int len) {
		int num = 0;
		try {
			for (int i = offset, size = offset + len; i < size; i++) {
				int value = ((int) src[i]) & 0xff;
				// The first byte gets the highest shift. For {0x01,0x02} with len 2, the result is
				// 0x0100 | 0x02 = 258.
				int offBit = len - (i - offset) - 1;
				if (offBit > 0) value = (value << (offBit * 8));
				num |= value;
			}
		} catch (Exception e) {
			Logger.logWithException("\u5b57\u8282\u6570\u7ec4\u8f6c\u6362\u6210\u529f\u6570\u5b57\uff08\u4f4e\u4f4d\u5728\u540e\uff0c\u9ad8\u4f4d\u5728\u524d\uff09\u5931\u8d25", e);
			num = 0;
		}
		
		return num;
	}

	/**
	 * 字节数组转换成功数字（低位在前，高位在后）
	 */
	public static int bytesToIntLittleEndian(byte[] src, int offset, int len) {
		int num = 0;
		try {
			for (int i = offset, size = offset + len; i < size; i++) {
				int value = ((int) src[i]) & 0xff;
				// The first byte is least significant. For {0x01,0x02} with len 2, the result is
				// 0x01 | 0x0200 = 513.
				int offBit = i - offset;
				if (offBit > 0) value = (value << (offBit * 8));
				num |= value;
			}
		} catch (Exception e) {
			Logger.logWithException("\u5b57\u8282\u6570\u7ec4\u8f6c\u6362\u6210\u529f\u6570\u5b57\uff08\u4f4e\u4f4d\u5728\u524d\uff0c\u9ad8\u4f4d\u5728\u540e\uff09\u5931\u8d25", e);
			num = 0;
		}
		
		return num;
	}
	
	/**
	 * 字节数组转换成功数字（低位在前，高位在后）
	 */
	public static long bytesToLongLittleEndian(byte[] src, int offset, int len) {
		long num = 0;
		try {
			for (int i = offset, size = offset + len; i < size; i++) {
				// value is a long, so shifts of up to 56 bits keep all eight bytes of an
				// eight-byte field.
				long value = ((int) src[i]) & 0xff;
				int offBit = i - offset;
				if (offBit > 0) value = (value << (offBit * 8));
				num |= value;
			}
		} catch (Exception e) {
			Logger.logWithException("\u5b57\u8282\u6570\u7ec4\u8f6c\u6362\u6210\u529f\u6570\u5b57\uff08\u4f4e\u4f4d\u5728\u524d\uff0c\u9ad8\u4f4d\u5728\u540e\uff09\u5931\u8d25", e);
			return 0;
		}
		
		return num;
	}

	/**
	 * 这里仅仅是测试三类内网地址
	 * 
	 * Class A
	 * 	10.0.0.0/8
	 * 
	 * Class B
	 * 	172.16.0.0/12
	 * 
	 * Class C
	 * 	192.168.0.0/16
	 */
	public static boolean isPrivateAddress(byte[] sourceIp) {
		try {
			if(sourceIp == null || sourceIp.length != 4) {
				return false;
			}
			
			// Java bytes are signed, so the octet 192 reads as -64, 168 as -88 and 172 as -84. The
			// case labels below use these signed values.
			int first = sourceIp[0];
			int second = sourceIp[1];
			switch(first) {
			case 10:
				return true;
			case -64:
				if(second == -88) {
					return true;
				}
				
				break;
			case -84:
				if(second >= 16 && second <= 31) {
					return true;
				}
				
				break;
				default:
					return false;
			}
		} catch (Exception ex) {
			Logger.logWithException("\u68c0\u6d4b\u662f\u5426\u662f\u79c1\u6709\u5730\u5740\u5931\u8d25", ex);
		}
		
		return false;
	}
	
}
