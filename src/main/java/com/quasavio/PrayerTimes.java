/*
 * Runs the application's lifecycle on the MIDP platform. The constructor builds the main
 * PrayerTimesCanvas and makes this object its command listener. startApp picks which screen to
 * show from the canvas's expired, expiry-warning and prompt flags, and commandAction routes menu
 * choices to canvas methods. The canvas is the shared state: the lifecycle methods read or update
 * its flags and its alertScreen. On destroy, playback stops and a push alarm is registered so the
 * platform can relaunch this class when the next enabled alert is due. The static instance lets
 * quit reach the running MIDlet.
 */
package com.quasavio;

import java.util.Date;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point for the application
 * 
 */
public class PrayerTimes extends MIDlet implements CommandListener {
	/**
	 * Set by the constructor and read by the static quit, which clears it after notifying the
	 * platform.
	 */
	static PrayerTimes instance = null;

	/**
	 * Stays null if initUi throws, which is why commandAction checks it before dispatching
	 * anything but Exit.
	 */
	public PrayerTimesCanvas mainScreen;

	public Display display;

	/**
	 * Lower priority numbers mean higher priority, which platforms typically use to order menus,
	 * so Start and Info rank first and Exit ranks last at 99.
	 */
	public final Command startCommand = new Command("Start", Command.SCREEN, 1);

	public final Command infoCommand = new Command("Info", Command.SCREEN, 1);

	public final Command settingsCommand = new Command("Settings", Command.SCREEN,
			2);

	public final Command qiblaCommand = new Command("Qibla Compass",
			Command.SCREEN, 3);

	public final Command loadCityCommand = new Command("Load City",
			Command.SCREEN, 4);

	public final Command saveCityCommand = new Command("Save City",
			Command.SCREEN, 5);

	public final Command customCitiesCommand = new Command("Custom Cities",
			Command.SCREEN, 6);

	public final Command prayerCalendarCommand = new Command(
			"Prayer Calendar", Command.SCREEN, 7);

	public final Command dateConverterCommand = new Command("Date Converter",
			Command.SCREEN, 8);

	public final Command islamicEventsCommand = new Command("Islamic Events",
			Command.SCREEN, 9);

	public final Command aboutCommand = new Command("About", Command.HELP, 30);

	public final Command minimizeCommand = new Command("Minimize",
			Command.SCREEN, 98);

	public final Command exitCommand = new Command("Exit", Command.SCREEN, 99);

	/**
	 * Attached only to the background form; choosing it hides the application.
	 */
	public final Command resumeCommand = new Command("Minimize", Command.SCREEN, 1);

	public final Command backCommand = new Command("Back", Command.BACK, 2);

	/**
	 * Built fresh each time Minimize is chosen and dropped when Resume is chosen.
	 */
	Form backgroundForm = null;

