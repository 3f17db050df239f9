/*
 * Runs the game as a MIDlet. It shows a splash screen, then a menu whose entries start, continue
 * or explain a game, and it displays the high score. One Board and one GameCanvas are created on
 * first use and kept for later games, and each gets a reference back to this object. The board
 * calls onGameEnded when no moves remain, and the canvas calls showMenu from a key. Menu choices
 * are matched by their label text, so buildMenu and commandAction must use the same strings.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Bubbles extends MIDlet implements CommandListener {

	private GameCanvas gameCanvas;
	private Board board;

	private List menuList = null;
	private Form helpForm = null;
	private Command selectCommand = null;
	private Command exitCommand = null;
	private Command backCommand = null;

	public Bubbles() {
		createMenu();
	}

	private final void showSplash() {
		try {
			SplashCanvas splash = new SplashCanvas(this);
			Display.getDisplay(this).setCurrent(splash);
		} catch (IOException e) {
			showMenu();
		}
	}

	private final void createMenu() {

		menuList = new List("Joiner", List.IMPLICIT);
		selectCommand = new Command("Select", Command.ITEM, 1);
		exitCommand = new Command("Exit", Command.EXIT, 2);
		menuList.addCommand(exitCommand);
	}

	private final void buildMenu() {

		// The menu is rebuilt every time it is shown, so Continue appears only when canContinue
		// holds at that moment.
		while (menuList.size() > 0) {
			menuList.delete(0);
		}

		if (canContinue()) {
			menuList.append("Continue", null);
		}
		menuList.append("New Game", null);
		menuList.append("High Scores", null);
		menuList.append("Instructions", null);
		menuList.setCommandListener(this);
	}

	protected void startApp() throws MIDletStateChangeException {

		// startApp also runs when the MIDlet resumes after a pause. The splash appears only on the
		// first start, while no screen is set yet.
		if (Display.getDisplay(this).getCurrent() == null) {
			showSplash();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {

		notifyDestroyed();
	}

	// Menu command listeners
	public void commandAction(Command command, Displayable displayable) {

		if (displayable == menuList) {
			if (command == exitCommand) {
				notifyDestroyed();
			}
			// Selecting an item in an IMPLICIT list arrives as List.SELECT_COMMAND, and the chosen
			// label picks the action.
			if (List.SELECT_COMMAND == command) {
				String choice = menuList.getString(menuList.getSelectedIndex());

				if (choice.equals("Continue")) {
					continueGame();
				} else if (choice.equals("New Game")) {
					newGame();
				} else if (choice.equals("High Scores")) {
					showHighScores();
				} else if (choice.equals("Instructions")) {
					showInstructions();
				}
			}
		} else if (displayable == helpForm) {
			if (command == backCommand) {
				showMenu();
			}
		}
	}

	final void onGameEnded() {
		int highScore = Board.loadHighScore();
		int score = board.getScore();

		System.out.println("gameEnded! score=" + score + " highScore="
				+ highScore);

		// A tie counts as a new high score, so a first game scoring 0 against an empty store still
		// shows the win screen.
		if (score >= highScore) {
			// High score reached
			Board.saveHighScore(score);
			showWinScreen();
		} else {
			showMenu();
		}
	}

	final void showMenu() {
		if (menuList == null) {
			createMenu();
		}
		buildMenu();
		Display.getDisplay(this).setCurrent(menuList);
	}

	final void showWinScreen() {
		System.out.println("showWinScreen()");

		Alert alert = new Alert("Game over!",
				"You have got high score! Your score is: "
						+ Board.loadHighScore(), null, AlertType.INFO);
		buildMenu();
		// The alert is shown first, and the menu becomes current once the alert is dismissed.
		Display.getDisplay(this).setCurrent(alert, menuList);
	}

	private final void showHighScore() {
		Alert alert = new Alert("High Score", "High Score: "
				+ Board.loadHighScore(), null, AlertType.INFO);
		// With no next screen given, the display returns to the menu after the alert.
		Display.getDisplay(this).setCurrent(alert);
	}

	private final boolean hasGame() {
		return board != null;
	}

	private final boolean canContinue() {
		// A game can be continued when the board in memory is unfinished or a saved board exists.
		// The saved board is deleted when a game ends.
		return (hasGame() && !board.isGameOver()) || Board.hasSavedGame();
	}

	private final void createGame() {
		// Built once; later games reuse the same board and canvas.
		if (board == null) {
			this.board = new Board(this);

			this.gameCanvas = new GameCanvas();
			gameCanvas.setBoard(board);
			gameCanvas.setGame(this);
			board.setView(gameCanvas);
		}
	}

	final void continueGame() {
		if (!hasGame()) {
			createGame();
			// The board is loaded only on the first Continue after start-up; after that the
			// in-memory board is used. If loading fails, the board stays all empty.
			board.loadBoard();
		}
		// Clears the end flag that the Board constructor sets, so presses are accepted.
		board.gameOver = false;
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	final void newGame() {
		createGame();
		board.newGame();
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	final void showHighScores() {
		showHighScore();
	}

	final void showInstructions() {
		// A new form and a new Back command are created each time, and commandAction compares
		// against the latest ones.
		helpForm = new Form("Joiner");
		helpForm
				.append("Your aim is to obtain as much points as possible by removing the groups of pieces. "
						+ "Pieces of one type sitting next to each other make a group. Use keys '1', '2', '3', '4', '6', '7', '8', '9' to move. "
						+ " As you reach a group of pieces you can remove it by pressing '5'. The cleared space is filled "
						+ "with pieces from top and right. The bigger the group is the more points you get for any removed bubble.");
		helpForm.setCommandListener(this);
		backCommand = new Command("Back", Command.BACK, 1);
		helpForm.addCommand(backCommand);
		Display.getDisplay(this).setCurrent(helpForm);
	}
}
