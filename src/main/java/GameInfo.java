/*
 * Setup message the server sends once to each player before its thread starts. It holds the board
 * size, the ship lengths, whether the receiving player moves first and the opponent's name.
 */
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;

public class GameInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Both x and y hold the side length given by --fieldsize.
	 */
	public Point fieldSize = new Point();
	public ArrayList<Integer> ships = new ArrayList<Integer>();
	public boolean beginner;
	public String opponentName;
	
	public GameInfo(Point fieldSize, ArrayList<Integer> ships, boolean beginner, String opponentName){
		this.fieldSize = fieldSize;
		// Both players are sent the same shipList from MainClass.
		this.ships = ships;
		this.beginner = beginner;
		this.opponentName = opponentName;
	}
	
	@Override
	public String toString(){
		return new StringBuilder()
				.append(this.getClass())
				.append("\t")
				.append("fieldSize=")
				.append(this.fieldSize.toString())
				.append("\t")
				.append("ships=")
				.append(this.ships.toString())
				.append("\t")
				.append("beginner=")
				.append(this.beginner)
				.append("\t")
				.append("oponentName=")
				.append(this.opponentName)
				.toString();
				
	}
}
