package com.quasavio;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * A six-entry menu of information pages. Each entry opens its own Form, and Back returns from that
 * Form to this canvas.
 */
public class AboutCanvas extends Canvas implements CommandListener 
{
	/** Total number of menu items in this form **/
	private final int maxMenuItems = 6;

	/** Storage for the menu item strings **/
	private String[] menuItems = { "About Us", "Legal Rights", "Disclaimer",
		"Other Softwares", "Support", "Suggestions/Bugs" };

	/** Tells which item is selected **/
	private int selectedItem = 1;

	/** The Y coordinate for drawing the background box **/
	private int scrollY = 0;

	/** The Y coordinate where the first item is drawn **/
	private int firstItemY = 0;

	/** The Y coordinate where the last item is drawn **/
	int listBottomY = 0;

	/** The text to be drawn **/
	String pendingText = null;

	/** The height of the canvas **/
	int canvasHeight = 0;

	/** The width of the canvas **/
	int canvasWidth = 0;

	private GuideCanvas app = null;

	/** The form showing the selected item **/
	private Form form = null;
	
	String title = "About Section";
	
	int titleWidth = 0;

	/** ************************* Command Objects ************************ **/
	/** Command for displaying item description **/
	private final Command viewCommand = new Command("View", Command.SCREEN, 1 );
	/**
	 * closeCommand leaves this canvas for the main canvas, while backCommand is added only to the
	 * Forms and returns to this canvas.
	 */
	private final Command closeCommand = new Command("Back", Command.BACK, 2 );
	private final Command backCommand = new Command("Back", Command.BACK, 1 );

	
	/**
	 * Construct a new AboutCanvas
	 * @param app the main canvas providing sizes, fonts and the display
	 */
	public AboutCanvas(GuideCanvas app) 
	{
		this.app = app;
		canvasHeight = app.canvasHeight;
		canvasWidth = app.canvasWidth;

		firstItemY = app.fontHeight + 1;
		// The highlight box is offset by half a font height minus 4 from the first item. itemY and
		// the UP bound use the same formula, so they must change together.
		scrollY = firstItemY + (app.fontHeight >> 1) - 4;
		// This is the highlight position for the sixth item, five rows below the first.
		listBottomY = scrollY + app.fontHeight * 5;

		titleWidth = app.regularFont.stringWidth(title);
		
		// Add commands to this form
		addCommand (viewCommand);
		addCommand (closeCommand);
		setCommandListener (this);
	}

	/**
	 * This method is called when the Menu System needs to repaint itself
	 * 
	 * @param g Graphics object to paint with
	 */
	protected void paint (Graphics g) 
	{
		// Fill the background
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0xFFCC33);
		g.fillRect (1, scrollY, canvasWidth - 2 - app.rightMargin, app.fontHeight);

		// Call method to paint the text items
		g.setColor(0);
		drawMenu(g);

		g.setColor(0x009910);

		g.setFont (app.regularFont);

