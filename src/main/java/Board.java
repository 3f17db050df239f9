/*
 * Holds the game grid, cursor, score and highlighted group, and stores the current game and the
 * high score in MIDP record stores. A cell value is 0 for empty, 1 to 4 for a color, or the color
 * plus 4 for a piece in the highlighted group. Each cursor move calls updateGroupAtCursor, which
 * flood-fills same-colored neighbours and marks them. pressCell removes such a group, lets pieces
 * fall toward higher row numbers and closes empty columns leftward; it then either ends the game
 * through Bubbles.onGameEnded or saves the board. The board record is the grid in row order
 * followed by a four-byte big-endian score.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Board {

	/**
	 * Indexed [column][row]. Row 0 is the top, and pieces fall toward the last row.
	 */
	byte[][] cells;
	int score;
	/**
	 * Score the highlighted group would earn, shown in the HUD; it is 0 when nothing is
	 * highlighted.
	 */
	int groupPoints;
	int cursorX;
	int cursorY;
	private static final Random random = new Random();
	private BaseCanvas view;
	boolean gameOver = false;
	Bubbles game;

	/**
	 * Four-way neighbour offsets used by the flood fill.
	 */
	static final int[] neighbourDx = { -1, 0, 1, 0 };
	static final int[] neighbourDy = { 0, -1, 0, 1 };
	/**
	 * Only right and down: hasMoves visits every cell, so checking these two directions covers
	 * each adjacent pair once.
	 */
	static final int[] forwardDx = { 1, 0 };
	static final int[] forwardDy = { 0, 1 };

	public Board(Bubbles game) {
		this.game = game;
		cursorX = 0;
		cursorY = 0;
		// The grid size comes from GameCanvas. The grid starts all empty, and gameOver stays true
		// until newGame or continueGame clears it.
		cells = new byte[getColumns()][getRows()];
		gameOver = true;
	}

	final void newGame() {
		fillRandom();
		// Saved at once, so Continue can restore the new game even before the first move.
		saveBoard();
		gameOver = false;
	}

	final int getGroupPoints() {
		return groupPoints;
	}

	final void setView(BaseCanvas view) {
		this.view = view;
	}

	final int getColorCount() {
		return 4;
	}

	final int getColumns() {
		return GameCanvas.columnCount();
	}

	final int getRows() {
		return GameCanvas.rowCount();
	}

	final int getCursorX() {
		return cursorX;
	}

	final int getCursorY() {
		return cursorY;
	}

	// 0 => empty position
	// 1..getColorCount() => piece of that color
	// A marked piece has getColorCount() added to it
	private final void fillRandom() {
		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				// nextInt may be negative, so the remainder lies in -3..3. abs maps it to 0..3,
				// and adding 1 gives colors 1..4.
				cells[x][y] = (byte) (1 + Math.abs(random.nextInt()
						% getColorCount()));
			}
		}

		score = 0;

	}

	private final boolean inRange(int value, int minValue, int rangeWidth) {
		return value >= minValue && value < minValue + rangeWidth;
	}

	boolean sameType(byte type1, byte type2) {
		// Compares colors while ignoring the mark: 2 and 6 both give 1. For an empty cell, (0-1)%4
		// is -1 in Java, which matches no color, so an empty cell never joins a colored group.
		return ((type1 - 1) % getColorCount() == (type2 - 1)
				% getColorCount());
	}

	/**
	 * Depth-first flood fill. Each in-range neighbour of the same color that is not yet in group
	 * is added, then searched from in turn. The caller must put the start cell in group first so
	 * it is not added again. The recursion can go as deep as the group size, up to 288 cells on
	 * the 18 by 16 grid.
	 */
	private final void collectGroup(int x, int y, Vector group, byte cellType) {
		for (int i = 0; i < neighbourDx.length; i++) {
			int newX = x + neighbourDx[i];
			int newY = y + neighbourDy[i];

			if (inRange(newX, 0, getColumns()) && inRange(newY, 0, getRows())
					&& sameType(cellType, cells[newX][newY])) {
				Integer cellCode = new Integer(encodeCell(newX, newY));
				if (!group.contains(cellCode)) {
					// Not already in the list
					group.addElement(cellCode);
					collectGroup(newX, newY, group, cellType);
				}
			}
		}
	}

	final boolean hasMoves() {
		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				for (int i = 0; i < forwardDx.length; i++) {
					int newX = x + forwardDx[i];
					int newY = y + forwardDy[i];

					// Two empty cells compare as the same type (both give -1), so the nonzero
					// check on the current cell keeps them from counting as a move.
					if (inRange(newX, 0, getColumns())
							&& inRange(newY, 0, getRows())
							&& sameType(cells[newX][newY], cells[x][y])
							&& cells[x][y] != 0) {
						return true;
					}
				}
			}
		}

		return false;
	}

	void markGroup(Vector group) {
		for (Enumeration enumeration = group.elements(); enumeration
				.hasMoreElements();) {
			int cellCode = ((Integer) enumeration.nextElement()).intValue();
			// Reverses encodeCell: 773 gives column 3 and row 5.
			int cellX = (cellCode >> 8);
			int cellY = (cellCode & 0xFF);

			if (cells[cellX][cellY] > 0) {
				// Reduces the value to its plain color before adding 4, so marking twice leaves it
				// unchanged: 3 and 7 both become 7.
				cells[cellX][cellY] = (byte) (((cells[cellX][cellY] - 1)
						% getColorCount() + 1)
						+ getColorCount());
			}
		}
	}

	final void unmarkAll() {
		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				if (cells[x][y] > 0) {
					// Drops the mark: 7 becomes (6 % 4) + 1 = 3, and plain values map to
					// themselves.
					cells[x][y] = (byte) ((cells[x][y] - 1) % getColorCount() + 1);
				}
			}
		}
	}

	final boolean isMarked(int x, int y) {
		// True for values 5 to 8, where (v-1)/4 is 1.
		return (cells[x][y] > 0) && ((cells[x][y] - 1) / getColorCount() > 0);
	}

	/**
	 * groupPoints is 0 when the cursor sits on an empty cell or a single piece.
	 */
	final void updateGroupAtCursor() {
		// Needs cursorX and cursorY inside the grid, which the cursor moves keep by clamping. The
		// previous highlight is cleared before the new group is found.
		unmarkAll();
		this.groupPoints = 0;
		byte cellType = cells[cursorX][cursorY];
		if (cellType > 0) {
			Vector group = new Vector();
			group.addElement(new Integer(encodeCell(cursorX, cursorY)));
			collectGroup(cursorX, cursorY, group, cellType);
			// A lone piece cannot be removed, so it gets no highlight and no points.
			if (group.size() > 1) {
				markGroup(group);
				this.groupPoints = groupScore(group.size());
			} else {
				this.groupPoints = 0;
			}
		}
	}

	final void pressCell(int cellX, int cellY) {
		if (gameOver) {
			return;
		}

		// Pressing an empty or lone cell removes nothing, but it still runs the end check and the
		// save below.
		byte cellType = cells[cellX][cellY];
		if (cellType > 0) {
			Vector group = new Vector();
			group.addElement(new Integer(encodeCell(cellX, cellY)));

			collectGroup(cellX, cellY, group, cellType);

			if (group.size() > 1) {
				// Can be removed
				removeGroup(group);
			}
		}
		// With no pair of touching same-colored pieces left, the game ends. The saved board is
		// deleted, so storage no longer offers Continue. Clearing every piece adds a 100-point
		// bonus before Bubbles compares the score with the high score.
		if (!hasMoves()) {
			gameOver = true;
			deleteBoardStore();

			if (countPieces() == 0) {
				score += 100;
			}
			game.onGameEnded();
		} else {
			// The highlight is recomputed before saving, so the saved cells can hold marked
			// values; restoreBoard removes those marks with unmarkAll.
			updateGroupAtCursor();
			saveBoard();
		}
	}

	private final int countPieces() {
		int result = 0;
		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				if (cells[x][y] != 0) {
					result++;
				}
			}
		}
		return result;
	}

	final void pressAtCursor() {
		if (cursorX >= 0 && cursorY >= 0) {
			pressCell(cursorX, cursorY);
		}
	}

	/**
	 * A group of 3 scores 6 and a group of 5 scores 15, so larger groups earn more per piece.
	 */
	final int groupScore(int size) {
		// Sum of 1,2,...,size integers
		return size * (size + 1) / 2;
	}

	final void removeGroup(Vector group) {
		score += groupScore(group.size());
		// Cells are removed from the smallest row, the top, downward. shiftColumnDown moves only
		// the cells above the removed one, so the coordinates stored for lower cells stay valid.
		// With rows 4 and 5 of one column, removing row 4 first leaves the row 5 cell in place.
		// Removing row 5 first would instead drop the row 4 piece into row 5.
		while (group.size() > 0) {
			int minValue = Integer.MAX_VALUE;
			int minIndex = -1;
			for (int i = 0; i < group.size(); i++) {
				int cellCode = ((Integer) group.elementAt(i)).intValue();
				int cellY = cellCode & 0xFF;
				if (cellY < minValue) {
					minValue = cellY;
					minIndex = i;
				}
			}

			int cellCode = ((Integer) group.elementAt(minIndex)).intValue();
			group.removeElementAt(minIndex);

			int cellX = (cellCode >> 8);
			int cellY = (cellCode & 0xFF);

			shiftColumnDown(cellX, cellY);
		}

		// Runs once, after every cell has fallen, because a column counts as empty only when its
		// bottom cell is 0.
		collapseColumns();
	}

	private final boolean isColumnEmpty(int columnNumber) {
		// Relies on pieces falling to the bottom: after shifting, a column with any piece has one
		// in its last row.
		return cells[columnNumber][getRows() - 1] == 0;
	}

	private final void copyColumn(int source, int target) {
		for (int y = 0; y < getRows(); y++) {
			cells[target][y] = cells[source][y];
		}
	}

	private final void clearLastColumn() {
		int lastColumn = getColumns() - 1;
		for (int y = 0; y < getRows(); y++) {
			cells[lastColumn][y] = 0;
		}
	}

	private final boolean hasPiecesFrom(int startColumnNumber) {
		for (int x = startColumnNumber; x < getColumns(); x++) {
			if (!isColumnEmpty(x)) {
				return true;
			}
		}
		return false;
	}

	private final void collapseColumns() {
		// Each empty column is closed by copying every later column one place left and clearing
		// the last one. The index then steps back to test the column that slid into place, but
		// only while some column from there on still has pieces. Without that check, an all-empty
		// tail would loop forever.
		for (int x = 0; x < getColumns() - 1; x++) {
			if (isColumnEmpty(x)) {
				for (int x2 = x; x2 < getColumns() - 1; x2++) {
					copyColumn(x2 + 1, x2);
				}
				clearLastColumn();
				if (hasPiecesFrom(x)) {
					// More columns might be empty => repeat
					x--;
				}
			}
		}
	}

	private final void shiftColumnDown(int cellX, int maxCellY) {
		// Copies each cell above maxCellY one row down, which overwrites the removed cell, then
		// empties the top row.
		for (int y = maxCellY; y > 0; y--) {
			cells[cellX][y] = cells[cellX][y - 1];
		}
		cells[cellX][0] = 0;
	}

	// Column in the upper bits, row in the lowest byte
	private static final int encodeCell(int x, int y) {
		// Needs a row number below 256, which the 16-row grid meets. Column 3, row 5 gives 3*256+5
		// = 773.
		return (x << 8) + y;
	}

	/**
	 * Each cursor move clamps to the grid edges, then refreshes the highlighted group and
	 * groupPoints.
	 */
	final void moveCursorLeft() {
		cursorX--;
		if (cursorX < 0) {
			cursorX = 0;
		}
		updateGroupAtCursor();
	}

	final void moveCursorRight() {
		cursorX++;
		if (cursorX >= getColumns()) {
			cursorX = getColumns() - 1;
		}
		updateGroupAtCursor();
	}

	final void moveCursorUp() {
		cursorY--;
		if (cursorY < 0) {
			cursorY = 0;
		}
		updateGroupAtCursor();
	}

	final void moveCursorDown() {
		cursorY++;
		if (cursorY >= getRows()) {
			cursorY = getRows() - 1;
		}
		updateGroupAtCursor();
	}

	/**
	 * Returns the first record of a store, or null when the store does not exist, has no records
	 * or throws. The store is closed whenever it was opened.
	 */
	static final byte[] readRecord(String storeName) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (re.hasNextElement()) {
				data = rs.getRecord(re.nextRecordId());
			}

		} catch (RecordStoreException e) {
			// skip
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}

		return data;
	}

	private static final void deleteBoardStore() {
		final String BOARD_STORE_NAME = "MWJoinerBoard";

		try {
			RecordStore.deleteRecordStore(BOARD_STORE_NAME);
		} catch (RecordStoreException e) {

		}
	}

	final boolean loadBoard() {
		byte[] data = readRecord("MWJoinerBoard");
		// Expects 18*16 cell bytes plus 4 score bytes, 292 in all. A record of any other size is
		// ignored and the board is left as it was.
		if (data == null || data.length != (getColumns() * getRows()) + 4) {
			// No game data or data incorrectly stored
			return false;
		} else {
			restoreBoard(data);
			return true;
		}
	}

	private final void restoreBoard(byte[] data) {
		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				// Row-major order: the byte for column x, row y sits at x + y*columns.
				cells[x][y] = data[x + y * getColumns()];
			}
		}
		score = readInt(data, getColumns() * getRows());
		unmarkAll();
	}

	private final byte[] encodeBoard() {
		byte[] data = new byte[getColumns() * getRows() + 4];

		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				data[x + y * getColumns()] = cells[x][y];
			}
		}

		writeInt(data, getColumns() * getRows(), score);
		return data;
	}

	final boolean saveBoard() {
		return writeRecord("MWJoinerBoard", encodeBoard());
	}

	static final boolean saveHighScore(int highScore) {
		byte[] data = new byte[4];

		writeInt(data, 0, highScore);
		return writeRecord("MWJoinerHighScore", data);
	}

	// Writes the data into the first record of the named store, adding it if
	// the store has no records yet
	static final boolean writeRecord(String storeName, byte[] data) {
		boolean status = false;
		RecordStore rs = null;

		try {
			// Returns true once the record is set or added. A RecordStoreException gives false,
			// and the store is closed either way.
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs != null) {
				RecordEnumeration re = rs
						.enumerateRecords(null, null, false);

				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
				status = true;
			}
		} catch (RecordStoreException e) {

			status = false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}
		return status;
	}

	private static final void writeInt(byte[] destination, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Big-endian: 300 is written as 0, 0, 1, 44.
			destination[i + offset] = (byte) ((value >> ((3 - i) * 8)) & 0xFF);
		}
	}

	private static final int readInt(byte[] source, int offset) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result = result << 8;
			// Masking with 0xFF stops sign extension, so a stored byte of -56 adds 200.
			result += source[i + offset] & 0xFF;
		}

		return result;
	}

	/**
	 * True only when the board store exists and holds at least one record. Unlike loadBoard, it
	 * does not check the record's length.
	 */
	static final boolean hasSavedGame() {
		try {
			RecordStore rs = RecordStore
					.openRecordStore("MWJoinerBoard", false);
			if (rs != null) {
				if (rs.enumerateRecords(null, null, false).hasNextElement()) {
					rs.closeRecordStore();
					return true;
				} else {
					rs.closeRecordStore();
				}
			}
		} catch (RecordStoreException e) {

		}
		return false;
	}

	/**
	 * Returns 0 when no high score is stored or the record is not four bytes long.
	 */
	static final int loadHighScore() {
		byte[] data = readRecord("MWJoinerHighScore");

		int highScore = 0;
		if (data != null && data.length == 4) {
			highScore = readInt(data, 0);
		}

		return highScore;
	}

	final int getScore() {
		return score;
	}

	final boolean isGameOver() {
		return gameOver;
	}
}
