/*
 * Runs the server as a child JVM and drives it through socket clients that exchange serialized
 * objects, checking argument validation, pairing, the ready handshake, relaying and disconnects.
 * startServer picks the port and sets the server process; Client reads the port, so startServer
 * must run before any Client is built. Each Client sends its name first, and pair then reads one
 * GameInfo per player. The AfterEach hook kills whatever process the field holds last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the real server as its own JVM and talks to it over loopback sockets, as a game client
 * would.
 */
public class ServerTest {

	Process server;
	/**
	 * Set by startServer and read by every Client constructor; it is zero until startServer runs.
	 */
	int port;

	@AfterEach
	void stopServer() {
		if (server != null) {
			server.destroyForcibly();
		}
	}

	static Process launch(String... args) throws IOException {
		// Uses the same Java runtime and class path as the test JVM, so the child sees the freshly
		// built classes.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "MainClass");
		builder.command().addAll(List.of(args));
		// Stdout is discarded so the child never blocks on a full pipe, while stderr stays piped
		// for badArgumentsPrintUsageAndEnd to read.
		return builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	void startServer(String ships, int fieldsize) throws IOException {
		// The OS hands out a free ephemeral port, which is released at once and retried until it
		// falls within 1000 to 64000, since the first bad-argument case shows port 999 is refused.
		do {
			try (ServerSocket probe = new ServerSocket(0)) {
				port = probe.getLocalPort();
			}
		} while (port < 1000 || port > 64000);
		server = launch("--port", "" + port, "--ships", ships, "--fieldsize", "" + fieldsize);
	}

	class Client {
		Socket socket;
		ObjectOutputStream out;
		ObjectInputStream in;
		GameInfo info;

		/**
		 * Retries every 50 ms for up to 10 s because the child JVM may not be listening yet; after
		 * the deadline the last connect failure is rethrown.
		 */
		Client(Object name) throws Exception {
			long deadline = System.currentTimeMillis() + 10000;
			while (socket == null) {
				try {
					socket = new Socket("127.0.0.1", port);
				} catch (IOException e) {
					if (System.currentTimeMillis() > deadline) {
						throw e;
					}
					Thread.sleep(50);
				}
			}
			// A read timeout makes a silent server fail the test with SocketTimeoutException
			// instead of hanging, which assertDropped relies on to tell a timeout from a closed
			// connection.
			socket.setSoTimeout(10000);
			// Buffered, so that each object goes out in one write.
			out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			send(name);
		}

		void send(Object o) throws IOException {
			out.writeObject(o);
			out.flush();
		}

		Object read() throws Exception {
			// The ObjectInputStream constructor blocks until the peer's stream header arrives, so
			// it is built only on the first read, after the name has gone out.
			if (in == null) {
				in = new ObjectInputStream(socket.getInputStream());
			}
			return in.readObject();
		}

		Command readCommand() throws Exception {
			return (Command) read();
		}
	}

	/** A Command as far as a cast goes, but its class is not on the server's input filter. */
	static class Unlisted extends Command {
		Unlisted() {
			super(Command.modes.attack, Command.results.attack, new Point());
		}
	}

	/** The server has closed this client's socket: its stream ends or is reset, it does not time out. */
	static void assertDropped(Client c) {
		// End of stream and connection reset both surface as IOException, but so does a timeout,
		// which is why the timeout subclass is excluded next.
		IOException e = assertThrows(IOException.class, c::read);
		assertFalse(e instanceof SocketTimeoutException, "still connected");
	}

	Client[] pair() throws Exception {
		Client[] players = { new Client("Anna"), new Client("Bernd") };
		for (Client c : players) {
			c.info = assertInstanceOf(GameInfo.class, c.read());
		}
		return players;
	}

	@Test
	void badArgumentsPrintUsageAndEnd() throws Exception {
		// Each case bends one argument: port 999, no ships, field size 21, or a trailing port flag
		// with no value.
		String[][] cases = {
				{ "--port", "999", "--ships", "23", "--fieldsize", "10" },
				{ "--port", "5000", "--fieldsize", "10" },
				{ "--port", "5000", "--ships", "23", "--fieldsize", "21" },
				{ "--ships", "23", "--fieldsize", "10", "--port" } };
		for (String[] args : cases) {
			server = launch(args);
			// The server must exit on its own within 20 s rather than keep listening.
			assertTrue(server.waitFor(20, TimeUnit.SECONDS), String.join(" ", args));
			String err = new String(server.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(err.contains("Bitte alle Argumente angeben!"), String.join(" ", args));
		}
	}

	@Test
	void pairingSendsGameInfoToBoth() throws Exception {
		startServer("20315", 7);
		// A client that sends no String name first, or closes at once, is let go; the server goes on.
		new Client(new Command(Command.modes.info, Command.results.ready, new Point()));
		new Socket("127.0.0.1", port).close();
		Client[] players = pair();
		GameInfo toAnna = players[0].info;
		GameInfo toBernd = players[1].info;
		for (GameInfo info : new GameInfo[] { toAnna, toBernd }) {
			assertEquals(new Point(7, 7), info.fieldSize);
			assertEquals(List.of(2, 3, 5), info.ships);
		}
		// Exactly one of the two players is told to begin.
		assertNotEquals(toAnna.beginner, toBernd.beginner);
		assertEquals("Bernd", toAnna.opponentName);
		assertEquals("Anna", toBernd.opponentName);
	}

	@Test
	void bothReadyStartsTheGame() throws Exception {
		startServer("2345", 10);
		Client[] players = pair();
		players[0].send(new Command(Command.modes.info, Command.results.ready, new Point()));
		players[1].send(new Command(Command.modes.info, Command.results.ready, new Point()));
		for (Client c : players) {
			Command start = c.readCommand();
			assertEquals(Command.modes.info, start.mode);
			assertEquals(Command.results.gameStart, start.result);
		}
	}

	@Test
	void commandsAreRelayedToTheOpponent() throws Exception {
		startServer("2345", 10);
		Client[] players = pair();
		players[0].send(new Command(Command.modes.attack, Command.results.attack, new Point(3, 4)));
		Command attack = players[1].readCommand();
		assertEquals(Command.modes.attack, attack.mode);
		assertEquals(Command.results.attack, attack.result);
		assertEquals(new Point(3, 4), attack.coordinate);
		players[1].send(new Command(Command.modes.result, Command.results.hit, new Point(3, 4)));
		Command result = players[0].readCommand();
		assertEquals(Command.modes.result, result.mode);
		assertEquals(Command.results.hit, result.result);
		assertEquals(new Point(3, 4), result.coordinate);
	}

	@Test
	void leavingDropsThePairAndServerGoesOn() throws Exception {
		startServer("2345", 10);
		Client[] players = pair();
		// After one player leaves, the server must close the partner's socket, and the second pair
		// call shows it still accepts new players.
		players[0].socket.close();
		assertDropped(players[1]);
		pair();
	}

	@Test
	void classOutsideInputFilterDropsBoth() throws Exception {
		startServer("2345", 10);
		Client[] players = pair();
		// The server's deserialization filter rejects this class, which must end the connections
		// of both players.
		players[0].send(new Unlisted());
		assertDropped(players[0]);
		assertDropped(players[1]);
	}
}
