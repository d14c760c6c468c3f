package com.quasavio;

import lib.math.fixed.FixedMath;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * The canvas only paints a wait message. Choices happen on three Forms, and file loading runs in
 * run() on a worker thread.
 */
public class LocationPicker extends Canvas implements CommandListener, ItemStateListener, Runnable
{
   /******************************************************************
   *                             Fields   
   ******************************************************************/
   
   // Commands
   private final Command cancelCommand     = new Command("Cancel", Command.BACK, 1);
   private final Command backCommand       = new Command("Back", Command.BACK, 2);
   private final Command nextCommand       = new Command("Next", Command.ITEM, 1);
   /**
    * Separate from nextCommand though labelled the same, so commandAction can tell the city step
    * apart.
    */
   private final Command nextCityCommand   = new Command("Next", Command.ITEM, 1);
   private final Command yesCommand        = new Command("Yes", Command.OK, 1);
   private final Command noCommand         = new Command("No", Command.CANCEL, 2);   
      
   // other fields
   private PrayerTimesCanvas owner;
  
   // List variables
   private byte[] buffer;
   /**
    * Bytes read into buffer. Only this prefix is parsed, and the rest of the readLimit-sized array
    * is ignored.
    */
   private int dataLength = 0;
   
   // Locations
   private int state = 0; // 0 = continent, 1 = country, 2 = city, 5/6 = apply location
   /**
    * These remember which choice the cached form was built for, so going forward with the same
    * choice reuses the form instead of rereading the file.
    */
   private int lastContinentIndex = -1;
   private int continentIndex = -1;
   private int lastCountryIndex = -1;
   private int countryIndex = -1;
   private int cityIndex = -1;
   ChoiceGroup continentGroup = null;
   ChoiceGroup countryGroup = null;
   ChoiceGroup cityGroup = null;
   public TextField countryFilter = null;
   public TextField cityFilter = null;
   
   // Forms
   private Form continentForm = new Form("Select Continent");
   
   private Form countryForm = null;  
   private Form cityForm = null;  

   // Message
   String waitMessage = "Please Wait...";
   int waitMessageWidth = 0;
   

   
   /******************************************************************
   *                         Initialization   
   ******************************************************************/
  
    // Initialization
    public LocationPicker(PrayerTimesCanvas newOwner)
    {
	  // copy parameters
	  owner = newOwner;
      waitMessageWidth = owner.boldSmallFont.stringWidth(waitMessage);
      
      // create continent list
      continentGroup = new ChoiceGroup("Select Continent", Choice.EXCLUSIVE);
      continentGroup.append("Africa", null);
      continentGroup.append("Antarctica", null);
      continentGroup.append("Asia", null);
      continentGroup.append("Europe", null);
      continentGroup.append("North America", null);
      continentGroup.append("South America", null);
      continentGroup.append("Oceania", null);
      continentGroup.append("Other", null);
      
      // create continent form
      continentForm.append(continentGroup);    
      continentForm.addCommand(nextCommand);
      continentForm.addCommand(cancelCommand);
      continentForm.setCommandListener(this);
      continentForm.setItemStateListener(this);
      
      // show continent list
      state = 0;
      owner.display.setCurrent(continentForm);
    }
  
    protected void paint(Graphics g)
    {
	  // draw background
	  g.setColor(0xffffff);
	  g.fillRect(0,0,owner.screenWidth,owner.screenHeight);
	   
	  // display message
      g.setColor(0x000000);
      g.setFont(owner.boldSmallFont);	
      // x = (screenWidth - width) / 2, e.g. a 240 px screen and 100 px of text give 70.
      g.drawString(waitMessage,(owner.screenWidth-waitMessageWidth)>>1, owner.screenHeight>>1, 0);
    }
  
  
  
  /******************************************************************
  *                             Command Handlers   
  ******************************************************************/
  
