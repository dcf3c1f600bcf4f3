package unnamed;

import app.ui.widget.BasePanel;
import app.ui.widget.ListMenu;
import app.ui.GameCanvas;
import app.ui.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sliding panel showing an actor's name, its skill progress and a
 * scrolling list of options, with an optional overlay menu on top.
 */
public final class LevelMenu extends BasePanel {

	/**
	 * Specifies the current location where the menu is on
	 * the screen.
	 */
	private int slideOffset;
	/**
	 * Specifies the completion location where the menu should
	 * be placed after the animation ends.
	 */
	private int targetOffset;
	/**
	 * The screen this menu is being displayed on.
	 */
	GameCanvas parentWindow;
	/**
	 * Reference to the game, used for the screen size.
	 */
	private unnamed.GameCanvas game;
	/**
	 * The data shown by this menu.
	 */
	RoleTemplate member;
	/**
	 * The skill line shown under the name.
	 */
	private String skillLine;
	/**
	 * An array with the items in the list of menu items.
	 */
	private String[] menuItems;
	/**
	 * Represents the selected item in the menuItems array.
	 */
	byte selectedIndex;
	/**
	 * The icons loaded from the "st" resources.
	 */
	private Image[] images;
	/**
	 * Specifies the scrolling speed to use in the menu
	 * sliding animation.
	 */
	private int slideSpeed = 24;
	/**
	 * The menu drawn on top of the list while it is visible.
	 */
	ListMenu overlay;

	/**
	 * resize must come first, because targetOffset is derived from height.
	 */
	public LevelMenu(unnamed.GameCanvas game, GameCanvas parentWindow, RoleTemplate member, ListMenu overlay) {
		this.game = game;
		this.parentWindow = parentWindow;
		this.member = member;
		this.resize(game.screenWidth, game.screenHeight);

		// Set the menu offset position.
		this.targetOffset = height >> 1;
		this.slideOffset = targetOffset;

		// Load required parts for this menu.
		this.images = new Image[2];
		// Loads 13.png into images[0] and 14.png into images[1]; paint uses both unconditionally.
		ResourceLoader.open("st");
		for (int id = 13, i = 0; id <= 14; id++) {
			this.images[i++] = ResourceLoader.loadImage(id + ".png");
		}
		ResourceLoader.close();

		this.overlay = overlay;

		refreshTexts();
		setSoftKeys((byte) 0, (byte) 1);
	}

	public final void refreshTexts() {
		// Get the list of menu options and reset the selected index.
		menuItems = unnamed.GameCanvas.buildLabels(member.skills, member.skillLevels);
		// A selectedIndex of -1 means there is no selectable option.
		if (menuItems != null && menuItems.length > 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = -1;
		}
		// Describe the skill and its progress, or none.
		if (member.skillId != 0) {
			// Level 10 shows a fixed suffix and no progress. Other levels are shown one higher
			// than stored: level 2 gives 3, followed by the progress out of 100.
			if (member.skillLevel == 10) {
				skillLine = LevelNames.getName(member.skillId);
				skillLine += " 精通";
				return;
			} else {
				skillLine = LevelNames.getName(member.skillId);
				skillLine += member.skillLevel + 1;
				skillLine += "层";
			}
			skillLine += "  ";
			skillLine += member.trainingProgress;
			skillLine += "/100";
			return;
		}
		// A skillId of 0 means no skill.
		skillLine = "无";
	}

