/*
 * Serves one player on its own thread and passes that player's messages on to the opponent. The
 * constructor reads the player's name; MainClass then calls setOutSocket with the opponent's
 * socket, sends the GameInfo and starts the thread, in that order. run reads Commands until a read
 * fails, handling ready itself and forwarding the rest. On failure both sockets are closed and the
 * pair is dropped from MainClass.conList, which, together with the ready flags, is the state the
 * two threads share.
 */
import java.awt.Point;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Connection extends Thread {

	/**
	 * The trailing !* rejects every class not listed, which makes readObject throw and so ends the
	 * connection.
	 */
	private static final ObjectInputFilter INPUT_FILTER = ObjectInputFilter.Config
			.createFilter("java.lang.String;Command;Command$modes;Command$results;"
					+ "java.lang.Enum;java.awt.Point;!*");

	ObjectInputStream inStream;
	ObjectOutputStream outStream;
	Socket inSocket;
	Socket outSocket;
	String name;
	/**
	 * Written by this thread and read by the opponent's thread, both only while holding the
	 * conList lock.
	 */
	boolean ready = false;

	public Connection(Socket inSocket) throws IOException,
			ClassNotFoundException {
		printScreen("Verbindungsaufbau mit: " + inSocket.getInetAddress());
		this.inStream = new ObjectInputStream(inSocket.getInputStream());
		this.inStream.setObjectInputFilter(INPUT_FILTER);
		this.inSocket = inSocket;
		// The first object must be a String; anything else throws out of the constructor, and the
		// client is never added.
		this.name = receiveString();
		printScreen("InputStream mit " + name + " aufgebaut");
	}

	public void setOutSocket(Socket outSocket) throws IOException {
		this.outSocket = outSocket;
		// Must run before any send, since outStream is null until here; the stream writes its
		// header to the opponent at once.
		outStream = new ObjectOutputStream(outSocket.getOutputStream());
		printScreen("OutputStream von " + this.name
				+ " wurde mit InputStream von "
				+ MainClass.getOppositeConnection(this).name + " verknüpft.");
	}

	public void run() {
		printScreen("Thread " + name + " gestartet");
		boolean connected = true;
		while (true) {
			if (connected == false) {
				try {
					printScreen(name + " disconnected");
					inSocket.close();
					outSocket.close();
					return;
				} catch (IOException e) {
					printScreen(e.toString());
					return;
				} finally {
					printScreen(name + " removed");
					synchronized (MainClass.conList) {
						// The first of the pair to end removes both; the second finds itself gone
						// and removes nothing, as the list may already hold a new player.
						if (MainClass.conList.remove(this)) {
							try {
								MainClass.conList
										.remove(MainClass.getOppositeConnection(this));
							} catch (Exception e) {
								// opposite connection may already be gone
							}
						}
					}
				}
			}
			Command in;
			try {
				in = receiveCommand();
				// Ready is consumed here and never forwarded. Only the second player to report
				// ready finds the opponent ready, so gameStart reaches each player once: A sends
				// ready and sees B false; B sends ready, sees A true and sends gameStart to both.
				if (in.result == Command.results.ready) {
					synchronized (MainClass.conList) {
						this.ready = true;
						if (MainClass.getOppositeConnection(this).ready) {
							this.sendCommand(new Command(Command.modes.info,
									Command.results.gameStart, new Point()));
							MainClass.getOppositeConnection(this).sendCommand(
									new Command(Command.modes.info,
											Command.results.gameStart,
											new Point()));
						}
					}
				} else {
					// outStream is bound to the opponent's socket, so this forwards the Command to
					// the other player.
					this.sendCommand(in);
				}
			} catch (Exception e) {
				printError(e.toString());
				// Any read, cast or filter failure ends the loop; the next pass closes the sockets
				// and returns.
				connected = false;
			}
		}
	}

	private String receiveString() throws ClassNotFoundException, IOException {
		String o = (String) inStream.readObject();
		printScreen(o.toString(), "-->");
		return o;
	}

	public void sendGameInfo(GameInfo o) throws IOException {
		outStream.writeObject(o);
		printScreen(o.toString(), "<--");
	}

	private Command receiveCommand() throws ClassNotFoundException, IOException {
		Command o = (Command) inStream.readObject();
		printScreen(o.toString(), "-->");
		return o;
	}

	/** Synchronized, as the opponent's thread also writes to this outStream when it sends gameStart. */
	public synchronized void sendCommand(Command o) throws IOException {
		outStream.writeObject(o);
		printScreen(o.toString(), "<--");
	}
	
	/**
	 * One argument prints a server line with a blank client column. Two arguments are the text and
	 * a direction arrow: --> labels the line with the sender's address, anything else with the
	 * opponent socket's address. Other argument counts print nothing.
	 */
	public void printScreen(String... data) {
		LocalDateTime t = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter
				.ofPattern("dd.MM.yyyy HH:mm:ss.SS");
		String formattedDate = t.format(formatter);
		String message = "";
		if (data.length == 1) {
			message = formattedDate + " | "
					+ fillStringTo(" ", 28)
					+ " |   | Server | " + data[0];
			System.out.println(message);
		} else if (data.length == 2) {
			String clientIP;
			if (data[1].equals("-->")) {
				clientIP = inSocket.getInetAddress().toString();
			} else {
				clientIP = outSocket.getInetAddress().toString();
			}
			message = formattedDate + " | "
					+ fillStringTo(clientIP + " - " + this.name, 28)
					+ " |" + data[1] + "| Server | " + data[0];
			System.out.println(message);
		}
	}
	
	public void printError(String data){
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
	 * Pads with spaces past count, then cuts to count, so the result is always count long: "abc"
	 * with 5 gains three spaces to "abc   " and returns "abc  ". Longer text is truncated.
	 */
	private String fillStringTo(String text, int count) {
		for (int i = text.length(); i <= count; i++) {
			text += " ";
		}
		return text.substring(0, count);
	}

}
