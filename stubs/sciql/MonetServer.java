/*
 * STAND-IN: not MonetDB. A small database server for development and tests that speaks MonetDB's
 * wire protocol to the real JDBC driver and runs the statements on one shared in-memory H2
 * database, one H2 session for each connection. The SciQL parts are done by Sciql.
 */
package sciql;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MonetServer {

	static final String H2_URL = "jdbc:h2:mem:sciql;DB_CLOSE_DELAY=-1";

	/** The largest block of a message. */
	private static final int BLOCK = 8190;

	public static void main(String[] args) throws Exception {
		start(50000);
		System.out.println("MonetDB stand-in listening on localhost:50000");
	}

	/**
	 * Listen on the port of this machine; each connection is served in its own thread.
	 * 
	 * @param port
	 * @throws Exception
	 */
	public static void start(int port) throws Exception {
		try (Connection h2 = DriverManager.getConnection(H2_URL)) {
			h2.createStatement().execute("CREATE SCHEMA IF NOT EXISTS rs;"
					+ "CREATE TABLE IF NOT EXISTS rs.catalog (imageid INT PRIMARY KEY, "
					+ "path VARCHAR, width INT, length INT)");
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static void serve(Socket socket) {
		try (socket; Connection h2 = DriverManager.getConnection(H2_URL)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			// the driver answers the challenge with its user and password hash: any is let in
			send(out, "standin:mserver:9:SHA256,SHA1,MD5:LIT:SHA512:");
			read(in);
			send(out, "");
			Sciql session = new Sciql(h2);
			while (true) {
				String message = read(in);
				// 's' carries SQL; an 'X' command gets an empty answer
				send(out, message.startsWith("s") ? session.run(message.substring(1)) : "");
			}
		} catch (EOFException e) {
			// the driver closed the connection
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}

	/** Read one message: blocks behind a 2-byte header (length << 1, plus 1 on the last). */
	private static String read(DataInputStream in) throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		int header;
		do {
			header = in.readUnsignedByte() | in.readUnsignedByte() << 8;
			byte[] block = new byte[header >> 1];
			in.readFully(block);
			message.write(block);
		} while ((header & 1) == 0);
		return message.toString(StandardCharsets.UTF_8);
	}

	private static void send(OutputStream out, String message) throws IOException {
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		int at = 0;
		do {
			int length = Math.min(BLOCK, bytes.length - at);
			int header = length << 1 | (at + length == bytes.length ? 1 : 0);
			out.write(header & 0xff);
			out.write(header >> 8);
			out.write(bytes, at, length);
			at += length;
		} while (at < bytes.length);
		out.flush();
	}
}