    public void run()
	{
	  // allow cancel
	  this.addCommand(cancelCommand);
	  // Runs on a worker thread started after the wait canvas is shown. Cancel is attached to that
	  // canvas so the user can leave while files load.
	  this.setCommandListener(this);
	
      // Dispatches on the state set by commandAction: 0 and 1 load the next list, while 5 and 6
      // apply the picked city and return to the owner.
      if (state == 0) // continent list
      {
	    continentIndex = continentGroup.getSelectedIndex();
      	
	    // load countries
	    loadCountries();
      }
      else if (state == 1) // country list
      {
      	// load cities
	    countryIndex = countryGroup.getSelectedIndex();
	    loadCities();
      }
      else if (state == 5) // localized without daylight saving query  
      {
		// force recalc
		owner.saveSettings(3);
		owner.saveSettings(6);
		
		// show canvas
		owner.repaint();
		owner.display.setCurrent(owner);
		
		// clean up
		owner.cityPicker = null;
      }
      else if (state == 6) // localized with daylight saving query  
      {
		// force recalc
		owner.saveSettings(3);
		// State 6 also saves setting 8 before 6, which state 5 skips.
		owner.saveSettings(8);
		owner.saveSettings(6);
		
		// show canvas
		owner.repaint();
		owner.display.setCurrent(owner);
		
		// clean up
		owner.cityPicker = null;
      }
	}
	
	/**
	 * Quick-find handler. Only TextField items get past the cast. It selects the first entry whose
	 * text starts with the typed text, ignoring case, and blank input leaves the selection
	 * unchanged.
	 */
	public void itemStateChanged(Item item)
	{
	  ChoiceGroup group = null;
	  
	  // get string value
	  String c = "";
	  try
	  {
      	c = ((TextField) item).getString();
      }
      catch(Exception e)
      {
      	return;
      }
      
      // lookup if we have a value
      if (c.trim().length() == 0) return;
      
	  // determine which form we are on
	  if (this.state == 0) group = continentGroup;
	  else if (this.state == 1) group = countryGroup;
	  else if (this.state == 2) group = cityGroup;
	  
	  for(int i=0; i<group.size(); i++)
	  {
	  	if (group.getString(i).toLowerCase().startsWith(c.toLowerCase()))
	  	{
	  	  group.setSelectedIndex(i, true);
	  	  break;
	  	}
	  }
	}
	
	// is this year a leap year
	private boolean isLeapYear(int year) 
	{
	  // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
	  return ((year % 4 == 0) && (year % 100 != 0 || year % 400 == 0));
	}
	
	// what day of the week is the first day of this month
	private int dayOfWeek(int y, int m) 
	{
     int day = 1;
     if (m < 3) 
     {
         m += 12;
         --y;
     }
     
     // Day of week for day 1, where 0 is Sunday. January and February count as months 13 and 14 of
     // the previous year. Example: y=2024, m=3 gives 2525 % 7 = 5, a Friday.
     return (day + 1 + 2*m + 3*(m+1)/5 + y + y/4 - y/100 + y/400) % 7;
    }
	
    // how many days in this month	
	private int daysInMonth(int y, int m) 
	{
	  switch (m) 
	  {
	     case 2: return (isLeapYear(y)) ? 29 : 28;
	     case 4: case 6: case 9: case 11: return 30;
	     default: return 31;
	  }
	}
	