	/**
	 * Scroll the menu items.
	 */
	public final void handleKey(int direction) {
		// Direction 1 moves up and 2 moves down, both wrapping around; any other value is ignored.
		if (direction == 1) {
			// Select previous menu item.
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = (byte) (menuItems.length - 1);
				return;
			}
		} else if (direction == 2) {
			// Select next menu item.
			selectedIndex++;
			if (selectedIndex >= menuItems.length) {
				selectedIndex = 0;
				return;
			}
		}
	}

	/**
	 * Hides the overlay menu and refreshes the parent canvas.
	 */
	public final void closeOverlay() {
		// Hide the overlay menu.
		overlay.visible = false;

		invalidate(true, parentWindow);
		parentWindow.refresh();
	}

	/**
	 * Updates the panel menu slide position on the screen,
	 * returns true when the animation has ended.
	 */
	public final boolean animate() {
		// Visible slides toward 0 (fully open), and hidden slides back to targetOffset. True is
		// returned only on the frame the end is reached, and false once the menu is already
		// resting there.
		if (visible) {
			if (slideOffset != 0) {
				slideOffset -= slideSpeed;
				if (slideOffset <= 0) {
					slideOffset = 0;
					return true;
				}
			}
			return false;
		} else {
			if (slideOffset != targetOffset) {
				slideOffset += slideSpeed;
				if (slideOffset >= targetOffset) {
					slideOffset = targetOffset;
					return true;
				}
			}
		}
		return false;
	}

	public final void paint(Graphics g) {
		// Paint the menu panel.
		fillBackground(x, y + slideOffset, width, height - (slideOffset << 1), g);

		// If the menu animation has ended, paint the menu.
		if (slideOffset == 0) {
			// Reset the clipping area.
			g.setClip(0, 0, width, height);

			// List content is drawn only while the panel is fully open.
			int startX = x + padX + 2;
			int yCurrent = y + BasePanel.padY;

			int textX = startX;

			// name
			g.setColor(0xff3300);
			g.drawString(member.name, width >> 1, yCurrent, Graphics.TOP | Graphics.HCENTER);
			yCurrent += GameCanvas.fontHeight + 4;

			// first icon
			g.setColor(0);
			g.drawImage(images[0], textX, yCurrent, Graphics.TOP | Graphics.LEFT);
			// skill line
			yCurrent += images[0].getHeight();
			g.drawString(skillLine, textX += 10, yCurrent, Graphics.TOP | Graphics.LEFT);

			// menu list
			textX -= 10;
			yCurrent += GameCanvas.fontHeight + 4;
			g.drawImage(images[1], textX, yCurrent, Graphics.TOP | Graphics.LEFT);
			yCurrent += images[1].getHeight() + 2;

			// Calculate the visible list entries that can fit on the screen.
			int startY = yCurrent;

			textX += 10;

			// Row count depends on screen height: 320 and up gives 8, 240 gives 6, 204 gives 4,
			// and anything smaller gives 3.
			int visibleItems = 3;
			if (parentWindow.screenHeight >= 320) {
				visibleItems = 8;
			} else if (parentWindow.screenHeight >= 240) {
				visibleItems = 6;
			} else if (parentWindow.screenHeight >= 204) {
				visibleItems = 4;
			}

			// Draw scrolling indicator.
			if (visibleItems < menuItems.length) {
				int barX = width - 12;
				g.setColor(0x9900);
				g.fillRect(barX,
						startY,
						3,
						visibleItems * (GameCanvas.fontHeight + 2));
				g.setColor(0xffffff);

				// Calculate height of full list.
				int entryHeight = GameCanvas.fontHeight + 2;
				int totalVisibleHeight = entryHeight * visibleItems;
				int totalFullListHeight = entryHeight * menuItems.length;
				// Fixed-point scale, so the integer divisions keep precision. For a font height of
				// 14 (16 per row) with 6 rows and 10 items, barHeight = 96 * 10000 / 160 * 94 /
				// 10000 = 56. The last item then gives barOffset = 38, so the bar ends at row 95 of
				// the 96-pixel track.
				int scale = 10000;
				int barHeight = totalVisibleHeight * scale / totalFullListHeight *
						(visibleItems * (GameCanvas.fontHeight + 2) - 2) / scale;
				// The list is longer than visibleItems (at least 3) here, so length - 1 is never
				// zero.
				int barOffset = selectedIndex * scale / (menuItems.length - 1) *
						(visibleItems * (GameCanvas.fontHeight + 2) - 2 - barHeight) / scale;
				g.fillRect(barX + 1, startY + 1 + barOffset, 1, barHeight);
				g.setColor(0);
				// Clips the list rows to the track height; without overflow all rows fit, and no
				// clip is set.
				g.setClip(textX, startY, width, (GameCanvas.fontHeight + 2) * visibleItems);
			}

			// Add selected entry offset.
			if (selectedIndex >= visibleItems) {
				// Shifts the list up so the selected row is the last visible one. For example,
				// with 4 rows and selectedIndex 6, it moves up 3 rows.
				yCurrent -= (selectedIndex - visibleItems + 1) * (GameCanvas.fontHeight + 2);
			}

			// Draw list entries.
			for (int i = 0; i < menuItems.length; i++) {
				// Mark selected row.
				if (selectedIndex == i) {
					g.setColor(0xcccccc);
					g.fillRect(textX - 4, yCurrent - 1,
							width - (padX << 1) - 12 - 5, GameCanvas.fontHeight + 2);
					g.setColor(0);
				}
				g.drawString(menuItems[i], textX, yCurrent, Graphics.TOP | Graphics.LEFT);
				yCurrent += GameCanvas.fontHeight + 2;
			}

			// draw the overlay menu.
			if (overlay != null) {
				// The clip is reset so the overlay can draw outside the list area. It advances one
				// slide step per paint.
				if (overlay.visible) {
					// Reset clipping area.
					g.setClip(0, 0, width, height);

					overlay.animate();
					overlay.paint(g);
				}
			}
		}
	}
}
