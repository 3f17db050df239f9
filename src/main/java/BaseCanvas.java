/*
 * Draws a Board as a grid of image tiles with a cursor and a score band, and turns key presses
 * into cursor moves and group removals. Subclasses supply the canvas size, margins and cell size,
 * and cellX and cellY turn grid coordinates into pixels from them. paint passes its clip rectangle
 * down so that drawBoard and drawCell skip anything outside it. keyPressed queues repaints for the
 * old cursor cell and highlighted cells, changes the board, then queues the new ones and services
 * them. setBoard and setGame must be called before the first paint or key event, because paint and
 * keyPressed use board and game directly.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends FullCanvas implements CommandListener {

	protected Board board;
	/**
	 * Cleared while keyPressed changes the board; isCursorVisible reports false while it is off.
	 */
	protected boolean enabled;
	protected Font font;

	/**
	 * Tile drawn for an empty cell; it stays null if loading fails in the constructor.
	 */
	private Image cellImage;
	// Sprite image.
	Image spriteImage;
	protected Bubbles game;

	/**
	 * Loads both images from the application resources. An IOException is only printed, so a
	 * missing image leaves its field null.
	 */
	protected BaseCanvas() {
		try {
			cellImage = Image.createImage("/cell.png");
			spriteImage = Image.createImage("/sprites.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		enabled = true;
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
	}

	final void setGame(Bubbles game) {
		this.game = game;
	}

	protected abstract int canvasWidth();

	protected abstract int canvasHeight();

	protected abstract int topMargin();

	protected abstract int leftMargin();

	protected abstract int cellHeight();

	protected abstract int cellWidth();

	/**
	 * Pixel width of the grid: GameCanvas gives 18 columns of 7 pixels, so 126.
	 */
	protected final int boardWidth() {
		return board.getColumns() * cellWidth();
	}

	protected final int boardHeight() {
		return board.getRows() * cellHeight();
	}

	final void setBoard(final Board board) {
		this.board = board;
	}

	/**
	 * Reads the clip once and hands it to the board and HUD painters so each can skip work outside
	 * it. Any exception while drawing is printed instead of escaping paint.
	 */
	public void paint(Graphics graphics) {

		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();

		try {

			drawBoard(graphics, clipX, clipY, clipWidth, clipHeight);
			drawCursor(graphics);
			drawHud(graphics, clipX, clipY, clipWidth, clipHeight);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left pixel edge of a column: with 7-pixel cells and a left margin of 1, column 3 starts at
	 * 3*7+1 = 22.
	 */
	protected final int cellX(int column) {
		return column * cellWidth() + leftMargin();
	}

	protected final int cellY(int row) {
		return row * cellHeight() + topMargin();
	}

	protected abstract void drawCursor(Graphics graphics);

	protected abstract void drawHud(Graphics graphics, int clipX, int clipY,
			int clipWidth, int clipHeight);

	void drawBoard(Graphics graphics, int clipX, int clipY, int clipWidth,
			int clipHeight) {

		// Skips the whole grid when the clip does not reach the board area. For example, a
		// HUD-only clip of 0,0,128,13 against a board starting at y 16 fails the test 16 <= 0+13.
		if (!BaseCanvas.rectsIntersect(clipX, clipY, clipWidth, clipHeight,
				leftMargin(), topMargin(), boardWidth(), boardHeight())) {
			// No intersection => don't draw anything
			return;
		}

		for (int y = 0; y < board.getRows(); y++) {
			for (int x = 0; x < board.getColumns(); x++) {
				drawCell(x, y, graphics, clipX, clipY, clipWidth, clipHeight);
			}
		}
	}

	private final void drawCell(int cellX, int cellY, Graphics graphics,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		int screenX = cellX(cellX);
		int screenY = cellY(cellY);

		if (!BaseCanvas.rectsIntersect(clipX, clipY, clipWidth, clipHeight,
				screenX, screenY, cellWidth(), cellHeight())) {
			// No intersection => don't draw anything
			return;
		}

		// cells is indexed by column first, then row. A value of 0 is an empty cell; any other
		// value is a piece whose value encodes its color and mark.
		byte piece = board.cells[cellX][cellY];

		if (piece == 0) {
			drawEmptyCell(graphics, screenX, screenY);
		} else {
			drawPiece(graphics, piece, screenX, screenY);
		}
	}

	private final void drawEmptyCell(Graphics graphics, int screenX, int screenY) {
		graphics.drawImage(cellImage, screenX, screenY, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Draw a piece from the sprite images
	 * 
	 * @param graphics
	 *            Graphics object
	 * @param cellContent
	 *            Cell content: 1..board.getColorCount() for a plain piece,
	 *            increased by board.getColorCount() when the piece is marked
	 * @param screenX
	 *            X screen location of the cell
	 * @param screenY
	 *            Y screen location of the cell
	 */
	void drawPiece(Graphics graphics, final byte cellContent, int screenX,
			int screenY) {
		// Sprite column is chosen by the marked state, sprite row by the color
		graphics.setClip(screenX, screenY, cellWidth(), cellHeight());

		// With 4 colors: 2 gives color 1 and mark 0; a marked 6 gives color 1 and mark 1. The
		// sprite sheet is shifted so that the wanted tile lands in the clip.
		final int cellMark = (cellContent - 1) / board.getColorCount();

		final int cellColor = (cellContent - 1) % board.getColorCount();
		graphics.drawImage(spriteImage, screenX - cellMark * cellWidth(),
				screenY - cellColor * cellHeight(), Graphics.TOP | Graphics.LEFT);
		// Resets the clip to the whole canvas, not to the clip paint received, so later drawing in
		// the same paint is no longer confined to this cell.
		graphics.setClip(0, 0, canvasWidth(), canvasHeight());
	}

	// CommandListener
	public void commandAction(Command command, Displayable displayable) {
	}

	// Key handling
	protected void keyRepeated(int keyCode) {
		// A held key repeats the handling of a single press, so the cursor keeps moving while a
		// direction key is held.
		keyPressed(keyCode);
	}

	protected void keyPressed(int keyCode) {

		try {
			// Before the board changes, the old cursor cell and every currently highlighted cell
			// are queued for repaint, so their old highlight gets cleared.
			enabled = false;
			repaintChanged();

			repaintCursor();
			// Digits 1-9 act as a keypad: the corner keys move diagonally, 2, 4, 6 and 8 move
			// straight, and 5 removes the group under the cursor. Each cursor move also recomputes
			// the highlighted group through Board.
			switch (keyCode) {
			case KEY_NUM1:
				board.moveCursorUp();
				board.moveCursorLeft();
				break;
			case KEY_NUM2:
				board.moveCursorUp();
				break;
			case KEY_NUM3:
				board.moveCursorUp();
				board.moveCursorRight();
				break;
			case KEY_NUM4:
				board.moveCursorLeft();
				break;
			case KEY_NUM5:
				selectAtCursor();
				// A removal can shift many cells, so the whole canvas is repainted instead of just
				// the changed cells.
				repaint();
				break;
			case KEY_NUM6:
				board.moveCursorRight();
				break;
			case KEY_NUM7:
				board.moveCursorDown();
				board.moveCursorLeft();
				break;
			case KEY_NUM8:
				board.moveCursorDown();
				break;
			case KEY_NUM9:
				board.moveCursorDown();
				board.moveCursorRight();
				break;
			// Codes -5 and 8 also remove the group, and -1 to -4 move up, down, left and right.
			// Code -7 opens the menu. Any other code changes nothing and only reaches the repaint
			// steps.
			case -5:
			case 8:
				selectAtCursor();
				repaint();
				break;
			case -4:
				board.moveCursorRight();
				break;
			case -3:
				board.moveCursorLeft();
				break;
			case -2:
				board.moveCursorDown();
				break;
			case -1:
				board.moveCursorUp();
				break;
			case -7:
				game.showMenu();
				break;
			default:
				break;
			}
			// After the change, the newly highlighted cells, the new cursor cell and the HUD band
			// are queued, and serviceRepaints paints them before the handler returns.
			enabled = true;

			repaintChanged();

			repaintCursor();
			repaintHud();
			serviceRepaints();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Height 13 matches the band that GameCanvas.drawHud fills.
	 */
	protected void repaintHud() {
		// Paint top part
		repaint(0, 0, canvasWidth(), 13);
	}

	/**
	 * Uses Board.isMarked, so only cells in the highlighted group are refreshed, one region per
	 * cell.
	 */
	private final void repaintChanged() {
		for (int y = 0; y < board.getRows(); y++) {
			for (int x = 0; x < board.getColumns(); x++) {
				if (board.isMarked(x, y)) {
					repaint(cellX(x), cellY(y), cellWidth(), cellHeight());
				}
			}
		}
	}

	private final void selectAtCursor() {
		board.pressAtCursor();
	}

	private final void repaintCell(int cellX, int cellY) {
		// A negative column means there is no cursor cell to refresh.
		if (cellX < 0) {
			// No repainting needed
			return;
		}

		repaint(cellX(cellX), cellY(cellY), cellWidth(), cellHeight());
	}

	protected boolean isCursorVisible() {
		return enabled && (board.getCursorX() >= 0)
				&& (board.getCursorY() >= 0);
	}

	final void repaintCursor() {
		repaintCell(board.getCursorX(), board.getCursorY());
	}

	/**
	 * Check for intersection between two axis-aligned rectangles.
	 */
	static final boolean rectsIntersect(final int x1, final int y1,
			final int w1, final int h1, final int x2, final int y2,
			final int w2, final int h2) {

		// Edges that only touch count as overlapping: a 10-wide rectangle at x 0 and one starting
		// at x 10 give 10 <= 0+10, so the result is true.
		return (((x2 <= x1 + w1) && (y2 <= y1 + h1) && (x1 <= x2 + w2) && (y1 <= y2
				+ h2)));
	}
}