	/**
	 * Creates a new instance of PrayerTimes (not called directly, but by the
	 * mobile platform)
	 */
	public PrayerTimes() {
		// Failures are only printed, so a failed UI setup leaves mainScreen null rather than
		// aborting construction.
		try {
			instance = this;
			mainScreen = null;
			initUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void initUi() {
		display = Display.getDisplay(this);
		mainScreen = new PrayerTimesCanvas(display, this);
		mainScreen.addCommand(startCommand);
		mainScreen.addCommand(exitCommand);
		// Routing the canvas's commands here is what makes commandAction receive them.
		mainScreen.setCommandListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() {
		try {
			// Refreshes the prayer state first so the flags tested below reflect the current time.
			mainScreen.updateNextPrayer();

			if (mainScreen.promptShown || mainScreen.expired
					|| mainScreen.expiryWarningShown) {
				// Checked in priority order: an expired state wins over the expiry warning, which
				// wins over a pending prompt.
				if (mainScreen.expired) {
					display.setCurrent(mainScreen.expiredForm);
				} else if (mainScreen.expiryWarningShown) {
					display.setCurrent(mainScreen.expiryForm);
				} else if (mainScreen.promptShown) {
					// A pending prompt gets a new AthanVolumeCanvas for the highlighted prayer.
					// The splash is cleared and commands are restored before it is shown, and the
					// clock starts only afterwards.
					mainScreen.alertScreen = new AthanVolumeCanvas(mainScreen, false, mainScreen.settingsCanvas,
									mainScreen.prayerHighlightIndex);
					PrayerTimesCanvas.splashVisible = false;
					mainScreen.restoreCommands();
					display.setCurrent(mainScreen.alertScreen);
					mainScreen.startClockTask();
				} else {
					mainScreen.restartClockTask();
					mainScreen.alarmPending = true;
					if (mainScreen.alertScreen != null) {
						mainScreen.alertScreen.resume();
						display.setCurrent(mainScreen.alertScreen);
					} else {
						display.setCurrent(mainScreen);
					}
				}
			} else {
				// Normal resume: the clock task restarts and an alarm is marked pending. An
				// existing alert screen is resumed and shown in place of the main canvas.
				mainScreen.restartClockTask();
				mainScreen.alarmPending = true;
				if (mainScreen.alertScreen != null) {
					mainScreen.alertScreen.resume();
					display.setCurrent(mainScreen.alertScreen);
				} else {
					display.setCurrent(mainScreen);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void pauseApp() {
		// Only the alert screen is paused; the clock task is left running as it was.
		if (mainScreen.alertScreen != null) {
		    mainScreen.alertScreen.pause();
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(boolean unconditional) {
        // Playback stops before the alarm is scheduled; the unconditional flag is not consulted.
        if (mainScreen.alertScreen != null) {
            mainScreen.alertScreen.stopPlayback();
        }
		scheduleAlarm();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// Exit is handled even when mainScreen is null; every other command needs the canvas.
		if (command == exitCommand) {
			try {
				quit();
			} catch (MIDletStateChangeException e) {
				// Cannot happen!
			}
		} else if (mainScreen != null) {
			if (command == aboutCommand) {
				mainScreen.openAbout();
			} else if (command == settingsCommand) {
				mainScreen.openSettings();
			} else if (command == qiblaCommand) {
				// This entry and the other extra-feature entries below only display an
				// informational alert and open no screen.
				mainScreen
						.showAlert(
								"Qibla compass gives you direction of Qibla from true North as well as from the position of the Sun. This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.vendor-shop.example",
								"This is a pro feature", 2);
			} else if (command == startCommand) {
				mainScreen.showMainScreen();
			} else if (command == infoCommand) {
				mainScreen.showSummary();
			} else if (command == loadCityCommand) {
				mainScreen
						.showAlert(
								"This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.vendor-shop.example",
								"This is a pro feature", 2);
			} else if (command == saveCityCommand) {
				mainScreen
						.showAlert(
								"This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.vendor-shop.example",
								"This is a pro feature", 2);
			} else if (command == dateConverterCommand) {
				mainScreen
						.showAlert(
								"This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.vendor-shop.example",
								"This is a pro feature", 2);
			} else if (command == customCitiesCommand) {
				mainScreen
						.showAlert(
								"This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.vendor-shop.example",
								"This is a pro feature", 2);
			} else if (command == prayerCalendarCommand) {
				mainScreen
						.showAlert(
								"This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.vendor-shop.example",
								"This is a pro feature", 2);
			} else if (command == islamicEventsCommand) {
				mainScreen
						.showAlert(
								"This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.vendor-shop.example",
								"This is a pro feature", 2);
			} else if (command == minimizeCommand) {
				// The form's listener is this object, so its Resume and Back commands come back to
				// this method.
				backgroundForm = new Form("Run in background");
				backgroundForm
						.append("Please note: Minimizing prayer times will hide the application and run it in background to ensure you are alerted with Athan on time in case auto-alerts option is not preferred.\n\nThis is only for phones that cannot otherwise minimize applications as some can (e.g. Nokia 9x00)\n\nHowever this may not work on all phones.\n\nPlease also note that other Java applications will not run until Prayer times is closed.");
				backgroundForm.addCommand(resumeCommand);
				backgroundForm.addCommand(backCommand);
				backgroundForm.setCommandListener(this);
				display.setCurrent(backgroundForm);
			} else if (command == resumeCommand) {
				// Shows the canvas, waits a second, then sets the current screen to null, which
				// under MIDP asks the platform to move the application to the background.
				display.setCurrent(mainScreen);
				backgroundForm = null;
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				display.setCurrent(null);
			} else if (command == backCommand) {
				display.setCurrent(mainScreen);
			}
		}
	}

	/**
	 * Quit the application
	 * 
	 * @throws MIDletStateChangeException
	 */
	public static void quit() throws MIDletStateChangeException {
		// destroyApp runs first so the push alarm is registered before the platform is told the
		// MIDlet is finished.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 * Returns the first slot at or after start with a non-zero alert mode, wrapping past the last
	 * slot to tomorrow's first ones, or -1 when no slot has an alert.
	 */
	private int nextNonZeroIndex(int start) {
		int index = start;
		for (int i = 0; i < mainScreen.alertModes.length; i++) {
			// The modulo wraps the scan. With six modes, start 4 and only slot 1 enabled, it
			// checks 4, 5 and 0, then returns 1.
			index = (start + i) % mainScreen.alertModes.length;
			if (mainScreen.alertModes[index] != 0) {
				return index;
			}
		}
		return -1;
	}

	// Registers a push alarm so the MIDlet is woken for the next enabled alert
	private void scheduleAlarm() {
		try {
			mainScreen.updateNextPrayer();
			// The search begins after the highlighted prayer. With a six-entry table, highlight 5
			// gives start 6, which wraps to 0.
			int start = mainScreen.prayerHighlightIndex + 1;
			if (start >= PrayerTimesCanvas.prayerTable.length) {
				start = 0;
			}
			int index = nextNonZeroIndex(start);

			// Registers only when not expired, in alternate mode, and with some enabled slot.
			if (!mainScreen.expired && this.mainScreen.autoAlerts
					&& index != -1) {
				// The alarm names this MIDlet's own class, so the push registry relaunches this
				// application.
				String classRef = this.getClass().getName();
				Date date = new Date();
				// countdownMillis is read right after formatTimeLeft runs for the chosen slot, and
				// the alarm time is the current time plus that value.
				mainScreen.formatTimeLeft(index);
				PushRegistry.registerAlarm(classRef, date.getTime()
						+ mainScreen.countdownMillis);
			}
		} catch (Exception e) {
			// Registration failures are only printed, so destroyApp still returns normally.
			e.printStackTrace();
		}
	}
}
