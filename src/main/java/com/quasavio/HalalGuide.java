/*
 * Acts as the MIDlet entry point: creating the instance builds one GuideCanvas, attaches the Index
 * and Exit commands to it and registers itself as the canvas's command listener. Each later
 * command is matched by identity and passed to a GuideCanvas method. The lifecycle callbacks show
 * the canvas on start and drop its cached data on pause, and exit() ends the application through
 * the static instance.
 */
package com.quasavio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point.
 *
 * <p>Minimal midlet containing top level command handling.  Details
 * such as user interface are delegated to a {@link GuideCanvas}.</p>
 *
 */
public class HalalGuide extends MIDlet implements CommandListener
{
	/**
	 * commandAction sends this command to browser.startSearch(), not to a navigation step.
	 */
	public final Command backCommand = new Command(UiText.BACK_LABEL, Command.BACK, 1);
	public final Command indexCommand = new Command("Index", Command.BACK, 1);
	public Command aboutCommand;
	public final Command browseCommand = new Command("Browse List", Command.SCREEN, 2);

	public Command helpCommand = new Command(UiText.HELP_LABEL, Command.HELP, 13);

	public final Command findECodeCommand = new Command("Find ECode", Command.SCREEN, 8);
	public final Command findIngredientCommand = new Command(UiText.FIND_INGREDIENT_LABEL,  Command.SCREEN, 9);

	public final Command zoomInCommand = new Command("Zoom In", Command.SCREEN, 11);
	public final Command zoomOutCommand = new Command("Zoom Out", Command.SCREEN, 12);


	public Command exitCommand;

	public GuideCanvas browser;

	public Display display;

	// The one instance.
	static HalalGuide instance;

	{
		// The instance initializer runs before any constructor body, so the static instance and
		// the canvas exist as soon as the MIDlet object is created.
		instance = this;
		browser = null;
		initUi();
	}

	private final void initUi()
	{
		display = Display.getDisplay(this);
		browser = new GuideCanvas(display, this);

		aboutCommand = new Command("About", Command.HELP, 14);
		exitCommand = new Command("Exit", Command.SCREEN, 15);

		browser.addCommand(indexCommand);
		browser.addCommand(exitCommand);
		browser.setCommandListener(this);
	}

	public final void startApp()
	{
		display.setCurrent(browser);
		browser.refresh();
	}

	public final void pauseApp()
	{
		// Releasing the data buffer frees its memory while paused; SearchCanvas.readLine reloads
		// the file when it finds the buffer null.
		browser.pendingSearch = false;
		browser.cachedBytes = null;
		browser.menuOpen = false;
	}

	public final void destroyApp(final boolean unconditional)
	{
	}

	/**
	 * Commands are matched by reference, so only the objects held in these fields trigger actions;
	 * anything else, or any command while browser is null, is ignored.
	 */
	public final void commandAction(final Command command, final Displayable display)
	{
		if (command == exitCommand)
		{
			try
			{
				// A MIDletStateChangeException is ignored and the method returns either way.
				HalalGuide.exit();
			}
			catch (MIDletStateChangeException ex)
			{
			}
			return;
		}
		else if (browser != null)
		{
			if (command == indexCommand)
			{
				browser.enterMenuMode();
			}
			else if (command == aboutCommand)
			{
				browser.openAbout();
			}
			else if (command == findECodeCommand)
			{
				browser.showSearchForm(true);
			}
			else if (command == findIngredientCommand)
			{
				browser.showSearchForm(false);
			}
			else if (command == backCommand)
			{
				browser.startSearch();
			}
			else if (command == zoomInCommand)
			{
				browser.increaseFontSize();
			}
			else if (command == zoomOutCommand)
			{
				browser.decreaseFontSize();
			}
			else if (command == helpCommand)
			{
				browser.showHelp();
			}
			else if (command == browseCommand)
			{
				browser.openCategory();
			}
		}
	}

	public static void exit() throws MIDletStateChangeException
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// After this, instance is null, so exit() must not be called a second time.
		instance = null;
	}
}
