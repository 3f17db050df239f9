/*
 * Shows the logo until 1.5 seconds pass on its own thread or a key is pressed, then asks Bubbles
 * for the menu. Both paths go through finishSplash. After the menu has been shown, the pending
 * flag is cleared and any later call does nothing.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {
	Bubbles game;

	private Image logo;

	private boolean pending = false;

	Thread thread;

	public SplashCanvas(Bubbles game) throws IOException {
		this.game = game;

		logo = Image.createImage("/logo.png");

		pending = true;
		thread = new Thread(this);
		thread.start();
	}

	private void finishSplash() {
		if (pending) {
			game.showMenu();
			pending = false;
		}
	}

	protected void keyPressed(int keyCode) {
		finishSplash();
	}

	public void paint(Graphics graphics) {

		// Draw logo
		if (logo != null) {
			graphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void run() {
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		finishSplash();
	}
}
