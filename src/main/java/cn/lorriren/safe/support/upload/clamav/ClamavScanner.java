/*
 * Keeps one process-wide ClamAV client in static fields. init probes the server with a one-second
 * socket connect, builds the client with the scan timeout, and pings it to set available; scan
 * then hands streams to that client. The body of init runs only until initialized is set, which
 * happens even when the address is blank or unreachable, so a failed setup is not retried. scan
 * relies on init having built the client; otherwise client is null and scan throws a
 * RuntimeException.
 */
package cn.lorriren.safe.support.upload.clamav;

import com.diluv.clamchowder.ClamClient;
import com.diluv.clamchowder.ScanResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClamavScanner {

	private final static Logger logger = LoggerFactory.getLogger(ClamavScanner.class);

	private static boolean initialized = false;

	private static boolean available = false;

	private static ClamClient client = null;

	/**
	 * 初始化，判断Clamav引擎是否可用
	 */
	public static void init(String address, int timeout) {
		if (!initialized) {
			String ipAddr = null;
			// Default port used when the address has no colon.
			int portInt = 3310;
			if (StringUtils.isNoneBlank(address)) {
				if (address.indexOf(":") != -1) {
					ipAddr = address.split(":")[0];
					portInt = Integer.parseInt(address.split(":")[1]);
				} else {
					ipAddr = address;
				}
				// One-second reachability probe, separate from the scan timeout handed to the
				// client.
				if (canConnect(ipAddr, portInt, 1000)) {
					client = new ClamClient(ipAddr, portInt, timeout);
					try {
						// available becomes true only if the ping succeeds; an IOException from
						// the ping leaves it false.
						available = (client != null) && client.ping();
						logger.debug(String.format("Clam杀毒引擎服务器初始化成功,avaddress：%s,timeout:%s", address, timeout));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					logger.debug(String.format("Clam杀毒引擎服务器无法连通,avaddress：%s,timeout:%s", address, timeout));
				}
			}
		}
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isAvailable() {
		return available;
	}

	public static ScanResult scan(InputStream stream) {
		try {
			return client.scan(stream);
		} catch (Exception e) {
			throw new RuntimeException("ClamClient Scan Exception", e);
		}
	}

	/**
	 * Returns false on any connect failure or timeout; the socket is closed in every case.
	 */
	public static boolean canConnect(String ipAddress, int port, int timeoutInMillis) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ipAddress, port), timeoutInMillis);
			return socket.isConnected();
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		InputStream stream = new FileInputStream(new File("E:\\abc.exe"));
		try {
			ScanResult result = ClamavScanner.scan(stream);
			System.out.println(result.getFound());
			System.out.println(result.getStatus().name());
			System.out.println(result.getStatus().ordinal());
		} catch (Exception e) {
			throw new RuntimeException("Could not scan the input", e);
		}
	}
}
