/*
 * Gives BaseCanvas a fixed 128 by 128 layout: an 18 by 16 grid of 7-pixel cells below a 13-pixel
 * score band. It also draws the HUD text and a red cursor frame. The row and column counts are
 * static so that Board can size its grid without a canvas.
 */
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends BaseCanvas {

	GameCanvas() {
	}

	protected final int canvasWidth() {
		return 128;
	}

	protected final int canvasHeight() {
		return 128;
	}

	protected int topMargin() {
		return 16;
	}

	protected int leftMargin() {
		// Centres the grid horizontally: (128 - 18*7) / 2 = 1.
		return (canvasWidth() - boardWidth()) / 2;
	}

	protected int cellHeight() {
		return 7;
	}

	protected int cellWidth() {
		return 7;
	}

	static final int columnCount() {
		return 18;
	}

	static final int rowCount() {
		return 16;
	}

	protected void drawHud(Graphics graphics, int clipX, int clipY,
			int clipWidth, int clipHeight) {

		if (BaseCanvas.rectsIntersect(clipX, clipY, clipWidth, clipHeight, 0,
				0, canvasWidth(), 13)) {

			String scoreText = Integer.toString(board.getScore());
			String groupText = Integer.toString(board.getGroupPoints());

			graphics.setColor(0x8A8A8A);
			graphics.fillRect(0, 0, canvasWidth(), 13);

			graphics.setFont(font);
			graphics.setColor(0x000000);
			// The score is right-aligned near the right edge and the group points left-aligned,
			// both inside the band that repaintHud refreshes.
			graphics.drawString(scoreText, 125, 2, Graphics.TOP
					| Graphics.RIGHT);
			graphics.drawString(groupText, 3, 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected void drawCursor(Graphics graphics) {
		if (isCursorVisible()) {
			final int x = cellX(board.getCursorX());
			final int y = cellY(board.getCursorY());
			graphics.setStrokeStyle(Graphics.SOLID);
			graphics.setColor(0xFF0000); // RED
			// drawRect covers width+1 pixels, so subtracting 1 keeps the frame inside the 7-pixel
			// cell.
			graphics.drawRect(x, y, cellWidth() - 1, cellHeight() - 1);
		}
	}
}
