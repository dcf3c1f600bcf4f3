package app.ui;

/**
 * A whole screen (splash, title menu, game) run by the engine canvas's frame loop.
 */
public interface Callback
{
	/**
	 * The screen was switched to: keep the canvas, read its size and Graphics, load images.
	 */
	void init(GameCanvas canvas);

	/**
	 * Called once per frame with the latest key code (0 = none); draws into canvas.getGraphics().
	 */
	void update(int key);

	/**
	 * The screen is being left: drop its images and resources.
	 */
	void release();

	/**
	 * The canvas was hidden (hideNotify, pauseApp).
	 */
	void suspendDisplay();

	/**
	 * The canvas is shown again (showNotify, startApp after pauseApp).
	 */
	void resumeDisplay();
}
