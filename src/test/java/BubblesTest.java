/*
 * JUnit tests that boot the Bubbles MIDlet in MicroEmulator's Headless mode and play it through
 * menus, soft keys and canvas key codes. They then check the cursor, the group marks, scores and
 * what the record store holds. Helpers poll the emulator every 50 ms, up to 100 times, until the
 * expected MIDlet, screen or soft-key label appears. Tests often overwrite `board.cells` directly
 * to get a known layout. Cells are indexed `[column][row]` on an 18×16 board, and 0 is an empty
 * cell.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real MIDlet in MicroEmulator's Headless mode (in-memory record store) for each test
 * and drives it as a player does.
 */
public class BubblesTest {

	/**
	 * The running instance; `screen` and `choose` act on it, and it is replaced after the restart
	 * in `continueResumesLiveGameAndSavedGameAfterRestart`.
	 */
	private Bubbles midlet;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "Bubbles" });
		// Passing null lets any running Bubbles count, because startup can still be going on when
		// `main` returns.
		midlet = started(null);
	}

	/** Waits for a running Bubbles other than the given one. */
	private static Bubbles started(MIDlet old) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			// Skipping `old` keeps the wait after a restart from returning the destroyed instance.
			if (current instanceof Bubbles && current != old) {
				return (Bubbles) current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Waits until a screen of the given type is shown, and returns it. */
	private Displayable screen(Class type) throws InterruptedException {
		// `isInstance` also accepts subclasses, so `screen(Canvas.class)` would match either
		// canvas.
		for (int i = 0; i < 100; i++) {
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (type.isInstance(current)) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " on screen");
	}

	private List choose(String item) throws InterruptedException {
		List menu = (List) screen(List.class);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(item)) {
				menu.setSelectedIndex(i, true);
				// The listener is called directly with `SELECT_COMMAND`, the command a list
				// reports on selection, after the item has been made current.
				midlet.commandAction(List.SELECT_COMMAND, menu);
				return menu;
			}
		}
		fail(item + " is not on the menu");
		// Never reached because `fail` throws; it only satisfies the compiler.
		return menu;
	}

	private GameCanvas newGame() throws InterruptedException {
		choose("New Game");
		return (GameCanvas) screen(GameCanvas.class);
	}

	/** Presses the phone's soft key of that name once it offers the command with that label. */
	private static void softKey(String name, String label) throws InterruptedException {
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton button = (J2SEButton) e.nextElement();
			if (button.getName().equals(name)) {
				// Waits for the label because the command reaches the soft button only after the
				// new screen is shown; the `assertEquals` fails if it never arrives.
				for (int i = 0; i < 100 && !label.equals(label((SoftButton) button)); i++) {
					Thread.sleep(50);
				}
				assertEquals(label, label((SoftButton) button));
				J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				input.buttonPressed(button, '\0');
				input.buttonReleased(button, '\0');
			}
		}
	}

	private static String label(SoftButton button) {
		return button.getCommand() == null ? null : button.getCommand().getLabel();
	}

	/** Lays out a board with no groups: colours 1 and 2 alternate like a chessboard. */
	private static void checkerboard(Board board) {
		for (int x = 0; x < board.getColumns(); x++) {
			for (int y = 0; y < board.getRows(); y++) {
				// (x + y) % 2 gives 1 at (0,0) and 2 at (1,0) and (0,1), so no two side neighbours
				// match.
				board.cells[x][y] = (byte) (1 + (x + y) % 2);
			}
		}
	}

	private static void clear(Board board) {
		// A fresh array is all zeros, so every cell becomes empty.
		board.cells = new byte[board.getColumns()][board.getRows()];
	}

	/** Starts a game whose board holds only a pair at the bottom left, under the cursor. */
	private GameCanvas lastPair() throws InterruptedException {
		GameCanvas canvas = newGame();
		clear(canvas.board);
		canvas.board.cells[0][15] = 1;
		canvas.board.cells[1][15] = 1;
		// Only the row is set; the column keeps the new game's cursor position.
		canvas.board.cursorY = 15;
		return canvas;
	}

	private static void assertSaved(Board board) {
		// A fresh Board reads the stored record, so the comparison is against the record store and
		// not the live object.
		Board saved = new Board(null);
		assertTrue(saved.loadBoard());
		for (int x = 0; x < board.getColumns(); x++) {
			assertArrayEquals(board.cells[x], saved.cells[x]);
		}
		assertEquals(board.getScore(), saved.getScore());
	}

	@Test
	public void startShowsSplashThenMenuAfterTimer() throws Exception {
		screen(SplashCanvas.class);
		List menu = (List) screen(List.class);
		// Three items and no "Continue", because no game has been started yet.
		assertEquals(3, menu.size());
		assertEquals("New Game", menu.getString(0));
		assertEquals("High Scores", menu.getString(1));
		assertEquals("Instructions", menu.getString(2));
	}

	@Test
	public void keyOnSplashShowsMenuAtOnce() throws Exception {
		SplashCanvas splash = (SplashCanvas) screen(SplashCanvas.class);
		splash.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(300);
		assertTrue(Display.getDisplay(midlet).getCurrent() instanceof List);
	}

	@Test
	public void newGameFillsAndSavesBoard() throws Exception {
		Board board = newGame().board;
		assertEquals(18, board.getColumns());
		assertEquals(16, board.getRows());
		// Indexed by colour directly; slot 0 stays unused.
		boolean[] seen = new boolean[5];
		for (int x = 0; x < 18; x++) {
			for (int y = 0; y < 16; y++) {
				assertTrue(board.cells[x][y] >= 1 && board.cells[x][y] <= 4);
				seen[board.cells[x][y]] = true;
			}
		}
		assertTrue(seen[1] && seen[2] && seen[3] && seen[4]);
		assertEquals(0, board.getScore());
		assertSaved(board);
	}

	@Test
	public void keysMoveCursorToEdgesAndMarkGroup() throws Exception {
		GameCanvas canvas = newGame();
		Board board = canvas.board;
		checkerboard(board);
		board.cells[1][0] = 1; // joins (0,0), (1,0), (2,0) and (1,1)
		// Each row is {key code, expected x, expected y}. Diagonals clamp per axis: NUM3 at (0,0)
		// gives (1,0). Raw codes -1, -2, -3 and -4 move up, down, left and right.
		int[][] moves = { { Canvas.KEY_NUM1, 0, 0 }, { Canvas.KEY_NUM3, 1, 0 },
				{ -2, 1, 1 }, { Canvas.KEY_NUM9, 2, 2 }, { Canvas.KEY_NUM7, 1, 3 },
				{ Canvas.KEY_NUM2, 1, 2 }, { Canvas.KEY_NUM6, 2, 2 },
				{ Canvas.KEY_NUM8, 2, 3 }, { Canvas.KEY_NUM4, 1, 3 }, { -1, 1, 2 },
				{ -4, 2, 2 }, { -3, 1, 2 }, { -1, 1, 1 } };
		for (int i = 0; i < moves.length; i++) {
			canvas.keyPressed(moves[i][0]);
			assertEquals("move " + i, moves[i][1], board.getCursorX());
			assertEquals("move " + i, moves[i][2], board.getCursorY());
		}
		// The cursor ends on (1,1), whose group is (0,0), (1,0), (2,0) and (1,1); 4 cells score
		// 4·5/2 = 10, a triangular number like every score checked here.
		assertEquals(10, board.getGroupPoints());
		assertTrue(board.isMarked(0, 0) && board.isMarked(2, 0) && board.isMarked(1, 0));
		assertFalse(board.isMarked(0, 1));
		// Twenty diagonal steps from (1,1) overshoot both edges and stop at the corner (17,15).
		for (int i = 0; i < 20; i++) {
			canvas.keyPressed(Canvas.KEY_NUM9);
		}
		assertEquals(17, board.getCursorX());
		assertEquals(15, board.getCursorY());
	}

	@Test
	public void selectRemovesGroupDropsPiecesAndSaves() throws Exception {
		GameCanvas canvas = newGame();
		Board board = canvas.board;
		checkerboard(board);
		board.cells[2][5] = 3;
		board.cells[2][6] = 3;
		board.cells[9][9] = 3; // a second group keeps the game going
		board.cells[9][10] = 3;
		board.cursorX = 2;
		board.cursorY = 5;
		// -5 is the select code. Removing the pair scores 2·3/2 = 3; rows 0–4 of column 2 fall by
		// two, so row y now holds the old row y − 2, colour 1 + y % 2.
		canvas.keyPressed(-5);
		assertEquals(3, board.getScore());
		assertEquals(0, board.cells[2][0]);
		assertEquals(0, board.cells[2][1]);
		for (int y = 2; y <= 6; y++) {
			assertEquals(1 + y % 2, board.cells[2][y]);
		}
		assertSaved(board);
	}

	@Test
	public void clearedBoardWithHighScoreIsAnnounced() throws Exception {
		// The pair scores 3 and clearing the board adds 100, giving 103, which beats the stored 0.
		lastPair().keyPressed(Canvas.KEY_NUM5);
		Alert alert = (Alert) screen(Alert.class);
		assertEquals("Game over!", alert.getTitle());
		assertEquals(103, Board.loadHighScore());
		assertFalse(Board.hasSavedGame());
		softKey("SOFT2", "OK");
		assertEquals("New Game", ((List) screen(List.class)).getString(0));
	}

	@Test
	public void endBelowHighScoreGoesToMenuWithoutBonus() throws Exception {
		Board.saveHighScore(1000);
		GameCanvas canvas = lastPair();
		Board board = canvas.board;
		// A leftover cell means the board is not cleared, so no bonus and no alert; the game ends
		// on "no moves" and goes straight to the menu.
		board.cells[2][15] = 2;
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals("New Game", ((List) screen(List.class)).getString(0));
		assertEquals(3, board.getScore());
		assertEquals(1000, Board.loadHighScore());
		assertFalse(Board.hasSavedGame());
	}

	@Test
	public void rightSoftKeyReturnsToMenuWithContinue() throws Exception {
		// -7 is the right soft key; a game in progress turns the first menu item into "Continue".
		newGame().keyPressed(-7);
		assertEquals("Continue", ((List) screen(List.class)).getString(0));
	}

	@Test
	public void continueResumesLiveGameAndSavedGameAfterRestart() throws Exception {
		GameCanvas canvas = newGame();
		Board board = canvas.board;
		// Copying (0,0)'s colour ensures a group at the starting cursor. Random neighbours may
		// enlarge it, hence `>= 3` below.
		board.cells[1][0] = board.cells[0][0];
		canvas.keyPressed(-5);
		canvas.keyPressed(-7);
		choose("Continue");
		// `Continue` resumes the very same canvas object, not a reloaded one.
		assertSame(canvas, screen(GameCanvas.class));

		// Destroying and re-initialising through the emulator starts a new instance; its board can
		// only come from the record store.
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = started(midlet);
		choose("Continue");
		Board loaded = ((GameCanvas) screen(GameCanvas.class)).board;
		assertTrue(loaded.getScore() >= 3);
		assertEquals(board.getScore(), loaded.getScore());
		// Marks on the live board are cleared first so that only colours take part in the
		// comparison.
		board.unmarkAll();
		for (int x = 0; x < board.getColumns(); x++) {
			assertArrayEquals(board.cells[x], loaded.cells[x]);
		}
	}

	@Test
	public void highScoresShowsStoredScore() throws Exception {
		choose("High Scores");
		assertEquals("High Score: 0", ((Alert) screen(Alert.class)).getString());
		softKey("SOFT2", "OK");
		// Saved while the menu is showing; the alert text reflects it on the next visit.
		Board.saveHighScore(55);
		choose("High Scores");
		assertEquals("High Score: 55", ((Alert) screen(Alert.class)).getString());
	}

	@Test
	public void instructionsBackReturnsToMenu() throws Exception {
		choose("Instructions");
		screen(Form.class);
		softKey("SOFT1", "Back");
		screen(List.class);
	}

	@Test
	public void exitEndsMidlet() throws Exception {
		screen(List.class);
		softKey("SOFT1", "Exit");
		// The bridge returns no context once the MIDlet has ended.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			Thread.sleep(50);
		}
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void groupPointsAreZeroOnEmptyCell() throws Exception {
		GameCanvas canvas = newGame();
		Board board = canvas.board;
		checkerboard(board);
		// (0,1) joins (0,0), (1,1) and (0,2), all colour 1, giving 10 points after NUM8 moves the
		// cursor there; NUM3 then lands on the emptied (1,0), which scores 0.
		board.cells[0][1] = 1;
		board.cells[1][0] = 0;
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertEquals(10, board.getGroupPoints());
		canvas.keyPressed(Canvas.KEY_NUM3);
		assertEquals(0, board.getGroupPoints());
	}

	@Test
	public void floodFillFollowsSidesNotCorners() throws Exception {
		Board board = newGame().board;
		checkerboard(board);
		board.cursorX = 0;
		board.updateGroupAtCursor();
		// A lone cell is no group: nothing is scored or marked.
		assertEquals(0, board.getGroupPoints());
		assertFalse(board.isMarked(0, 0) || board.isMarked(1, 1));
		// Seven colour-3 cells in a U around (1,1) are joined through shared sides only; (1,1)
		// stays colour 1 and touches them only at corners or on its own side, so 7·8/2 = 28.
		int[][] u = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 2 }, { 2, 2 }, { 2, 1 }, { 2, 0 } };
		for (int i = 0; i < u.length; i++) {
			board.cells[u[i][0]][u[i][1]] = 3;
		}
		board.updateGroupAtCursor();
		assertEquals(28, board.getGroupPoints());
		for (int i = 0; i < u.length; i++) {
			assertTrue(board.isMarked(u[i][0], u[i][1]));
		}
		assertFalse(board.isMarked(1, 1));
	}

	@Test
	public void removalShiftsSeveralEmptyColumnsLeft() throws Exception {
		Board board = newGame().board;
		checkerboard(board);
		for (int y = 0; y < 16; y++) {
			board.cells[0][y] = 3;
			board.cells[1][y] = 3;
		}
		board.cells[2][14] = 3;
		board.cells[2][15] = 3;
		// A lone checkerboard cell scores nothing.
		board.pressCell(5, 5);
		assertEquals(0, board.getScore());
		// 32 cells in columns 0–1 plus two in column 2 give 34, so 34·35/2 = 595. Column 2 drops
		// two rows, then both empty columns close up. Old column x + 2 lands in column x, leaving
		// columns 16 and 17 empty.
		board.pressCell(1, 15);
		assertEquals(34 * 35 / 2, board.getScore());
		assertEquals(0, board.cells[0][0]);
		assertEquals(0, board.cells[0][1]);
		for (int y = 2; y < 16; y++) {
			assertEquals(1 + y % 2, board.cells[0][y]);
		}
		for (int x = 1; x < 16; x++) {
			assertEquals(1 + (x + 2) % 2, board.cells[x][0]);
		}
		for (int y = 0; y < 16; y++) {
			assertEquals(0, board.cells[16][y]);
			assertEquals(0, board.cells[17][y]);
		}
	}

	@Test
	public void hasMovesNeedsTwoEqualNeighbours() throws Exception {
		Board board = newGame().board;
		clear(board);
		assertFalse(board.hasMoves());
		checkerboard(board);
		assertFalse(board.hasMoves());
		// A vertical pair in the far corner must still be found.
		board.cells[17][14] = board.cells[17][15];
		assertTrue(board.hasMoves());
	}

	@Test
	public void savedRecordOfWrongSizeIsNotLoaded() throws Exception {
		// A ten-byte record of the wrong size under the board's record name; `loadBoard` must
		// refuse it and leave every cell empty.
		Board.writeRecord("MWJoinerBoard", new byte[10]);
		Board board = new Board(midlet);
		assertFalse(board.loadBoard());
		assertEquals(0, board.cells[0][0]);
	}
}