	// what is the daylight saving state 1 = in daylight saving time, 2 = not in daylight saving time, 3 = don't know
	private int getDstState() 
	{	
	  // Returns 1 when now lies inside the inclusive start..end window, 2 outside it, and 3 where
	  // no rule is coded. Continent and country come from owner fields set by loadCityData.
	  Date now = new Date();
	  Calendar c = Calendar.getInstance();
	  Calendar s = Calendar.getInstance();
	  Calendar e = Calendar.getInstance();
	  int dateCode = 0;
	  
	  // africa
	  if (owner.continentIndex == 0) return 3;
	  
	  // antarctica
	  else if (owner.continentIndex == 1) return 3;
	  
	  // asia
	  else if (owner.continentIndex == 2) return 3;
	  
	  // get daylight saving code for europe
	  else if (owner.continentIndex == 3)
	  {   	
	    // get starting date (last sunday in march)
	    s.set(Calendar.YEAR, c.get(Calendar.YEAR));
	    s.set(Calendar.MONTH, 2);
	    s.set(Calendar.DAY_OF_MONTH, daysInMonth(c.get(Calendar.YEAR), 3));
	    s.set(Calendar.DAY_OF_MONTH, (daysInMonth(c.get(Calendar.YEAR), 3) - s.get(Calendar.DAY_OF_WEEK) + 1)); 
	    s.set(Calendar.HOUR_OF_DAY, 0);
	    s.set(Calendar.MINUTE, 0);
	    s.set(Calendar.SECOND, 0);
	    s.set(Calendar.MILLISECOND, 0);
	    
	    // get end date (last sunday in october)
	    e.set(Calendar.YEAR, c.get(Calendar.YEAR));
	    e.set(Calendar.MONTH, 9);
	    e.set(Calendar.DAY_OF_MONTH, daysInMonth(c.get(Calendar.YEAR), 10));
	    e.set(Calendar.DAY_OF_MONTH, (daysInMonth(c.get(Calendar.YEAR), 10) - e.get(Calendar.DAY_OF_WEEK) + 1)); 
	    e.set(Calendar.HOUR_OF_DAY, 2);
	    e.set(Calendar.MINUTE, 0);
	    e.set(Calendar.SECOND, 0);
	    e.set(Calendar.MILLISECOND, 0);
	    
	    // compare
	    if (now.getTime() >= s.getTime().getTime() && now.getTime() <= e.getTime().getTime())
	    {
	      dateCode = 1;
	    }
	    else dateCode = 2;
	  }
	  
	  // get daylight saving code for north america
	  else if (owner.continentIndex == 4)
	  {   	
	    // get starting date (second sunday in march)
	    s.set(Calendar.YEAR, c.get(Calendar.YEAR));
	    s.set(Calendar.MONTH, 2);
	    
	    // get starting day (sunday) 
	    int startDay = dayOfWeek(c.get(Calendar.YEAR), 3);
	    // Days from the 1st to the first Sunday: 0 stays 0, otherwise it becomes 7 minus it.
	    // Adding 1 makes a day of month, and adding 7 gives the second Sunday. E.g. 5 gives 7-5+1
	    // = 3, then 10.
	    if (startDay != 0) startDay = 7-startDay;
	    
	    // move to the following sunday
	    startDay += 1;
	    startDay += 7;
	    
	    // save date
	    s.set(Calendar.DAY_OF_MONTH, startDay);
	    s.set(Calendar.HOUR_OF_DAY, 0);
	    s.set(Calendar.MINUTE, 0);
	    s.set(Calendar.SECOND, 0);
	    s.set(Calendar.MILLISECOND, 0);
	    
	    // get ending date (first sunday in november)
	    
	    // get end day (sunday) 
	    int endDay = dayOfWeek(c.get(Calendar.YEAR), 11);
	    if (endDay != 0) endDay = 7-endDay;
	    endDay += 1;
	
	    e.set(Calendar.YEAR, c.get(Calendar.YEAR));
	    e.set(Calendar.MONTH, 10);
	    e.set(Calendar.DAY_OF_MONTH, endDay);
	    e.set(Calendar.HOUR_OF_DAY, 0);
	    e.set(Calendar.MINUTE, 0);
	    e.set(Calendar.SECOND, 0);
	    e.set(Calendar.MILLISECOND, 0);
	    
	    // compare
	    if (now.getTime() >= s.getTime().getTime() && now.getTime() <= e.getTime().getTime())
	    {
	      dateCode = 1;
	    }
	    else dateCode = 2;
	  }
	  
	  // south america
	  else if (owner.continentIndex == 5) return 3;
	  
	  // get daylight saving code for oceania
	  else if (owner.continentIndex == 6)
	  {   	
	    // first country of the continent
	    if (owner.countryIndex == 0)
	    {
	      // get starting date (last sunday in march)
	      s.set(Calendar.YEAR, c.get(Calendar.YEAR));
	      s.set(Calendar.MONTH, 2);
	      s.set(Calendar.DAY_OF_MONTH, daysInMonth(c.get(Calendar.YEAR), 3));
	      s.set(Calendar.DAY_OF_MONTH, (daysInMonth(c.get(Calendar.YEAR), 3) - s.get(Calendar.DAY_OF_WEEK) + 1)); 
	      s.set(Calendar.HOUR_OF_DAY, 2);
	      s.set(Calendar.MINUTE, 0);
	      s.set(Calendar.SECOND, 0);
	      s.set(Calendar.MILLISECOND, 0);
	    
	      // get end date (last sunday in october)
	      e.set(Calendar.YEAR, c.get(Calendar.YEAR));
	      e.set(Calendar.MONTH, 9);
	      e.set(Calendar.DAY_OF_MONTH, daysInMonth(c.get(Calendar.YEAR), 10));
	      e.set(Calendar.DAY_OF_MONTH, (daysInMonth(c.get(Calendar.YEAR), 10) - e.get(Calendar.DAY_OF_WEEK) + 1)); 
	      e.set(Calendar.HOUR_OF_DAY, 2);
	      e.set(Calendar.MINUTE, 0);
	      e.set(Calendar.SECOND, 0);
	      e.set(Calendar.MILLISECOND, 0);
    	
          // compare
	      if (now.getTime() >= s.getTime().getTime() && now.getTime() <= e.getTime().getTime())
	      {
	        dateCode = 1;
	      }
	      else dateCode = 2;
	    }
	    
	    // third country of the continent
	    else if (owner.countryIndex == 2)
	    {
	      // get starting date (1st sunday in october), last year's until this October
	      int startYear = c.get(Calendar.YEAR);
	      if (c.get(Calendar.MONTH) < 9) startYear--;
	      s.set(Calendar.YEAR, startYear);
	      s.set(Calendar.MONTH, 9);
	      
	      // get first day of month
	      int startOfMonth = dayOfWeek(startYear, 10);
	      if (startOfMonth != 0) startOfMonth = 7-startOfMonth;
	      startOfMonth += 1;
	
	      // save date
	      s.set(Calendar.DAY_OF_MONTH, startOfMonth);
	      s.set(Calendar.HOUR_OF_DAY, 0);
	      s.set(Calendar.MINUTE, 0);
	      s.set(Calendar.SECOND, 0);
	      s.set(Calendar.MILLISECOND, 0);
	      
	      // get ending date (third sunday in march next year)
	      
	      // get first day of month
	      int endOfMonth = dayOfWeek(startYear+1, 3);
	    
	      if (endOfMonth != 0) endOfMonth = 7-endOfMonth;
	      endOfMonth = endOfMonth + 1;
	      // Adding 14 moves from the first Sunday to the third.
	      endOfMonth = endOfMonth + 14;
	
	      // This window crosses the year end, so the end date falls in the following year.
	      e.set(Calendar.YEAR, startYear+1);
	      e.set(Calendar.MONTH, 2);
	      e.set(Calendar.DAY_OF_MONTH, endOfMonth);
	      e.set(Calendar.HOUR_OF_DAY, 0);
	      e.set(Calendar.MINUTE, 0);
	      e.set(Calendar.SECOND, 0);
	      e.set(Calendar.MILLISECOND, 0);
	      
	      // compare
	      if (now.getTime() >= s.getTime().getTime() && now.getTime() <= e.getTime().getTime())
	      {
	        dateCode = 1;
	      }
	      else dateCode = 2;
	    }
	    
	    // other countries
	    else
	      return 3;
	  }
	  
	  // other
	  else if (owner.continentIndex == 7) return 3;
	  
	  // unknown continent
	  else 
	    return 3;
  	
      return dateCode;
	}
	
