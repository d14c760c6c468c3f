/*
 * Shows a numbered list of seven info entries with a selector image beside the chosen one. Up and
 * down move the selection; the View command, fire, and several raw keys open a Form with text for
 * that entry. The Form's Back returns to this canvas, and the canvas's Back returns to the parent
 * screen. selectedIndex and selectedY always move together by one small line height. selectedIndex
 * is 1-based to match both the drawn numbers and the cases in showSelected.
 */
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

public class InfoMenuCanvas extends Canvas implements CommandListener {

	private PrayerTimesCanvas parent;
	private Form form = null;
	private String[] menuItems = { "About Us", "Legal Rights", "Earn $$",
			"Other Softwares", "Promotion", "Support", "Suggestion/bugs" };

	private int selectedIndex = 1;// str8 away this is 1 not 0
	/**
	 * Changes only together with selectedIndex, by one smallLineHeight per step.
	 */
	private int selectedY = 0;// y-position of the selection image
	private int firstItemY = 0;// y-position should not go less than this value
	/**
	 * The selector y for the last entry: the first selector offset plus six line heights for seven
	 * entries.
	 */
	int lastItemY = 0;
	String unusedLabel = null;
	int canvasHeight = 0;
	int canvasWidth = 0;
	String title = "About Section";
	int titleWidth = 0;

	private final Command viewCommand = new Command("View", Command.SCREEN, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 2);
	/**
	 * This is a separate instance from backCommand with the same label, so commandAction can tell
	 * a form's Back from the canvas's Back.
	 */
	private final Command formBackCommand = new Command("Back", Command.BACK, 1);

