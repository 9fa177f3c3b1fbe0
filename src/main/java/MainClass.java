/*
 * Runs the game server: parses and checks the start arguments, then accepts players until two are
 * connected. When the second arrives, it wires each Connection's output to the other's socket,
 * sends each a GameInfo and starts both threads. After that the loop only spins while the list
 * stays full. The Connection threads empty conList when a game ends, so accepting resumes.
 */
import java.awt.Point;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainClass {
	/**
	 * Holds at most two players; index 0 and 1 are opposite each other. Shared with the connection
	 * threads, so walking it or changing it together with a check happens in synchronized (conList).
	 */
	static List<Connection> conList = Collections.synchronizedList(new ArrayList<Connection>());
	static ServerSocket srvSo;
	/**
	 * Ship lengths taken from --ships, one per digit.
	 */
	static ArrayList<Integer> shipList = new ArrayList<Integer>();
	static int serverPort = 0;
	static int iterationCount = 0;
	static String runningWord = "SERVER IS RUNNING  ";

	public static void main(String[] args) throws IOException,
			ClassNotFoundException {

		String ships = null;
		int fieldsize = 10;

		try {
			for (int i = 0; i < args.length; i++) {
				// Flags match by substring and take the next argument as their value. A flag given
				// last runs past the end of args, and the IndexOutOfBoundsException leads to
				// errorOnStart.
				if (args[i].contains("--port")) {
					i++;
					serverPort = Integer.parseInt(args[i]);
				}
				if (args[i].contains("--ships")) {
					i++;
					ships = args[i];
				}
				if (args[i].contains("--fieldsize")) {
					i++;
					fieldsize = Integer.parseInt(args[i]);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			errorOnStart();
		}

		// serverPort starts at 0, so a missing --port always fails this check.
		if (serverPort < 1000 || serverPort > 64000) {
			errorOnStart();
		}

		if (ships == null) {
			errorOnStart();
		}

		// Each character is read as one digit and 0 and 1 are dropped, so only lengths 2 to 9
		// survive: "23305" gives [2, 3, 3, 5]. A non-digit character throws NumberFormatException
		// out of main.
		for (int i = 0; i < ships.length(); i++) {
			int number = Integer.parseInt(String.valueOf(ships.charAt(i)));
			if (number > 1 && number <= 20) {
				shipList.add(number);
			}
		}

		if (fieldsize < 4 || fieldsize > 20) {
			errorOnStart();
		}

		srvSo = new ServerSocket(serverPort);
		printScreen("Server gestartet");
		int idlePasses = 0;
		while (true) {
			try {
				if (conList.size() < 2) {
					printScreen("");
					printScreen("Warte auf eingehende Verbindung...");
					// Blocks in accept, then in the Connection constructor, until the client has
					// sent its name.
					conList.add(new Connection(srvSo.accept()));
					printScreen(conList.size() + ". Verbindung angenommen");

					// Once the second player arrives, each connection writes to the other's
					// socket, so the GameInfo with beginner=true reaches the second in the list.
					if (conList.size() == 2) {
						boolean beginner = true;
						synchronized (conList) {
							for (Connection item : conList) {
								item.setOutSocket(getOppositeConnection(item).inSocket);
								item.sendGameInfo(new GameInfo(new Point(fieldsize,
										fieldsize), shipList, beginner, item.name));
								item.start();

								beginner = false;
							}
						}
					}

				} else {
					// While the list is full, idlePasses counts loop passes. Each time it reaches
					// Integer.MAX_VALUE, the next letter of runningWord is printed and backspaced
					// over, which shows a running banner.
					if (idlePasses == Integer.MAX_VALUE) {
						idlePasses = 0;
						System.out.print(runningWord.charAt(iterationCount
								% runningWord.length()));
						System.out.print('\b');
						iterationCount++;
						if (runningWord.length() == iterationCount) {
							iterationCount = 0;
						}
					}
					idlePasses++;
				}
			} catch (SocketException e) {
				// Reached when accepting or a stream fails with a SocketException; the loop then
				// keeps accepting.
				printScreen("Alle Verbindungen verloren...");
			} catch (Exception e) {
				// A client that closes at once or sends no String name first is let go.
				printError(e.toString());
			}
		}
	}

	/**
	 * Matches by identity against index 0 and otherwise returns index 0. With fewer than two
	 * entries, get(1) throws IndexOutOfBoundsException, which callers have to expect.
	 */
	public static Connection getOppositeConnection(Connection con) {
		if (con == conList.get(0)) {
			return conList.get(1);
		} else {
			return conList.get(0);
		}
	}

	public static void printScreen(String data) {
		LocalDateTime t = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter
				.ofPattern("dd.MM.yyyy HH:mm:ss.SS");
		String formattedDate = t.format(formatter);
		String message = formattedDate + " | "
				+ fillStringTo(" ", 28)
				+ " |   | Server | " + data;
		System.out.println(message);
	}
	public static void printError(String data){
		LocalDateTime t = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter
				.ofPattern("dd.MM.yyyy HH:mm:ss.SS");
		String formattedDate = t.format(formatter);
		String message = formattedDate + " | "
				+ fillStringTo(" ", 28)
				+ " |   | Server | " + data;
		System.err.println(message);
	}

	/**
	 * Same padding rule as Connection.fillStringTo.
	 */
	private static String fillStringTo(String text, int count) {
		for (int i = text.length(); i <= count; i++) {
			text += " ";
		}
		return text.substring(0, count);
	}

	private static void errorOnStart() {
		printError("Bitte alle Argumente angeben!");
		printError("--port [Integer]      Min: 1000, Max: 64000");
		printError("--ships [IntegerArray] MinArrayLength: 1, MaxArrayLength: 9, MinShipLength: 2, MaxShipLength: 9");
		printError("--fieldsize [Integer]  Min: 4, Max: 20");
		// Ends the process here, so main never continues past a failed check.
		System.exit(0);
	}
}