	// return associated calculation code for continent
	private int getZoneCode() 
	{	  
	  // Maps owner.continentIndex to a calculation method code. Other and
	  // unknown values keep owner.calcMethod.
	  if (owner.continentIndex == 0) return 2;  // africa
	  else if (owner.continentIndex == 1) return 5;  // antarctica
	  else if (owner.continentIndex == 2) return 4;  // asia
	  else if (owner.continentIndex == 3) return 1;   // europe
	  else if (owner.continentIndex == 4) return 5;  // north america
	  else if (owner.continentIndex == 5) return 5;  // south america
	  else if (owner.continentIndex == 6) return 1; // oceania
	  else if (owner.continentIndex == 7) return owner.calcMethod;  // other
	  
	  // unknown continent keeps the current method
	  else return owner.calcMethod; 	 
	}
  
	// handle commands
    public void commandAction(Command c, Displayable d) 
	{
	  // Every exception from a command is swallowed, leaving whatever screen is current.
	  try
	  {
        // Cancel from any screen, including the wait canvas, returns to the owner without applying
        // a city.
        if (c == cancelCommand)
	    {
		  owner.display.setCurrent(owner);
		  owner.cityPicker = null;
		  return;
        }        
        else if (c == nextCommand)
	    {		
		  if (state == 0) // continent list
		  {
			// display message and run this thread
      	    owner.display.setCurrent(this);
		    // The wait canvas is made current before the thread starts, so the message shows while
		    // the file is read.
		    new Thread(this).start();
			return; 
		  }
		  
		  else if (state == 1) // country list
		  {
	        // run this thread and display message
	        owner.display.setCurrent(this);
	        new Thread(this).start();
			return; 
		  }
        }        
        
        else if (c == backCommand)
	    {		  
		  if (state == 1) // country list
		  {
			// Forms are kept, so Back shows the earlier list with its selection intact.
			state = 0;
			
			// switch to continent list
		    owner.display.setCurrent(continentForm);
  			return; 
		  }
		  
		  else if (state == 2) // city list
		  {
		    state = 1;
		    
			// switch to country list
		    owner.display.setCurrent(countryForm);
		    return;
		  }
        }        
        
        else if (c == nextCityCommand)
	    {		  
		  // Picking the appended "More cities..." entry shows an alert instead of loading data.
		  cityIndex = cityGroup.getSelectedIndex();
		  
		  // save city name and country name and load city details
		  if (cityGroup.getString(cityIndex).indexOf("More cities") == -1)
		  {
		    owner.cityName = cityGroup.getString(cityIndex);
		    // Keeps only the text before the first '-', e.g. "A-B" becomes "A".
		    if (owner.cityName.indexOf("-") != -1) 
		      owner.cityName = owner.cityName.substring(0, owner.cityName.indexOf("-")); 
		    owner.countryName = countryGroup.getString(countryIndex);
		    // loadCityData must run before getZoneCode and getDstState, because it sets the
		    // owner.continentIndex and owner.countryIndex that both of them read.
		    loadCityData();
		    owner.needsRecalc = true;
		    // Each getDstState call below recomputes from the current date. When the city's flag
		    // left observesDst false, the final branch applies with daylight saving off.
		    owner.calcMethod = getZoneCode();
		  		  
  		    // switch to daylight saving if user finishes by picking city
		    if (owner.observesDst && getDstState() == 1)
		    {
	          owner.daylightSaving = 1;
	          owner.observesDst = true;
		      
		 	  // need to first go back to main screen for calculations to have applied
			  owner.repaint();
		      owner.display.setCurrent(owner);
		      owner.cityPicker = null;
		      
		      // show the message form and perform daylight saving change
		      state = 6;
		      Thread thisThread = new Thread(this);
		      thisThread.start();
		    }
		    
		    // switch to non-daylight saving if user finishes by picking city
		    else if (owner.observesDst && getDstState() == 2)
		    {
	          owner.daylightSaving = 0;
		      
		  	  // show the message form and perform daylight saving change
			  // which will force a change  and proper recalculation
		      state = 6;
		      owner.display.setCurrent(this);
		      Thread thisThread = new Thread(this);
		      thisThread.start();
		    }
		    
		    // ask the user for daylight saving if the state is unknown
		    else if (owner.observesDst && getDstState() == 3)
		    {
		      // ask the user if they want to change daylight saving setting
		      Form daylightSavingForm = new Form("Enable Daylight Savings?");
		      daylightSavingForm.append("Would you like to enable daylight savings?");
		      
		      // show the message form and perform daylight saving change
		      daylightSavingForm.addCommand(yesCommand);
		      daylightSavingForm.addCommand(noCommand);
		      daylightSavingForm.setCommandListener(this);
		      // Waits for Yes or No. Both are handled below and start the apply thread.
		      owner.display.setCurrent(daylightSavingForm);	      
		    }
		    
		    // switch to non-daylight saving
		    else
		    {
	          owner.daylightSaving = 0;
		      
		      // show the message form and perform daylight saving change
		      state = 5;
		      owner.display.setCurrent(this);
		      Thread thisThread = new Thread(this);
		      thisThread.start();
		    }				
		  }
		  else
		  {		     
			// prompt for more cities
			owner.showAlert("For more cities, please support us by purchasing Prayer Times Pro from www.vendor.example", "Buy Prayer Times Pro", 2);
		    return;
		  }
	    }
	    
	    else if (c == yesCommand)
	    {
	      owner.daylightSaving = 1;
	      owner.observesDst = true;
	      
		  // need to first go back to main screen for calculations to have applied
		  owner.repaint();
	      owner.display.setCurrent(owner);
	      owner.cityPicker = null;
	      
	      // show the message form and perform daylight saving change
	      state = 6;
	      Thread thisThread = new Thread(this);
	      thisThread.start();
	    }
	    
	    else if (c == noCommand)
	    {
	      owner.daylightSaving = 0;
	      
		  // need to first go back to main screen for calculations to have applied
		  owner.repaint();
	      owner.display.setCurrent(owner);
	      owner.cityPicker = null;
	      
	      // show the message form and perform daylight saving change
	      state = 5;	      
	      Thread thisThread = new Thread(this);
	      thisThread.start();
	    }
	  }
	  catch(Exception e)
	  {
	  	
	  }
	}
  
