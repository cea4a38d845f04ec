/*
 * STAND-IN, not a real stream server. A small local server for development and tests that follows
 * the SHOUTcast v1 conventions the app relies on:
 *  - GET /7.html answers "<html><body>currentlisteners,status,peaklisteners,maxlisteners,
 *    uniquelisteners,bitrate,songtitle</body></html>" from the server's own state;
 *  - any other path answers HTTP 200 with audio/wav and an endless generated tone (8 kHz, 16-bit
 *    mono PCM, which is 128 kbit/s). Each such connection counts as a listener while it is open.
 * It binds to 127.0.0.1 only.
 */
package streamserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShoutcastStandIn {

	private static final int SAMPLE_RATE = 8000;
	private static final int TONE_HZ = 400;
	/** 0.1 s of the tone; 400 Hz fits 40 whole periods into it, so the chunk loops seamlessly. */
	private static final byte[] TONE_CHUNK = makeTone(SAMPLE_RATE / 10);

	private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
	private volatile ServerSocket serverSocket;
	private volatile String songTitle = "";
	private volatile String name = "Stand-in stream";
	private volatile int maxListeners = 32;
	private volatile int bitrate = SAMPLE_RATE * 16 / 1000;
	private int peakListeners;

	/**
	 * Starts serving on 127.0.0.1:port; port 0 picks a free port (see getPort).
	 */
	public synchronized void start(int port) throws IOException {
		final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		serverSocket = socket;
		final Thread acceptor = new Thread(() -> acceptLoop(socket), "stand-in-" + socket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Closes the port and drops every connected listener.
	 */
	public synchronized void stop() {
		final ServerSocket socket = serverSocket;
		serverSocket = null;
		closeQuietly(socket);
		for (Socket listener : listeners) {
			closeQuietly(listener);
		}
		listeners.clear();
	}

	public int getPort() {
		final ServerSocket socket = serverSocket;
		return socket != null ? socket.getLocalPort() : -1;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMaxListeners(int maxListeners) {
		this.maxListeners = maxListeners;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	/**
	 * The status line as /7.html serves it, without the html wrapper.
	 */
	public synchronized String statusLine() {
		final Set<InetAddress> addresses = new HashSet<>();
		for (Socket listener : listeners) {
			addresses.add(listener.getInetAddress());
		}
		return listeners.size() + "," + (serverSocket != null ? 1 : 0) + "," + peakListeners + ","
				+ maxListeners + "," + addresses.size() + "," + bitrate + "," + songTitle;
	}

	private void acceptLoop(ServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				final Thread handler = new Thread(() -> handle(client), "stand-in-client");
				handler.setDaemon(true);
				handler.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void handle(Socket client) {
		try {
			final BufferedReader in = new BufferedReader(
					new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			final String requestLine = in.readLine();
			String header;
			do {
				header = in.readLine();
			} while (header != null && header.length() > 0);
			final String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
			final String path = parts.length > 1 ? parts[1].split("\\?", 2)[0] : "";
			if ("/7.html".equals(path)) {
				sendStatus(client);
			} else {
				stream(client);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			listeners.remove(client);
			closeQuietly(client);
		}
	}

	private void sendStatus(Socket client) throws IOException {
		final byte[] body = ("<html><body>" + statusLine() + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		final OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private void stream(Socket client) throws IOException {
		synchronized (this) {
			listeners.add(client);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		final OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + name + "\r\nicy-br: "
				+ bitrate + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(wavHeader());
		while (true) {
			out.write(TONE_CHUNK);
			out.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** RIFF header of an endless stream: the size fields hold the largest value. */
	private static byte[] wavHeader() {
		final byte[] h = new byte[44];
		putAscii(h, 0, "RIFF");
		putInt(h, 4, 0xFFFFFFFF);
		putAscii(h, 8, "WAVEfmt ");
		putInt(h, 16, 16);
		putShort(h, 20, 1);
		putShort(h, 22, 1);
		putInt(h, 24, SAMPLE_RATE);
		putInt(h, 28, SAMPLE_RATE * 2);
		putShort(h, 32, 2);
		putShort(h, 34, 16);
		putAscii(h, 36, "data");
		putInt(h, 40, 0xFFFFFFFF);
		return h;
	}

	private static byte[] makeTone(int samples) {
		final byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			putShort(pcm, i * 2, (int) (Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE) * 8000));
		}
		return pcm;
	}

	private static void putAscii(byte[] b, int at, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[at + i] = (byte) s.charAt(i);
		}
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int at, int v) {
		putShort(b, at, v);
		putShort(b, at + 2, v >> 16);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * Starts one stand-in per port given (default 18000 and 18001) and runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		final String[] ports = args.length > 0 ? args : new String[] {"18000", "18001"};
		for (String port : ports) {
			final ShoutcastStandIn server = new ShoutcastStandIn();
			server.setName("Stand-in stream " + port);
			server.setSongTitle("Test tone, " + TONE_HZ + " Hz (port " + port + ")");
			server.start(Integer.parseInt(port));
			System.out.println("Stand-in stream server on http://127.0.0.1:" + port + "/");
		}
		Thread.currentThread().join();
	}
}
