/*
 * Plays the alert sound for a prayer time, or lets the user pick the alert volume, and draws ten
 * stepped bars for the current level. The constructor reads the stored step from the parent and
 * picks commands by mode. It then starts a thread whose run calls play, which opens a Player
 * chosen by the prayer's alert mode. Arrow keys move the step between 0 and levelCount and send
 * step times ten to the live VolumeControl. Stop and Save write the step back to the parent and
 * persist it, while Cancel only closes playback. play and closePlayer are synchronized on this
 * canvas, so the background start and a close from a command cannot interleave.
 */
package com.quasavio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class AthanVolumeCanvas extends Canvas implements CommandListener,
		PlayerListener, Runnable {

	PrayerTimesCanvas parent = null;
	private String title = "Playing Athan";
	private int titleWidth = 0;
	/**
	 * Number of bars and highest volume step; a step times 10 gives the VolumeControl level, so
	 * steps 0 to 10 map to 0 to 100.
	 */
	private int levelCount = 10;
	private int barGap = 3;
	private int barHeight = 0;
	private int barAreaHeight = 40;
	/**
	 * Starts as a quarter of the screen width; drawBars may replace it, and the new value persists
	 * across repaints.
	 */
	private int margin = 20;
	private Image muteIcon = null;
	private Image volumeIcon = null;
	private Image currentIcon = null;
	/**
	 * play reads alertModes with this index in both modes; an out-of-range value throws inside
	 * play's try, which is caught there, so nothing plays.
	 */
	private int prayerIndex = -1;
	private String prayerLabel;
	private int prayerLabelWidth = 0;
	private Command stopCommand = new Command("Stop", Command.CANCEL, 1);
	private Command cancelCommand = new Command("Cancel", Command.BACK, 3);
	private Command saveCommand = new Command("Save", Command.SCREEN, 2);
	public Player player;
	private boolean volumeMode = false;
	private SettingsCanvas returnScreen = null;
	private int volume = 0;
	private VolumeControl volumeControl = null;

	public AthanVolumeCanvas(PrayerTimesCanvas m, boolean volumeMode,
			SettingsCanvas returnScreen, int currentPrayerIndex)
	{
		// also need a command listener
		this.parent = m;
		this.prayerIndex = currentPrayerIndex;
		this.setCommandListener(this);
		this.volumeMode = volumeMode;
		this.returnScreen = returnScreen;

		// The stored volume step lives in the parent's athanVolume field and is written back there by
		// saveVolume.
		volume = this.parent.athanVolume;

		// A 240-pixel-wide screen gives a margin of 60.
		margin = parent.screenWidth / 4;

		if (!volumeMode) {
			this.addCommand(stopCommand);
			titleWidth = this.parent.normalFont.stringWidth(title);
		} else {
			this.addCommand(saveCommand);
			this.addCommand(stopCommand);
			this.addCommand(cancelCommand);
			title = "Volume Setting";
			titleWidth = this.parent.normalFont.stringWidth(title);

		}

		// A load failure is ignored and leaves the icon fields null.
		try {
			muteIcon = Image.createImage("/images/mutevol.png");
			volumeIcon = Image.createImage("/images/vol.png");
		} catch (Exception e) {
		}

		if (volume == 0)
			this.currentIcon = this.muteIcon;

		else
			this.currentIcon = this.volumeIcon;

		if (!volumeMode) {
			prayerLabel = "It's "
					+ PrayerTimesCanvas.prayerTable[currentPrayerIndex][0]
					+ " time";
			prayerLabelWidth = this.parent.normalFont.stringWidth(prayerLabel);

		}
		closePlayer();
		// Playback starts on its own thread so realize and prefetch do not block the constructor
		// or the UI.
		startThread();

	}

	/**
	 * When the media ends, the screen closes only if the alert mode is 2 or beepMode is not 1.
	 * With mode 1 and beepMode 1 the MIDI loops forever, so END_OF_MEDIA should not arrive and
	 * the screen stays up until Stop.
	 */
	public void playerUpdate(Player p, String event, Object eventData) {
		try {
			if (event == PlayerListener.END_OF_MEDIA) {
				if ((parent.alertModes[prayerIndex] == 2)
						|| parent.beepMode != 1) {
					closePlayer();
					resetPlayer();
					if (volumeMode && returnScreen != null)
						parent.display.setCurrent(returnScreen);
					else
						parent.display.setCurrent(parent);

					parent.repaint();
				}
			}
		} catch (Exception e) {
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Stop saves the step too, so a change made while the alert plays is kept in both modes.
		if (c == stopCommand || c == saveCommand) {
			stopPlayback();
			saveVolume();
			if (volumeMode && returnScreen != null)
				parent.display.setCurrent(returnScreen);
			else
				parent.display.setCurrent(parent);

			parent.repaint();
		} else if (c == cancelCommand) {
			stopPlayback();
			if (volumeMode && returnScreen != null)
				parent.display.setCurrent(returnScreen);
			else
				parent.display.setCurrent(parent);

			parent.repaint();
		}
	}

	public void startThread() {
		Thread t = new Thread(this);
		t.start();

	}

	public void run() {
		play();
	}

	/**
	 * Mode 2 plays the AMR athan once. Mode 1, or volume-setting mode, plays the MIDI alarm. Any
	 * other mode in normal mode plays nothing. The MIDI loops indefinitely while adjusting volume
	 * or when beepMode is 1.
	 */
	synchronized void play()
	{
		try {
			closePlayer();
			if (parent.alertModes[prayerIndex] == 2) {
				player = Manager.createPlayer(getClass().getResourceAsStream(
						"/wav/athan.amr"), "audio/amr");
				player.addPlayerListener(this);
				player.realize();
				player.prefetch();
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
				// Step 7 gives level 70.
				volumeControl.setLevel(volume * 10);
				player.start();
			} else if (parent.alertModes[prayerIndex] == 1 || volumeMode) {
				player = Manager.createPlayer(getClass().getResourceAsStream(
						"/wav/alarm.mid"), "audio/midi");
				player.addPlayerListener(this);
				if (parent.beepMode == 1 || volumeMode) {
					// A loop count of -1 repeats the MIDI until it is stopped.
					player.setLoopCount(-1);
				}
				player.realize();
				player.prefetch();
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
				volumeControl.setLevel(volume * 10);
				player.start();
			}

		} catch (Exception e) {
			// Drops the references without releasing the player, so a later play starts from null.
			resetPlayer();

		}
	}

	/**
	 * Each state check reads the state again, so one call steps a started player down through
	 * stop, deallocate and close. The fields are then cleared.
	 */
	synchronized void closePlayer() {
		try {

			if (player != null) {
				if (player.getState() == Player.STARTED)
					player.stop();
				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
				if (player.getState() == Player.REALIZED
						|| player.getState() == Player.UNREALIZED)
					player.close();
			}
			volumeControl = null;
			player = null;
		} catch (Exception e) {
			resetPlayer();
		}
	}

	public void resetPlayer() {
		volumeControl = null;
		player = null;

	}

	public void stopPlayback() {
		closePlayer();
	}

	/**
	 * A player that is not running is closed outright rather than left paused.
	 */
	public void pause() {
		try {

			if (player != null && player.getState() == Player.STARTED)

				player.stop();
			else
				closePlayer();
		} catch (MediaException ex) {
			resetPlayer();
		}
	}

	/**
	 * Only a PREFETCHED player can restart; any other state closes it.
	 */
	public void resume() {
		try {

			if (player != null && player.getState() == Player.PREFETCHED)

				player.start();
			else
				closePlayer();
		} catch (MediaException ex) {
			resetPlayer();
		}
	}

	public void paint(Graphics g) {
		g.setColor(13421823);
		g.fillRect(0, 0, parent.screenWidth, parent.screenHeight);
		drawBars(g);
		g.setColor(39184);
		g.setFont(parent.normalFont);
		g.drawString(title, (parent.screenWidth - titleWidth) >> 1, 3, 0);
	}

	private final void saveVolume() {

		parent.athanVolume = this.volume;

		parent.saveSettings(16);
	}

	private final void drawBars(Graphics g) {

		g.setColor(0);

		// With a width of 240 and margin 60, this gives (240-60-30)/10 = 15, so the width is
		// capped at 9.
		int levelWidth = (parent.screenWidth - margin - (levelCount * barGap))
				/ levelCount;

		int tempMargin = 0;

		if (levelWidth > 9) {
			levelWidth = 9;
			// 10*9 + 10*3 - 240 = -120, which the negation turns into 120. The bars take 120
			// pixels and start at x = 60. On later paints the width works out to exactly 9, so the
			// margin stays at 120.
			tempMargin = levelCount * levelWidth + (levelCount * barGap)
					- parent.screenWidth;

			tempMargin *= -1;
			margin = tempMargin;
			if (margin <= 0)
				margin = 4;
		}

		int x = margin >> 1;
		// This is the common bottom edge of all bars. With a height of 320 it is 140 + 40 = 180.
		int y = ((parent.screenHeight - barAreaHeight) >> 1) + barAreaHeight;
		// barHeight is rebuilt on each paint because the loop grows it. With 40 / 10 the heights
		// run 4, 8 and so on up to 40.
		barHeight = barAreaHeight / levelCount;
		int barHeightIncrement = barHeight;
		for (int a = 0; a < levelCount; a++) {
			// draw
			if (a < volume) {// fill bar
				g.fillRect(x, y - barHeight, levelWidth, barHeight);
			} else {// draw outline
				g.drawRect(x, y - barHeight, levelWidth, barHeight);
			}

			// increment x
			x += (levelWidth + barGap);
			// increment barHeight
			barHeight += barHeightIncrement;
		}

		// draw current icon
		g.drawImage(currentIcon, (parent.screenWidth - 18) >> 1,
				(y - 30) >> 1, Graphics.TOP | Graphics.LEFT);

		// draw prayer time text as well if not in volume mode
		if (!this.volumeMode) {
			g.setColor(0x3300FF);
			g.setFont(parent.normalFont);
			g.drawString(prayerLabel,
					(parent.screenWidth - prayerLabelWidth) >> 1, y + 10, 0);

			// The time line sits one line height plus 5 below the label, which is at y + 10.
			int stringY = y + (parent.normalLineHeight + 5);

			String timeString = "@ " + parent.prayerTimes[prayerIndex];

			int prayerlen = parent.normalFont.stringWidth(timeString);
			g.drawString(timeString,
					(parent.screenWidth - prayerlen) >> 1, stringY, 0);

		}

	}

	public final void keyPressed(int keyCode) {

		int action = this.getGameAction(keyCode);

		switch (action) {

		case Canvas.DOWN:
		case Canvas.LEFT:

			// The step stops at 0 and the mute icon shows only on reaching it.
			if (volume > 0) {
				this.volume--;
				if (volume == 0)
					currentIcon = this.muteIcon;

				// With no player, for example when the alert mode plays nothing, the step still
				// changes and can still be saved.
				if (volumeControl != null) {

					this.volumeControl.setLevel(volume * 10);
				}
				this.repaint();
			}

			break;

		// These actions are consumed with no effect.
		case Canvas.FIRE:
		case Canvas.GAME_A:
		case Canvas.GAME_C:
			break;

		case Canvas.UP:
		case Canvas.RIGHT:

			// The step stops at levelCount. Any increase restores the volume icon.
			if (volume < levelCount) {
				this.volume++;
				if (volumeControl != null) {

					volumeControl.setLevel(volume * 10);
				}
				currentIcon = this.volumeIcon;
				this.repaint();
			}

			break;
		}

	}

}
