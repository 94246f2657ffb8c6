/*
 * Plays an AMI server on an ephemeral loopback port. A daemon thread accepts one socket at a time,
 * sends the greeting line, then reads header lines into a map until a blank line, records the map
 * and answers it. serve runs on that same thread, so a new client is accepted only after the
 * current connection ends, which is how a reconnect appears as a second Login. current and out
 * always refer to the latest socket. count and firstValue query the recorded actions, whose header
 * names are stored in lower case.
 */
package com.evleren.panel.proxy.asterisk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An AMI peer that accepts any login and answers Challenge, Login, Command, Ping, Status and
 * Logoff the way Asterisk does, and any other action as an unknown one. It keeps the actions it
 * received.
 */
class FakeAmiPeer {
	private final ServerSocket serverSocket;
	/**
	 * Written by the accept thread while the test thread streams over it, hence a copy-on-write
	 * list.
	 */
	private final List<Map<String, String>> actions = new CopyOnWriteArrayList<Map<String, String>>();
	private volatile Socket current;
	private volatile Writer out;

	FakeAmiPeer() throws IOException {
		// Port 0 asks the system for a free port, which getPort reports; the socket is bound to
		// loopback only, with a backlog of 5.
		serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "fake-ami-peer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	int getPort() {
		return serverSocket.getLocalPort();
	}

	long count(String action) {
		return actions.stream().filter(a -> action.equalsIgnoreCase(a.get("action"))).count();
	}

	String firstValue(String action, String key) {
		// Throws NoSuchElementException from get() when no such action was recorded, which fails
		// the calling test.
		return actions.stream().filter(a -> action.equalsIgnoreCase(a.get("action"))).findFirst().get().get(key);
	}

	/**
	 * Synchronized so answers written by the reader thread and packets pushed by the test do not
	 * interleave on the stream. The extra CRLF supplies the blank line that ends a packet, e.g.
	 * "Ping: Pong\r\n" becomes "Ping: Pong\r\n\r\n".
	 */
	synchronized void send(String packet) throws IOException {
		out.write(packet + "\r\n");
		out.flush();
	}

	void dropConnection() throws IOException {
		// Closing the socket ends the read loop in serve, and acceptLoop then waits for the
		// handler's next connection.
		current.close();
	}

	void close() throws IOException {
		serverSocket.close();
		if (current != null) {
			current.close();
		}
	}

	private void acceptLoop() {
		try {
			while (true) {
				// accept throws once close has closed the server socket, which is the only way
				// this loop ends.
				Socket socket = serverSocket.accept();
				current = socket;
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
				// The client expects the protocol identification line before it sends its first
				// action.
				send("Asterisk Call Manager/2.8.0");
				serve(socket);
			}
		} catch (IOException closed) {
			// the test is over
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			Map<String, String> action = new HashMap<String, String>();
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {
					int colon = line.indexOf(':');
					// Splits at the first colon only, so a value that itself contains colons is
					// kept whole.
					action.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
					continue;
				}
				// A blank line ends an action: the finished map is recorded and answered, then a
				// fresh map collects the next one.
				actions.add(action);
				answer(action);
				action = new HashMap<String, String>();
			}
		} catch (IOException dropped) {
			// connection closed by either side
		}
	}

	private void answer(Map<String, String> action) throws IOException {
		String name = action.get("action");
		// The client's ActionID is echoed in every reply so it can match the reply to the action
		// it sent.
		String id = "ActionID: " + action.get("actionid") + "\r\n";
		if ("Challenge".equalsIgnoreCase(name)) {
			send("Response: Success\r\n" + id + "Challenge: 840415273\r\n");
		} else if ("Command".equalsIgnoreCase(name)) {
			// A Follows response carries free text and ends with the --END COMMAND-- line.
			send("Response: Follows\r\nPrivilege: Command\r\n" + id + "No such command\r\n--END COMMAND--\r\n");
		} else if ("Ping".equalsIgnoreCase(name)) {
			send("Response: Success\r\n" + id + "Ping: Pong\r\n");
		} else if ("Status".equalsIgnoreCase(name)) {
			send("Response: Success\r\n" + id + "Message: Channel status will follow\r\n");
			// Both events carry the Status action's ActionID, which is how the client groups them
			// with the response; StatusComplete closes the list.
			send("Event: Status\r\n" + id + "Channel: SIP/100-00000001\r\nUniqueid: 1.1\r\n");
			send("Event: StatusComplete\r\n" + id + "Items: 1\r\n");
		} else if ("Logoff".equalsIgnoreCase(name)) {
			send("Response: Goodbye\r\n" + id + "Message: Thanks for all the fish.\r\n");
			// After Goodbye the connection is closed, as the server side does on Logoff.
			current.close();
		} else if ("Login".equalsIgnoreCase(name)) {
			send("Response: Success\r\n" + id + "Message: Authentication accepted\r\n");
		} else {
			send("Response: Error\r\n" + id + "Message: Invalid/unknown command\r\n");
		}
	}
}