    private final void loadCountries()
	{
	  try
	  {
		// create country form
		if (countryGroup == null || lastContinentIndex != continentIndex)
		{
	      // The list is rebuilt only when none exists yet or the continent changed.
	      countryForm = new Form("Select Country");
	      lastContinentIndex = continentIndex;
		
		  // create country list
		  countryGroup = null;
	      countryGroup = new ChoiceGroup("Select Country", Choice.POPUP);
		
		  // add countries to list
 	      try
		  {
		    // read country index file
		    InputStream inStream = this.getClass().getResourceAsStream("/data/" + continentIndex + "/index.bin");
			// A missing resource returns before state changes, so the wait canvas stays current.
			if (inStream == null) return;
			
			// clear buffer if needed
			buffer = null;
		    buffer = new byte[owner.readLimit];
		
		    // read in complete file
    	    dataLength = owner.readFully(buffer, inStream);
    	    	    
    	    // indexFileSizes holds the expected byte length of each continent's index file. A mismatch
    	    // rejects the whole file.
    	    if (owner.indexFileSizes[continentIndex] != dataLength)
    	    {
			  // file size does not match the expected size
			  owner.showAlert("Cannot load data", "Error", 1);
		      return;
    	    }
    	    	
		    StringBuffer sBuffer = new StringBuffer();
		    // Each stored byte is the character code plus 127, e.g. byte 192 decodes to 65.
		    for(int i=0; i<dataLength; i++)
		    {
			  // Lines end with byte 10, and text after the last newline is dropped.
			  if (buffer[i] == 10)
			  {
			    countryGroup.append(sBuffer.toString().trim(), null);
			    sBuffer = new StringBuffer();
			  }
			  else
  		        sBuffer.append((char) ((buffer[i] & 0xff) - 127));
		    }
		    
		    // clean up
		    buffer = null;		    
		  }
		  catch(Exception e)
		  {
			e.printStackTrace();
		  }
		
		  countryForm.addCommand(cancelCommand);    
          countryForm.addCommand(nextCommand);  
          countryForm.addCommand(backCommand);  
          // Quick find accepts at most 20 characters.
          countryFilter = new TextField("Quick Find", "", 20, TextField.ANY);
          countryForm.append(countryFilter);
          countryForm.append(countryGroup);
          countryForm.append("Please make a selection by clicking on the above drop-down box to reveal a full list");    
          countryForm.setItemStateListener(this);
          countryForm.setCommandListener(this);
        }
        
        // show country list
		state = 1;
	    owner.display.setCurrent(countryForm);
	  }
	  catch(Exception e)
	  {
	  	
	  }
	}
	
