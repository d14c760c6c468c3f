/*
 * Plain data holder for one location: names, coordinates as text, time offsets and flags, with no
 * methods.
 */
package com.quasavio;

public class LocationRecord
{
	public String cityName;
	public String countryName;
	public String region;
	public long timestamp;
	public String code;
	public int rawOffset;
	public boolean daylightSaving;
	public String latitudeText;
	public String longitudeText;
	public long timezoneOffset;
	public int flag;
}