	public InfoMenuCanvas(PrayerTimesCanvas m) {

		this.parent = m;
		canvasHeight = parent.screenHeight;
		canvasWidth = parent.screenWidth;
		// Leaves one small line at the top for the title, which is drawn at y 0.
		firstItemY = parent.smallLineHeight + 1;
		// With a line height of 14 this gives firstItemY 15 and selectedY 15 + 7 - 4 = 18.
		selectedY = firstItemY + (parent.smallLineHeight >> 1) - 4;
		lastItemY = firstItemY + (parent.smallLineHeight >> 1) - 4
				+ parent.smallLineHeight * (menuItems.length - 1);

		titleWidth = parent.smallFont.stringWidth(title);

		this.addCommand(viewCommand);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * The selector is drawn last so it lies over the menu text.
	 */
	protected void paint(Graphics g) {

		// clean background
		g.setColor(16777215);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// draw menu
		g.setColor(0);
		drawMenu(g);

		// draw title text
		g.setColor(39184);
		g.setFont(parent.smallFont);
		g.drawString(title, (canvasWidth - titleWidth) >> 1, 0, 0);

		// Paint the selector image
		g.drawImage(parent.selectorImage, 0, selectedY,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Serves both this canvas and every Form built in showSelected, which is why it also handles
	 * formBackCommand.
	 */
	public void commandAction(Command c, Displayable d) {

		if (c == backCommand) {
			parent.display.setCurrent(parent);
		} else if (c == viewCommand) {
			showSelected();
		} else if (c == formBackCommand) {
			parent.display.setCurrent(this);
		}
	}

	private void drawMenu(Graphics g) {
		int y = firstItemY;
		for (int a = 0; a < menuItems.length; a++) {
			// Labels are numbered from 1, matching selectedIndex.
			g.drawString((a + 1) + ". " + menuItems[a], 5, y, 0);
			y += parent.smallLineHeight;
		}

	}

	public final void keyPressed(int keyCode) {

		// Raw key codes are checked before game actions, so the listed keys open the entry
		// whatever action they map to.
		int action = this.getGameAction(keyCode);
		// key codes 10, 13, 53 and the pound and star keys open the selected item directly
		if (keyCode != 10 && keyCode != 13 && keyCode != 53 && keyCode != 35 && keyCode != 42) {
			switch (action) {
			case Canvas.UP:
				// At the first entry selectedY is 18 in the example, and 18 - 14 = 4 is below the
				// floor of 18. This stops the move just as the index check would.
				if (selectedY - parent.smallLineHeight >= (firstItemY + (parent.smallLineHeight >> 1))
						- 4) {
					if (selectedIndex - 1 >= 1) {
						selectedY -= parent.smallLineHeight;
						selectedIndex -= 1;
						// paint
						this.repaint();
					}
				}
				break;

			case Canvas.DOWN:
				// The move stops at the seventh entry.
				if (selectedIndex + 1 <= menuItems.length) {
					selectedY += parent.smallLineHeight;
					selectedIndex += 1;
					// paint
					this.repaint();
				}
				break;

			case Canvas.FIRE:
			case 35:
			case 42:
				showSelected();

				break;
			}
		} else {
			showSelected();
		}

	}

	/**
	 * A new Form replaces the field on each call. An index outside 1 to 7 matches no case and
	 * nothing is shown.
	 */
	private final void showSelected() {
		StringBuffer sb = null;
		String textStr = null;
		ImageItem myImageItem = null;
		Image img;
		switch (selectedIndex) {
		case 1:
			img = null;

			try {
				// A load failure leaves img null, and the ImageItem is still built with it.
				img = Image.createImage("/images/fileicon.png");
			} catch (IOException e) {
			}

			form = new Form("About Prayer Times");
			myImageItem = new ImageItem("© www.vendor.example", img,
					ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_NEWLINE_BEFORE
							| ImageItem.LAYOUT_CENTER, "");

			sb = new StringBuffer().append("Prayer Times v1.9.9").append(
					"\nGet instant prayer time updates"
							+ " and alerts for cities round the globe").append(
					"\nAll rights reserved. Property of www.vendor.example")
					.append("\nThis copy expires on: ").append(PrayerTimesCanvas.expiryDate);

			String textItem1 = new String(sb.toString());

			sb = new StringBuffer().append("Email: reader@vendor.example");
			String textItem2 = new String(sb.toString());

			sb = new StringBuffer().append("URL: www.vendor.example");
			String textItem3 = new String(sb.toString());
			// append items to the Form
			form.append(myImageItem);
			// Each string appended to a Form becomes its own item, so the three texts show as
			// separate blocks.
			form.append(textItem1);
			form.append(textItem2);
			form.append(textItem3);

			// add a command
			form.addCommand(formBackCommand);
			// Registering this canvas makes the form's Back return here through commandAction.
			form.setCommandListener(this);
			parent.display.setCurrent(form);
			break;
		case 2:
			// Cases 2 to 7 follow the same pattern as case 1 without the image: build the text,
			// append it, add formBackCommand, register this listener and show the form.
			form = new Form("Legal Rights");
			sb = new StringBuffer().append("vendor.example reserves ALL rights").append(
					" to this software.\n\nBy using this software you agree to")
					.append(" abide by the End User Lisense Agreement (EULA).")
					.append("\n\nYou may not distribute this software")
					.append(" to anyone without the permission and prior approval")
					.append(" from www.vendor.example.")
					.append("\n\nFor more information please write to: mobile@vendor.example");
			textStr = new String(sb.toString());

			form.append(textStr);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			parent.display.setCurrent(form);
			break;
		case 3:
			form = new Form("Earn $$");
			sb = new StringBuffer().append("Become an Affiliate!")
					.append("\n\nIf you are interested in earning some quick $$ and")
					.append(" wouldn't mind promoting our products on your website,")
					.append(" write to us at mobile" + "@vendor.example with details about")
					.append(" your website/company and the average volume")
					.append(" of visitors you receive per week and we'll provide")
					.append(" you with more details. Your request will be")
					.append(" considered and you'll receive a response shortly")
					.append(" thereafter.\n");
			textStr = new String(sb.toString());
			form.append(textStr);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			parent.display.setCurrent(form);
			break;
		case 4:

			form = new Form("Other Softwares");
			sb = new StringBuffer().append("Do you enjoy using Prayer Times for Mobile Phones?").append(
					" Check out our other popular products such as Quran Reader")
					.append(" for Mobile phones and Hadith Reader for mobile phones:");
			String textItem = new String(sb.toString());

			sb = new StringBuffer().append("URL: www.vendor.example");
			String urlItem = new String(sb.toString());

			sb = new StringBuffer().append("Now you can read and search through the Noble Qur'an")
					.append(" and the Hadith of the Holy Prophet (sw) at your convenience!");

			String productsItem = new String(sb.toString());
			// The three strings are appended separately so the address shows as its own item
			// between the two paragraphs.
			form.append(textItem);

			form.append(urlItem);

			form.append(productsItem);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			parent.display.setCurrent(form);
			break;
		case 5:
			form = new Form("Promote vendor.example");
			sb = new StringBuffer().append("Promote Quran Reader and other great products available at www.vendor.example")
					.append(" by telling your friends and family about them.")
					.append(" You can use the 'Tell a Friend' feature from the")
					.append(" main Menu to send a SMS message to a friend about")
					.append(" Quran Reader Pro");
			textStr = new String(sb.toString());
			form.append(textStr);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			parent.display.setCurrent(form);
			break;
		case 6:
			form = new Form("Support vendor.example");
			sb = new StringBuffer().append("Please make sincere dua for the vendor.example team and remember us in")
					.append(" your prayers. You can also help us by buying")
					.append(" our Professional softwares available online at www.vendor.example");
			textStr = new String(sb.toString());
			form.append(textStr);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			parent.display.setCurrent(form);
			break;
		case 7:
			form = new Form("Suggestions");
			// As in each case, the text is built with a StringBuffer and copied into a String
			// before being appended.
			sb = new StringBuffer().append("Suggestions and feedback is always welcomed as this only helps")
					.append(" us server you better.")
					.append(" If you're looking for a more feature rich version,")
					.append(" please try out Prayer Times Pro available on our")
					.append(" online store at www.vendor.example");
			textStr = new String(sb.toString());
			form.append(textStr);
			form.addCommand(formBackCommand);
			form.setCommandListener(this);
			parent.display.setCurrent(form);
			break;

		}
	}

}