    private final void loadCities()
	{
	  try
	  {
		// create city form
		if (cityGroup == null || lastCountryIndex != countryIndex)
		{
	      // The list is rebuilt only when none exists yet or the country changed.
	      cityForm = new Form("Select City");
	      lastCountryIndex = countryIndex;
		
		  // create city list
		  cityGroup = null;
	      cityGroup = new ChoiceGroup("Select City", Choice.POPUP);
		
		  // add cities to list
 	      try
		  {
		    // read city flat file
		    InputStream inStream = this.getClass().getResourceAsStream("/data/" + continentIndex + "/" + countryIndex + ".bin");
			if (inStream == null) return;
			
			// clear buffer if needed
			buffer = null;
		    buffer = new byte[owner.readLimit];
		
		    // read in complete file
    	    dataLength = owner.readFully(buffer, inStream);
		    	
		    StringBuffer sBuffer = new StringBuffer();
		    // After a comma (44) the rest of the line is skipped, so the list shows only the first
		    // field.
		    boolean ignore = false;
		    for(int i=0; i<dataLength; i++)
		    {
		      // track ignores
		      if (buffer[i] == 44) ignore = true;
			   
		      // ignore after line terminator
    		  if (!ignore || buffer[i] == 10)
		      {
			    if (buffer[i] == 10) 
			    {
			      // turn on non-ignores again
		          ignore = false;
		      
			      // List position equals the line number in the file, which loadCityData relies on
			      // to find the city again. "More cities..." is appended after all lines, so its
			      // index equals the line count.
			      cityGroup.append(sBuffer.toString().trim(), null);
			      sBuffer = new StringBuffer();
			    }	    
			    else
  		          sBuffer.append((char) ((buffer[i] & 0xff) - 127));
		      }
		    }
		    
		    // clean up
		    cityGroup.append("More cities...", null);    
		    buffer = null;		    
		  }
		  catch(Exception e)
		  {
		  }
		
		  cityForm.addCommand(cancelCommand);   
          cityForm.addCommand(nextCityCommand);  
          cityForm.addCommand(backCommand);   
          cityFilter = new TextField("Quick Find", "", 20, TextField.ANY);
          cityForm.append(cityFilter);
          cityForm.append(cityGroup);
          cityForm.append("Please make a selection by clicking on the above drop-down box to reveal a full list");    
          cityForm.setCommandListener(this);
          cityForm.setItemStateListener(this);
        }
          
        // show city list
		state = 2;
	    owner.display.setCurrent(cityForm);
	  }
	  catch(Exception e)
	  {		
	  }
	}
	
