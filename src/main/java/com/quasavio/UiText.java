/*
 * Holds the fixed strings the MIDlet's screens use: command labels, help and dialog text, titles
 * and messages, plus the resource paths of its images.
 */
package com.quasavio;

/**
 * Text resources used within the MIDlet.
 *
 */
public class UiText
{
	public final static String VERSION = "0.01";
	public final static String DATA_RECORD_NAME = "HGRS_record";

	public final static String HELP_LABEL = "Help";
	public final static String HELP_TEXT = "Types of Food\n\nAn ingredient can be Halal, Haram, Depends or Mushbooh. Depends are those which may be halal or haram. Mushbooh are those which Noorfield could gather little information about - more info is required from the producer.\n\n\nHow to Search\n\nSelect 'Find ECode' or 'Find Ingredient' from the menu and enter a word to perform a search.";


	public final static String FIND_ECODE_LABEL = "Find E-Code";
	public final static String FIND_INGREDIENT_LABEL = "Find Ingredient";

	public final static String SEARCH_PROMPT = "Search String:";

	public final static String APP_TITLE = "Noorfield Halal Guide";
	/**
	 * Matches the two-character minimum that SearchCanvas's matcher needs, since it reads the
	 * first two search bytes without checking the length.
	 */
	public final static String SEARCH_TOO_SHORT = "A search word cannot contain less than 2 character";
	public final static String INVALID_SEARCH = "Invalid search";


	public final static String SELECT_LABEL = "Select";
	public final static String OK_LABEL = "Ok";
	public final static String YES_LABEL = "Yes";
	public final static String NO_LABEL = "No";
	public final static String GOTO_LABEL = "Goto";
	/**
	 * Labels HalalGuide's backCommand, which that class passes to startSearch.
	 */
	public final static String BACK_LABEL = "Back";
	public final static String CANCEL_LABEL = "Cancel";

	public final static String EXPIRED_TITLE = "Copy has expired";
	public final static String EXPIRED_MESSAGE = "Your copy has expired. Please get a FREE update from www.noorfield.example using your login details";

	/**
	 * The leading slash marks each path as absolute within the application's resources.
	 */
	public final static String SELECTOR_IMAGE = "/images/selector.png";
	public final static String BISM_IMAGE = "/images/bism.png";
	public final static String TITLE_IMAGE = "/images/title.png";

	public final static String BROWSE_LABEL = "Browse...";
}
