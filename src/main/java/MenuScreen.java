/*
 * Runs the game's text menus on a 128 by 128 screen: setMenu fills the shared labels array for a
 * menu id, update turns GameCanvas key flags into cursor moves and menu changes and returns a code
 * to its caller, and paint draws the title, the rows and the soft-key captions. Menu 5 lists
 * levels built from saved progress, while every other id is read as a record from the resource
 * "/m". labels[0] holds the title and the rows are labels[1] to labels[itemCount]. The drawing
 * flag, set while paint runs, makes setMenu wait so labels are not cleared mid-draw, and paint
 * eases scrollOffset toward the scrollTarget set by setMenu and update.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

@SuppressWarnings("all")
public class MenuScreen {

	/**
	 * Indexed by fontIndex like fonts: entry 0 for the medium system font, entry 1 for the small
	 * monospace font; paint uses it for row height and the soft-key baseline.
	 */
	private final int[] fontHeights = { 16, 11 };
	/**
	 * Row pitch per font; every scroll step is one whole pitch.
	 */
	private final int[] lineSpacings = { 15, 10 };
	Font[] fonts = new Font[2];
	/**
	 * Frames left before up or down may move again; each move resets it to frameDelay.
	 */
	int moveCooldown;
	private final int frameDelay = 4;
	/**
	 * Frames left before a soft key is honoured; set to 10 after each soft-key action and each
	 * menu load so one press is not read twice.
	 */
	int actionCooldown;
	private final int textBufferSize = 10;
	/**
	 * Holds one label while it is parsed; a label over 70 characters throws, which the catch in
	 * setMenu absorbs, ending the load.
	 */
	char[] textBuffer = new char[70];
	GameCanvas game = null;
	int fontIndex;
	int selectedItem;
	int itemCount;
	/**
	 * Read from the record: 0 disables Back, 2 marks a text page with no highlight and no Select,
	 * and 4 hides Select and word-wraps its second entry, after which it becomes 2.
	 */
	int menuState;
	/**
	 * Shared by all menus and reused on each load; index 0 is the title.
	 */
	static String[] labels = new String[250];
	int scrollOffset;
	/**
	 * Scroll wanted by the cursor in pixels, 0 or negative as rows move up.
	 */
	int scrollTarget;
	/**
	 * Starts at 10 so the first setMenu with any other id runs the reset branch.
	 */
	int menuId = 10;
	/**
	 * Menu to return to on Back; setMenu sets it to the menu being left.
	 */
	int previousMenuId;
	/**
	 * True while paint runs; paint skips a nested call and setMenu spins until it is false.
	 */
	boolean drawing = false;
	Font font;
	/**
	 * One-byte buffer for a byte that may be a '/' separator or a second digit.
	 */
	byte[] readBuffer = new byte[1];
	public static int lastMenuId;

	public MenuScreen(GameCanvas gameRef) {
		this.game = gameRef;

		// Order matches fontHeights and lineSpacings.
		this.fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.fonts[1] = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public void setMenu(int newMenu) {
		while (this.drawing)
			;

		// Only a real change clears labels and the cursor; reloading the same id, as the settings
		// menu does after a toggle, keeps selectedItem and the scroll so the cursor stays on the
		// row just changed.
		if (newMenu != this.menuId) {
			this.previousMenuId = this.menuId;
			this.menuId = newMenu;
			this.scrollOffset = 0;
			this.scrollTarget = 0;
			this.selectedItem = 0;

			for (int q = 0; q < 250; q++)
				labels[q] = null;

			System.gc();
		}

		if (newMenu == 5) {
			labels[0] = "SELECT LEVEL";

			// Since < binds tighter than |, this reads (i < savedLevel + 1) | cheatUnlocked; with
			// the cheat set only the break ends the loop, giving Level 1 to Level 10.
			for (int i = 0; i < GameCanvas.savedLevel + 1 | GameCanvas.cheatUnlocked; i++) {
				if (i >= 10)
					break;

				labels[i + 1] = "Level " + (i + 1);
			}

			// Row count matches the loop: savedLevel 3 without the cheat gives four levels.
			this.itemCount = GameCanvas.cheatUnlocked ? 10
					: GameCanvas.savedLevel + 1;

			if (this.itemCount > 10)
				this.itemCount = 10;

			// Preselects the highest unlocked level and scrolls one line each time the row's
			// midpoint passes the list bottom at y 104. With spacing 15, item 4 gives 44 + 60 + 0
			// + 7 = 111 > 104, so scrollTarget becomes -15.
			while (this.selectedItem < this.itemCount - 1) {
				this.selectedItem++;

				if (44
						+ this.selectedItem
						* this.lineSpacings[this.fontIndex]
						+ this.scrollTarget
						+ (this.lineSpacings[this.fontIndex] >> 1) > 104)
					this.scrollTarget -= this.lineSpacings[this.fontIndex];
			}

			// Making the drawn offset equal the target skips the scroll animation on entry.
			this.scrollOffset = this.scrollTarget;
			// State 1 shows both Select and Back; returning here skips the cooldown reset at the
			// end.
			this.menuState = 1;
			return;
		}

		try {
			InputStream stream = null;
			// The resource starts with one two-byte little-endian entry per menu id, each giving
			// the distance to its record from the byte after the entry. For id 3, bytes 6 and 7
			// are read; a value of 16 then skips on to byte 24.
			stream = this.getClass().getResourceAsStream("/m");
			stream.skip(newMenu * 2);
			stream.skip(stream.read()
					+ (stream.read() << 8));
			// The header is ASCII digits split by '/' (47), with 48 being '0': state, '/', a one-
			// or two-digit count, '/', font, '/'. With "1/12/0/" the state is 1, the count 12 and
			// the font 0.
			this.menuState = stream.read() - 48;

			stream.read(this.readBuffer);
			if (this.readBuffer[0] != 47) {
				// A missing separator ends the load with labels as they are and the cooldowns
				// untouched.
				return;
			}
			this.itemCount = stream.read() - 48;

			stream.read(this.readBuffer);
			if (this.readBuffer[0] != 47) {
				this.itemCount *= 10;
				this.itemCount += this.readBuffer[0] - 48;
				stream.read(this.readBuffer);
			}

			this.fontIndex = stream.read() - 48;

			stream.read(this.readBuffer);
			if (this.readBuffer[0] != 47) {
				return;
			}
			// The count includes the title, so entries fill labels[0] onward and itemCount is
			// lowered by one after the loop.
			for (int i = 0; i < this.itemCount; i++) {
				int bufferLen = 0;
				int wordCutOffset = 0;

				if (this.menuState != 4 || i != 1) {
					// Plain entries run up to the next '/'.
					char c = (char) stream.read();
					while (c != '/') {
						this.textBuffer[bufferLen] = c;
						bufferLen++;
						c = (char) stream.read();
					}

					labels[i] = new String(this.textBuffer, 0,
							bufferLen);
					System.gc();
				} else {
					// In a state-4 menu, entry 1 is a text block wrapped into rows under 110
					// pixels wide in the small font: a space marks a break point, '&' forces a
					// line end and '/' ends the block.
					this.fontIndex = 1;
					char c = (char) stream.read();
					while (true) {
						if (c != '/' && c != '&' && c != ' ') {
							this.textBuffer[bufferLen++] = c;
						} else {
							if (c == '\\')
								c = '/';

							// The space stays at the end of the row being built, so the
							// wordCutOffset set below points just past it.
							if (c == ' ')
								this.textBuffer[bufferLen++] = c;

							if (c == '/') {
								// A wordCutOffset of 0 means no break point has been seen, so the
								// text goes out whole even when too wide; otherwise an overlong
								// tail is split once at the last space.
								if (wordCutOffset == 0
										|| this.fonts[this.fontIndex].charsWidth(
												this.textBuffer, 0, bufferLen) < 110)
									labels[i++] = new String(
											this.textBuffer, 0,
											bufferLen);
								else {
									labels[i++] = new String(
											this.textBuffer, 0,
											wordCutOffset);
									labels[i++] = new String(
											this.textBuffer,
											wordCutOffset, bufferLen
													- wordCutOffset);
								}

								// The rows made so far become the count and the menu turns into a
								// text page; the break after the while loop stops reading entries.
								this.itemCount = i;
								this.menuState = 2;
								break;
							}

							if (c == '&') {
								if (this.fonts[this.fontIndex]
										.charsWidth(this.textBuffer, 0,
												bufferLen) < 110) {
									labels[i++] = new String(
											this.textBuffer, 0,
											bufferLen);
								} else {
									labels[i++] = new String(
											this.textBuffer, 0,
											wordCutOffset);
									labels[i++] = new String(
											this.textBuffer,
											wordCutOffset, bufferLen
													- wordCutOffset);
								}

								// The next row starts empty with no break point.
								wordCutOffset = 0;
								bufferLen = 0;
								c = (char) stream.read();
								continue;
							}

							// At a space: while the text including it still fits, the space
							// becomes the latest break point; once it does not, the row up to the
							// break is stored and the rest slides to the front. With wordCutOffset
							// 8 and bufferLen 20, chars 0 to 7 become a row and chars 8 to 19 move
							// to 0 to 11, leaving bufferLen 12.
							if (this.fonts[this.fontIndex].charsWidth(
									this.textBuffer, 0, bufferLen) < 110) {
								wordCutOffset = bufferLen;
							} else {
								labels[i++] = new String(this.textBuffer,
										0, wordCutOffset);

								for (int p = 0; p < bufferLen
										- wordCutOffset; p++) {
									this.textBuffer[p] = this.textBuffer[p
											+ wordCutOffset];
								}

								bufferLen -= wordCutOffset;
								wordCutOffset = 0;
							}
						}

						c = (char) stream.read();
					}

					break;
				}
			}

			if (stream != null) {
				stream.close();
			}

			stream = null;
			System.gc();
			// Drops the title so itemCount counts the selectable rows from labels[1].
			this.itemCount--;

			if (this.menuId == 2) {
				// Settings rows 1 to 3 get On or Off from settings[0] to settings[2].
				for (int i = 0; i < 3; i++)
					labels[i + 1] = labels[i + 1] + (GameCanvas.settings[i] ? " On" : " Off");

				// When opened from menu 1, the last settings row is left out.
				if (this.previousMenuId == 1) {
					this.itemCount--;
				}
			}

		} catch (Exception e) {
		}

		// Both cooldowns restart so the press that opened this menu does not act on it.
		this.actionCooldown = 10;
		this.moveCooldown = this.frameDelay;
	}

	/**
	 * Called once per frame; returns 0 for nothing, 100 for Back from menu 1, 1 for row 0 of menu
	 * 1 or Back out of menu 2, the level number from menu 5, and 999 for row 4 of menu 0 or row 5
	 * of menu 1.
	 */
	public int update() {
		if (this.moveCooldown > 0)
			this.moveCooldown--;

		if (this.actionCooldown > 0)
			this.actionCooldown--;

		// Soft right acts as Back; clearing the flag keeps one press from acting twice.
		if (GameCanvas.softRight && this.menuState != 0
				&& this.actionCooldown == 0) {
			GameCanvas.softRight = false;
			this.actionCooldown = 10;

			if (this.menuId == 1)
				return 100;

			this.setMenu(this.previousMenuId);

			// setMenu has just stored the menu being left in previousMenuId, so this returns 1
			// when leaving menu 2.
			if (this.previousMenuId == 2)
				return 1;
		}

		// Soft left acts as Select, except on text pages.
		if (GameCanvas.softLeft && this.menuState != 2
				&& this.actionCooldown == 0) {
			GameCanvas.softLeft = false;
			this.actionCooldown = 10;

			if (this.menuId == 2) {
				// Rows 0 to 2 flip settings[0] to settings[2] and save them; row 3 sets savedLevel
				// to 0 and saves.
				if (this.selectedItem != 3) {
					GameCanvas.settings[this.selectedItem] = !GameCanvas.settings[this.selectedItem];
					GameCanvas.persistSettings(false);
				}
				if (this.selectedItem == 0 && !GameCanvas.settings[0]) {
					this.game.player.stopSound();
				}
				// Row 2 switches the backlight fully on or off to match its flag.
				if (this.selectedItem == 2)
					DeviceControl.setLights(
							0,
							GameCanvas.settings[2] ? 100 : 0);
				if (this.selectedItem == 3) {
					GameCanvas.savedLevel = 0;
					GameCanvas.persistSettings(false);
				}
				// Reloading the same id rewrites the On/Off captions without moving the cursor.
				this.setMenu(2);
				return 0;
			}

			// Rows are 0-based and levels 1-based: row 0 returns 1.
			if (this.menuId == 5)
				return this.selectedItem + 1;

			if (this.menuId == 0) {
				// Rows open level select, settings, menu 3 and menu 4, or return 999.
				switch (this.selectedItem) {
				case 0:
					this.setMenu(5);
					break;
				case 1:
					this.setMenu(2);

					break;
				case 2:
					this.setMenu(3);
					break;
				case 3:
					this.setMenu(4);

					break;
				case 4:
					return 999;
				default:
					return 0;
				}
			}

			if (this.menuId == 1) {
				// Same as menu 0 shifted down one row, with row 0 returning 1.
				switch (this.selectedItem) {
				case 0:
					return 1;
				case 1:
					this.setMenu(5);
					break;
				case 2:
					this.setMenu(2);
					break;
				case 3:
					this.setMenu(3);
					break;
				case 4:
					this.setMenu(4);
					break;
				case 5:
					return 999;
				default:
					return 0;
				}
			}
		}

		if (GameCanvas.keyDown && this.moveCooldown == 0) {
			this.moveCooldown = this.frameDelay;

			if (this.menuState != 2) {
				// List menus move one row and scroll one pitch once the row's midpoint passes y
				// 104.
				if (this.selectedItem < this.itemCount - 1) {
					this.selectedItem++;

					if (44 + this.selectedItem
							* this.lineSpacings[this.fontIndex]
							+ this.scrollTarget
							+ (this.lineSpacings[this.fontIndex] >> 1) > 104)
						this.scrollTarget -= this.lineSpacings[this.fontIndex];
				}
			} else {
				// On a text page each step advances until the list scrolls one line, so
				// selectedItem tracks the bottom visible line; menu 3 takes six steps per press.
				// In the small font from the top, rows 1 to 3 pass and row 4 gives 44 + 11 + 50 +
				// 0 + 5 = 110 > 104, scrolling to -10.
				int jumpAmount = 1;
				if (this.menuId == 3)
					jumpAmount = 6;
				for (int i = 0; i < jumpAmount; i++) {
					int scrolling = 1;
					while (scrolling != 0) {
						if (this.selectedItem < this.itemCount - 1) {
							this.selectedItem++;

							if (44 + this.fontHeights[this.fontIndex]
									+ ((this.selectedItem + 1))
									* this.lineSpacings[this.fontIndex]
									+ this.scrollTarget
									+ (this.lineSpacings[this.fontIndex] >> 1) > 104) {
								this.scrollTarget -= this.lineSpacings[this.fontIndex];
								scrolling = 0;
							}
						} else {
							scrolling = 0;
						}
					}
				}
			}
		}

		if (GameCanvas.keyUp && this.moveCooldown == 0) {
			this.moveCooldown = this.frameDelay;

			if (this.menuState != 2) {
				if (this.selectedItem > 0) {
					this.selectedItem--;

					// Scrolls back one pitch when the row above the selection would lie above y
					// 44. With font 0 and scrollTarget -15, reaching row 0 gives 44 + 16 - 15 - 15
					// + 7 = 37 < 44, so the target returns to 0.
					if (44 + this.fontHeights[this.fontIndex]
							+ ((this.selectedItem - 1))
							* this.lineSpacings[this.fontIndex]
							+ this.scrollTarget
							+ (this.lineSpacings[this.fontIndex] >> 1) < 44)
						this.scrollTarget += this.lineSpacings[this.fontIndex];
				}
			} else {
				// Mirror of the text-page step down, stopping at the first upward scroll or at row
				// 0.
				int jumpAmount = 1;
				if (this.menuId == 3)
					jumpAmount = 6;
				for (int i = 0; i < jumpAmount; i++) {
					int scrolling = 1;
					while (scrolling != 0) {
						if (this.selectedItem > 0) {
							this.selectedItem--;

							if (44 + this.fontHeights[this.fontIndex]
									+ (((this.selectedItem - 1))
											* this.lineSpacings[this.fontIndex])
									+ this.scrollTarget
									+ (this.lineSpacings[this.fontIndex] >> 1) < 44) {
								this.scrollTarget += this.lineSpacings[this.fontIndex];
								scrolling = 0;
							}
						} else {
							scrolling = 0;
						}
					}
				}
			}
		}

		return 0;
	}

	public void paint(Graphics g) {
		// A call made while one is running returns at once.
		if (this.drawing)
			return;
		this.drawing = true;

		DirectGraphics directGraphics = DirectUtils
				.getDirectGraphics(g);

		// scrollOffset is the offset actually drawn. It moves toward scrollTarget by 6 pixels a
		// frame without overshooting, and jumps straight there for menu 3.
		if (this.scrollTarget > this.scrollOffset) {
			this.scrollOffset += 6;

			if (this.menuId == 3)
				this.scrollOffset = this.scrollTarget;

			if (this.scrollTarget < this.scrollOffset)
				this.scrollOffset = this.scrollTarget;
		} else if (this.scrollTarget < this.scrollOffset) {
			this.scrollOffset -= 6;

			if (this.menuId == 3)
				this.scrollOffset = this.scrollTarget;

			if (this.scrollTarget > this.scrollOffset)
				this.scrollOffset = this.scrollTarget;
		}

		g.setClip(0, 0, 128, 128);

		// Over a loaded level, a bordered black panel behind the list and a black strip behind the
		// soft-key captions cover the game view.
		if ((GameCanvas.level != null) && (GameCanvas.level.loaded)) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(8, 40, 112, 68);
			GameCanvas.graphics.fillRect(0, 112, 128, 16);
			GameCanvas.graphics.setColor(16747008);
			GameCanvas.graphics.fillRect(8, 40, 112, 1);
			GameCanvas.graphics.fillRect(120, 40, 1, 68);
			GameCanvas.graphics.fillRect(8, 108, 112, 1);
			GameCanvas.graphics.fillRect(8, 40, 1, 68);
			GameCanvas.graphics.fillRect(0, 112, 128, 1);
		}

		g.setColor(65280);
		g.setFont(this.fonts[1]);

		// Captions sit at y 128 - 11 = 117 in the small font, Select on the left and Back on the
		// right.
		if (this.menuState != 2 && this.menuState != 4)
			g.drawString("Select", 2, 128 - this.fontHeights[1], 0);

		if (this.menuState > 0)
			g.drawString("Back", 103, 128 - this.fontHeights[1], 0);

		// Menus 0 and 1 show the level's mapImage in place of the title when it has one.
		if ((this.menuId == 0 || this.menuId == 1) && GameCanvas.level.mapImage != null)
			GameCanvas.graphics.drawImage(GameCanvas.level.mapImage, 14, 3, 0);
		else {
			g.setColor(16776960);
			g.setFont(this.fonts[0]);
			g.drawString(labels[0], 64, 20 - this.fontHeights[0], Graphics.TOP | Graphics.HCENTER);
		}

		// The list area is y 44 to 104. Rows start at 44 + scrollOffset and are skipped while
		// entirely above the top.
		g.setClip(0, 44, 128, 60);
		g.setFont(this.fonts[this.fontIndex]);
		int lineYPos = 44 + this.scrollOffset;
		// A row is drawn once its top is past this line, so part of it shows inside the clip; with
		// font 0 that is any row whose y exceeds 28.
		int menuStartY = 44 - this.fontHeights[this.fontIndex];
		for (int i = 0; i < this.itemCount && lineYPos <= 104; i++) {
			if (lineYPos > menuStartY) {
				if (i == this.selectedItem && this.menuState != 2) {
					// The selected row gets a translucent rounded box 20 pixels wider than its
					// text; labels are read at i + 1 because labels[0] is the title.
					directGraphics.setARGBColor(-265206495);
					int strWidth = this.fonts[this.fontIndex]
							.stringWidth(labels[i + 1]);

					g.fillRoundRect(64 - (strWidth >> 1) - 11,
							lineYPos, strWidth + 20,
							this.fontHeights[this.fontIndex], 8, 8);
					g.setColor(16776960);
				} else {
					g.setColor(16747008);
				}

				g.drawString(labels[i + 1], 64, lineYPos, Graphics.TOP | Graphics.HCENTER);
			}

			lineYPos += this.lineSpacings[this.fontIndex];
		}

		// Arrows show whether rows lie below or above the cursor; the settings menu has none.
		if (this.menuId != 2) {
			g.setClip(0, 0, 128, 128);
			g.setColor(16747008);

			if (this.selectedItem < this.itemCount - 1) {
				g.drawLine(55, 122, 65, 122);
				g.drawLine(55, 122, 60, 126);
				g.drawLine(65, 122, 60, 126);
			}

			if (this.selectedItem > 0) {
				g.drawLine(55, 28, 65, 28);
				g.drawLine(55, 28, 60, 24);
				g.drawLine(65, 28, 60, 24);
			}

		}

		this.drawing = false;
	}

}
