/*
 * Serves canned HTTP answers on a loopback port for the tests. The constructor binds the port and
 * starts the accept loop, and each accepted connection gets its own thread, which reads request
 * headers one after another, queues each header and writes whatever the test's function returns
 * for that request's path. Tests take the queued headers through next(), which, like waitFor,
 * keeps running Robolectric's main looper, so work the client posts there can finish while the
 * test waits. close() stops new connections.
 */
package com.belrabex.boopsie.lgpl.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

// A server on localhost for the tests: keeps each request's header and answers what the test's function gives
class TestServer extends Thread {
	final ServerSocket server;
	/**
	 * Filled by the connection threads and drained by the test thread, so it has to be a
	 * thread-safe queue.
	 */
	final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * Volatile so that a test can swap the function while connection threads are reading it.
	 */
	volatile Function<String, String> answers;

	TestServer(int port, Function<String, String> answers) throws IOException {
		this.answers = answers;
		server = new ServerSocket();
		// Set before bind so that a fixed port can be bound again right after an earlier test
		// closed it.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Blocks until a client connects; close() makes accept throw, and the catch then
				// ends the loop.
				Socket s = server.accept();
				// One thread per connection, so a connection kept alive does not hold up the
				// others.
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
		}
	}

	// Answers the requests of one connection, kept alive, until the client closes it
	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				int c;
				while ((c = in.read()) != -1) {
					header.write(c);
					if (header.toString().endsWith("\r\n\r\n")) break;
				}
				// The client closed, possibly in mid-header, and returning closes the socket
				// through the try-with-resources.
				if (c == -1) return;
				String sHeader = header.toString(StandardCharsets.UTF_8);
				requests.add(sHeader);
				String sAnswer = answers.apply(path(sHeader));
				if (sAnswer == null) return; // closes without an answer
				out.write(sAnswer.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	static String path(String sHeader) {
		// The request target is the second token of the request line: "GET /wwu?q=a HTTP/1.1"
		// gives "/wwu?q=a".
		return sHeader.split(" ")[1];
	}

	// The next request's header, running the main looper while it waits
	String next() throws InterruptedException {
		waitFor(() -> !requests.isEmpty());
		// Cannot be null, because waitFor returned only once the queue held a header.
		return requests.poll();
	}

	static String answer(String sStatus, String sHeaders, String sBody) {
		// Content-Length counts UTF-8 bytes, so a body of "é" gives 2. Each header in sHeaders
		// must end with \r\n.
		return "HTTP/1.1 " + sStatus + "\r\n" + sHeaders + "Content-Length: "
				+ sBody.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + sBody;
	}

	// A list page, with the headers given
	static String list(String sHeaders, String sBody) {
		return answer("200 OK", "List: On\r\n" + sHeaders, sBody);
	}

	void close() throws IOException {
		server.close();
	}

	// Runs the main looper until the condition holds; fails after 10 seconds
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long tEnd = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the tasks posted to the main looper, which under Robolectric run only when the
			// looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < tEnd);
			Thread.sleep(20);
		}
	}
}
