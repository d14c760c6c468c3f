package javax.microedition.lcdui;

import java.io.File;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator's headless mode and works its screens as a user
 * does, through their own commands, keys and pointer. It lives in this package to read a
 * screen's commands and listener.
 */
public final class Host {
	private Host() {
	}

	/** Starts the MIDlet with its record stores in memory, or in files under user.home ("file"). */
	public static MIDlet start(String midletClass, String rms) {
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", midletClass });
		return MIDletBridge.getCurrentMIDlet();
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits until the condition holds, or fails after ten seconds. */
	public static void waitUntil(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			pause(20);
		}
	}

	public static boolean hasRecord(String storeName, int type) {
		try {
			record(storeName, type);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The first record of the store whose first byte is the type. */
	public static byte[] record(String storeName, int type) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			try {
				for (int id = 1; id <= store.getNumRecords(); id++) {
					byte[] data = store.getRecord(id);
					if (data[0] == type) {
						return data;
					}
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			throw new AssertionError(e.toString());
		} catch (RuntimeException e) {
			throw new AssertionError(e.toString());
		}
		throw new AssertionError("no record of type " + type + " in " + storeName);
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	public static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen has the title, or fails after ten seconds. */
	public static Displayable await(MIDlet midlet, String title) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current(midlet);
			if (d != null && title.equals(d.getTitle())) {
				return d;
			}
			pause(20);
		}
		Displayable d = current(midlet);
		throw new AssertionError("expected screen \"" + title + "\" but was " + (d == null ? null : d.getClass().getName() + " \"" + d.getTitle() + "\""));
	}

	/** Waits until the given screen is current. */
	public static void awaitScreen(MIDlet midlet, Displayable screen) {
		long end = System.currentTimeMillis() + 10000;
		while (current(midlet) != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("expected " + screen + " but was " + current(midlet));
			}
			pause(20);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs the action on the emulator's event thread, where the platform delivers commands, keys
	 * and paints, then waits for it and for the repaints it asked for, as a person waits to see
	 * the screen before the next key.
	 */
	public static void onEventThread(final Runnable action) {
		serially(action);
		serially(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Gives a MIDlet thread that has just shown its result time to finish, as a person reads the
	 * screen before the next key, then serves the repaints it asked for.
	 */
	public static void settle() {
		pause(300);
		onEventThread(new Runnable() {
			public void run() {
			}
		});
	}

	private static void serially(final Runnable action) {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 10000;
			while (!done[0] && System.currentTimeMillis() < end) {
				try {
					done.wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
		if (!done[0]) {
			throw new AssertionError("event thread did not run the action");
		}
	}

	/** Presses the screen's command with this label, as its soft key does. */
	public static void press(final Displayable screen, String label) {
		final Command c = command(screen, label);
		if (c == null) {
			throw new AssertionError("no command \"" + label + "\" on " + screen.getTitle());
		}
		onEventThread(new Runnable() {
			public void run() {
				screen.getCommandListener().commandAction(c, screen);
			}
		});
	}

	/** Presses the key that gives the game action (Canvas.UP, Canvas.FIRE, ...). */
	public static void key(final Canvas canvas, int gameAction) {
		final int code = canvas.getKeyCode(gameAction);
		onEventThread(new Runnable() {
			public void run() {
				canvas.keyPressed(code);
			}
		});
	}

	/** Taps the canvas at (x, y): press, then release. */
	public static void tap(final Canvas canvas, final int x, final int y) {
		onEventThread(new Runnable() {
			public void run() {
				canvas.pointerPressed(x, y);
				canvas.pointerReleased(x, y);
			}
		});
	}

	public static boolean hasCommand(Displayable screen, String label) {
		return command(screen, label) != null;
	}

	private static Command command(Displayable screen, String label) {
		Vector commands = screen.getCommands();
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (label.equals(c.getLabel())) {
				return c;
			}
		}
		return null;
	}

	/** Types the text into the form's field, which tells the form's item listener. */
	public static void type(final Form form, final TextField field, final String text) {
		onEventThread(new Runnable() {
			public void run() {
				field.setString(text);
				form.fireItemStateListener(field);
			}
		});
	}

	/** The text of a form's items, one after another. */
	public static String text(Form form) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof StringItem) {
				sb.append(((StringItem) item).getText());
			}
		}
		return sb.toString();
	}

	/** Paints the canvas into an image of its size and counts the pixels that are not white. */
	public static int painted(final Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		final Image image = Image.createImage(width, height);
		onEventThread(new Runnable() {
			public void run() {
				canvas.paint(image.getGraphics());
			}
		});
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int count = 0;
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xffffff) != 0xffffff) {
				count++;
			}
		}
		return count;
	}
}