		g.drawString(title, (canvasWidth - titleWidth) >> 1, 0, 0);
	}

	/**
	 * Called when a Command has been triggered
	 * @param c the Command that was triggered
	 * @param d the Displayable where the command was triggered
	 */
	public void commandAction(Command c, Displayable d) 
	{
		// Handle the command
		if (c == closeCommand) 
		{
			app.display.setCurrent (app);
		}
		else if (c == viewCommand) 
		{
			// Open the selected item
			openSelected();
		}
		else if (c == backCommand) 
		{
			app.display.setCurrent (this);
		}
	}

	/** Draws the menu on the canvas **/
	private void drawMenu(Graphics g) 
	{
		int currentY = firstItemY;

		// Loop through the menu items and draw them one by one
		for (int i = 0; i < maxMenuItems; i++) 
		{
			// Draw this item
			g.drawString ((i + 1) + ". " + menuItems[i], 5, currentY, 0);

			// Increment the Y position for the next item
			currentY += app.fontHeight;
		}
	}

	/** Handle key strokes **/
	public final void keyPressed(int keyCode) 
	{
		int gCode = getGameAction(keyCode);

		// Key codes 10 and 13 and the pound and star keys open the selected item directly, before
		// any game-action mapping is applied.
		if (keyCode == 10 || keyCode == 13 || keyCode == KEY_POUND || keyCode == KEY_STAR) 
		{
			openSelected();
			return;
		}

		switch (gCode) 
		{
		case RIGHT:
			break;

		case UP:
			// Move up the number of lines in canvas if possible
			if (scrollY - app.fontHeight >= (firstItemY + (app.fontHeight >> 1) - 4) && selectedItem - 1 >= 1) 
			{
				scrollY -= app.fontHeight;
				selectedItem--;
				repaint();
			}
			break;

		case LEFT:
			break;

		case DOWN:
			// Move down the number of lines in canvas if possible
			if (selectedItem + 1 <= maxMenuItems) 
			{
				scrollY += app.fontHeight;
				selectedItem++;
				repaint();
			}
			break;

		case FIRE:
		case KEY_POUND:
		case KEY_STAR:
			openSelected();
			break;
		}
	}

	public final void keyRepeated(int keyCode) 
	{
		int gCode = getGameAction(keyCode);

		// Only UP and DOWN repeat while a key is held; FIRE and the other keys act once per press.
		if (gCode == UP || gCode == DOWN) 
		{
			keyPressed(keyCode);
		}
	}

	/**
	 * Calculates the Y position of the item given its index in the list.
	 * @param index the index of the item whose position needs to be obtained.
	 * @return the position of item pased in the index.
	 */
	private int itemY(int index) 
	{
		// This converts a 1-based index into a highlight Y. For example, with fontHeight 12,
		// firstItemY is 13 and item 3 is at 13 + 6 - 4 + 24 = 39.
		return firstItemY + (app.fontHeight >> 1) - 4 + app.fontHeight * (index - 1);
	}

	/**
	 * Calculates the index of the item which encompasses the y coordinate passed.
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the index of the item whose borders fall around X and Y.
	 */
	private int itemIndexAt(int x, int y) 
	{
		int tempY = 0;
		int i = 1;

		// Start looping at the first item and break from the loop when found
		for (; tempY <= listBottomY; i++) 
		{
			// If current Y is within current item, return this item
			if (y >= tempY && y <= tempY + app.fontHeight)
				return i - 1;

			// Item not in this position, select next item and advance Y
			tempY += app.fontHeight;
		}
		// Past listBottomY the tap is still on the last item's highlight, so that item is returned.
		return maxMenuItems;
	}

	/**
	 * Called when the user presses the pointer; selects the item under it.
	 * 
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public void pointerPressed(int x, int y) 
	{
		// Ensure Y falls within drawing region
		if (y > 0 && y < listBottomY + app.fontHeight) 
		{
			// Store selection and Y
			selectedItem = itemIndexAt(x, y);

			scrollY = itemY(selectedItem);

			// Call repaint to update on screen
			repaint();
		}
	}

	private final void openSelected() 
	{
		// Open the selected item
		Image img = null;

		switch (selectedItem) 
		{
		case 1:
		    try 
		    {
		    	// If the icon fails to load, img stays null and the form is still built and shown.
		    	img = Image.createImage("/images/fileicon.png");
		    } 
			catch (IOException e) 
			{
		    }

			form = new Form("About Halal Guide");
			ImageItem item = new ImageItem ("© www.examplesoft.example", img, 
					ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
			
			String	str1 = new String("Mobile Halal Guide v0.01\n Find out what's halal and what's haram. A more detailed " +
					"online version is also available at our website.\nAll rights reserved. Property of www.examplesoft.example\n" +
					"This copy expires on: " + app.expiryDate);

			String str2 = new String("Email: mobile@ExampleSoft.example");
			
			String str3 = new String("URL: www.examplesoft.example");

			form.append(item);
			form.append(str1);
			form.append(str2);
			form.append(str3);

			// Each Form gets backCommand and this listener, so Back on the Form returns to this
			// canvas.
			form.addCommand(backCommand);
			form.setCommandListener(this);

			app.display.setCurrent(form);
			break;
			
		case 2:
			form = new Form ("Legal Rights");
			String	str4 = new String("ExampleSoft.example reserves ALL rights to this software. You may however distribute " +
					"this software to anyone and everyone for free without any modification in any way.");
			form.append(str4);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			app.display.setCurrent(form);
			break;
			
		case 3:
			form = new Form ("Disclaimer");
			String str5 = new String("Example Soft has taken all steps necessary in order to ensure that data provided " +
					"in this software is correct. The data is based upon research conducted by several European " +
					"universities, a number of government organizations and Islamic bodies. However, Allah (sw) is the " +
					"Supreme Judge and All Knower of everything, and we ask Him for forgiveness for any mistake that " +
					"may have been made during the process.");
			form.append(str5);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			app.display.setCurrent(form);
			break;
			
		case 4:
			form = new Form ("Other Softwares");
			String str6 = new String("Please check out other free softwares by Example Soft at:");
			String str7 = new String("URL: www.examplesoft.example");
			form.append(str6);
			form.append(str7);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			app.display.setCurrent(form);
			break;
		
		case 5:
			form = new Form ("Support ExampleSoft.example");
			String str8 = new String("Please make sincere dua for the ExampleSoft.example team and remember us in your prayers.");
			form.append(str8);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			app.display.setCurrent(form);
			break;
			
		case 6:
			form = new Form ("Suggestions");
			String str9 = new String("If you have any suggestions or would like to report a bug, please send an email to " +
					"mobile@examplesoft.example");
			form.append(str9);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			app.display.setCurrent(form);
			break;
		
		// Any index outside 1 to 6, such as 0 from the title row, does nothing.
		default:
			break;
		}
	}
}
