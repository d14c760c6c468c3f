package com.quasavio;

/**
 * Constants class.
 */
public class AppConstants {

    /**
     * Current version of the application.
     */
    public static final String VERSION = "1.9.9";

    /**
     * Record Store Name.
     */
    public static final String RECORD_STORE_NAME = "PRTB_record";

    /**
     * Select label, used for commands and titles.
     */
    public static final String SELECT_LABEL = "Select";

    /**
     * Ok label, used for commands and titles.
     */
    public static final String OK_LABEL = "Ok";

    /**
     * Yes label, used for commands and titles.
     */
    public static final String YES_LABEL = "Yes";

    /**
     * No label, used for commands and titles.
     */
    public static final String NO_LABEL = "No";

    /**
     * Stop label, used for commands and titles.
     */
    public static final String STOP_LABEL = "Stop";

    /**
     * Save label, used for commands and titles.
     */
    public static final String SAVE_LABEL = "Save";

    /**
     * Goto label, used for commands and titles.
     */
    public static final String GOTO_LABEL = "Goto";

    /**
     * Back label, used for commands and titles.
     */
    public static final String BACK_LABEL = "Back";

    /**
     * Cancel label, used for commands and titles.
     */
    public static final String CANCEL_LABEL = "Cancel";

    /**
     * Expiry title.
     */
    public static final String EXPIRED_TITLE = "Copy has expired";

    /**
     * Expiry message.
     */
    public static final String EXPIRED_MESSAGE = "This copy has now expired. You can either purchase Prayer Times Pro or get a FREE update from www.store.example";

    /**
     * Selector image path.
     */
    public static final String SELECTOR_IMAGE_PATH = "/images/selector.png";

    /**
     * Title image path.
     */
    public static final String TITLE_IMAGE_PATH = "/images/title.png";

    //Pro features
    public static final String PRO_ONLY_MESSAGE = "This feature is only available in Prayer Times Pro for Mobiles. Check it out in our online store at www.store.example";
    public static final String PRO_FEATURE_TITLE = "This is a pro feature";
    public static final String SELECTION_HINT = "Please make a selection by clicking on the above drop-down box to reveal a full list";

    /* Time and date restriction */
    public static String EXPIRY_DATE = "2008-01-06";
    /**
     * Built once at class load from the fields set in the static block below. It is not parsed
     * from EXPIRY_DATE, so the two must be changed together. The calendar is public and mutable,
     * and any change to it is seen by every user of the class.
     */
    public static java.util.Calendar expiryCalendar = java.util.Calendar.getInstance();

    static {
        // create a Calendar for the trial expiry date
        expiryCalendar.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
        expiryCalendar.set(java.util.Calendar.DAY_OF_MONTH, 6);
        expiryCalendar.set(java.util.Calendar.YEAR, 2008);
        // Calendar.getInstance() starts at the current moment, so any field not set here would
        // keep its current value. Zeroing hour through millisecond pins the instant to the start
        // of that day in the device's default time zone.
        expiryCalendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        expiryCalendar.set(java.util.Calendar.MINUTE, 0);
        expiryCalendar.set(java.util.Calendar.SECOND, 0);
        expiryCalendar.set(java.util.Calendar.MILLISECOND, 0);
    }
}
