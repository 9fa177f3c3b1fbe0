/*
 * Serializable message that clients exchange through the server: a board coordinate plus a mode
 * and a result. The server forwards it to the opponent unless the result is ready, and logs it
 * through toString.
 */
import java.awt.Point;
import java.io.Serializable;

public class Command implements Serializable {
	private static final long serialVersionUID = 1L;
	public Point coordinate;
	public modes mode;
	public results result;

	public static enum modes {
		attack, result, info
	}

	public static enum results {
		hit, water, shipSunke, gameOver, attack, ready, gameStart
	}

	public Command(modes mode, results result, Point coordinate) {
		this.mode = mode;
		this.result = result;
		this.coordinate = coordinate;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException if any of the three fields is null.
		return new StringBuilder()
				.append(this.getClass())
				.append("\t")
				.append("coordinate=")
				.append(this.coordinate.toString())
				.append("\t")
				.append("mode=")
				.append(this.mode.toString())
				.append("\t")
				.append("result=")
				.append(this.result.toString())
				.toString();
	}
}