    /**
     * Rereads the selected country file and extracts line cityIndex: name, latitude, longitude,
     * timezone and a one-character daylight saving flag.
     */
    private final void loadCityData()
	{
   	  try
   	  {
   	  	InputStream inStream = this.getClass().getResourceAsStream("/data/" + continentIndex + "/" + countryIndex + ".bin");
		if (inStream != null)
		{
		  // clear buffer if needed
		  buffer = null;
		  buffer = new byte[owner.readLimit];
		
		  // read in complete file
    	  dataLength = owner.readFully(buffer, inStream);

    	  // extract data
   	      try
		  {    	
		    // which field of the found line is being read
		    boolean cityFound = false;
	        boolean inLatitude = false; 
			boolean inLongitude = false; 
    	    boolean inTimezone = false; 	
    	    boolean inDstFlag = false; 
    	    boolean inName = true; 
		    StringBuffer latitudeBuffer = new StringBuffer();	
			StringBuffer longitudeBuffer = new StringBuffer();
    	    StringBuffer timezoneBuffer = new StringBuffer();
    	    char dstFlag = 0;
    	    
    	    // process file data
    	    int cityCount = -1;
		    // cityCount counts completed lines, starting at -1. cityFound turns on at the start of
		    // line cityIndex, e.g. for cityIndex 2 after the second newline, when cityCount
		    // becomes 1. Index 0 is caught at i == 0.
		    for(int i=0; i<dataLength; i++)
		    {
  		      // find the line of the selected city
		      if (i == 0 && cityCount+1 == cityIndex) 
		      {
		      	cityFound = true;
		      }		
			  if (cityCount == cityIndex) break;   
			  
			  // move to the next field on each comma
	          if (buffer[i] == 44 && cityFound)
	          {
	            // Commas before the found line are ignored. On that line each comma moves to the
	            // next field and is not stored itself.
	            if (inName)
	            {
	              inName = false;
	              inLatitude = true;
	              continue;
	            }
			    else if (inLatitude)
			    {
			      inLatitude = false;
			      inLongitude = true;
				  continue;
			    }		
			    else if (inLongitude)
		        {
				  inLongitude = false;
			      inTimezone = true;
				  continue;
			    }
			    else if (inTimezone)
			    {
				  inTimezone = false;
			      inDstFlag = true;
				  continue;
			    }
   			  }
			   
			  // read in data
			  if (inLatitude) latitudeBuffer.append((char) ((buffer[i] & 0xff) - 127));	
			  if (inLongitude) longitudeBuffer.append((char) ((buffer[i] & 0xff) - 127));			  
   			  if (inTimezone) timezoneBuffer.append((char) ((buffer[i] & 0xff) - 127));
			  if (inDstFlag)
			  {
			    // Only the first character of the flag is kept, and parsing stops there.
			    dstFlag = (char) ((buffer[i] & 0xff) - 127);
			    break;
			  }
				  
			  // increment city count			  
			  if (buffer[i] == 10) 
			  {
   	            // Field flags are cleared at each newline. inName is not, since it can only be
   	            // cleared on the found line.
   	            inLatitude = false; 
			    inLongitude = false; 
    	        inTimezone = false; 	
    	        inDstFlag = false; 
    	        
    	        cityCount++;
			    if (cityCount+1 == cityIndex) 
			      cityFound = true;
		      }
		    }
		  	
		    // clean up
		    buffer = null;	
		    
		    // save data
		    owner.latitudeValue = FixedMath.parse(latitudeBuffer.toString());
		    owner.longitudeValue = FixedMath.parse(longitudeBuffer.toString());
		    owner.daylightSaving = 0;
		    // Any flag character other than '0' sets observesDst, which commandAction reads
		    // right after this call.
		    owner.observesDst = dstFlag != '0';
		    // A timezone of exactly "0" gives 0L without calling FixedMath.parse.
		    owner.timezoneOffset = (timezoneBuffer.toString().compareTo("0") == 0) ? 0L : FixedMath.parse(timezoneBuffer.toString());
		    owner.continentIndex = continentIndex;
		    owner.countryIndex = countryIndex;
		    owner.cityIndex = cityIndex;
		  
		  }
		  catch(Exception e)
		  {		    
		  }
        }
	  }
	  catch(Exception e)
	  {		
	  }
 	}
}
