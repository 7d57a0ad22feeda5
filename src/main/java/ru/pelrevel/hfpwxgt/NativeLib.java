package ru.pelrevel.hfpwxgt;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.OutputStream;

/**
 * Small helpers in the manner of the C library: atoi, Sleep and a zero-terminated command to a
 * Unix socket.
 */
public class NativeLib {

	public static final String LOGTAG = "hfpwxgtNativeLib";

	/**
	 * As C's atoi: leading blanks, an optional sign, then digits up to the first non-digit. No
	 * digits gives 0; a value past the int range is clamped to it.
	 */
	public static int atoi(String s) {
		if(s == null) return 0;
		int i = 0, n = s.length();
		while(i < n && Character.isWhitespace(s.charAt(i))) i++;
		boolean neg = false;
		if(i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			neg = s.charAt(i) == '-';
			i++;
		}
		long val = 0;
		while(i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
			val = val * 10 + (s.charAt(i) - '0');
			if(val > 1L + Integer.MAX_VALUE) val = 1L + Integer.MAX_VALUE;
			i++;
		}
		if(neg) val = -val;
		if(val > Integer.MAX_VALUE) return Integer.MAX_VALUE;
		return (int) val;
	}

	public static void Sleep(int ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { e.printStackTrace(); }
	}

	/**
	 * Sends the text and one 0 byte to the local socket of that name. Returns 0 on success, -1
	 * when the socket can't be reached or written.
	 */
	public static int sendAsciizToUnixSocket(String name, String text) {
		LocalSocket socket = new LocalSocket();
		try {
			socket.connect(new LocalSocketAddress(name));
			OutputStream os = socket.getOutputStream();
			os.write(text.getBytes("UTF-8"));
			os.write(0);
			os.flush();
			return 0;
		} catch (Exception e) {
			Log.e(LOGTAG, "sendAsciizToUnixSocket " + name + ": " + e.toString());
			return -1;
		} finally {
			try { socket.close(); } catch (Exception e) { ; }
		}
	}
}
