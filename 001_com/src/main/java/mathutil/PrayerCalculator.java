package mathutil;

import mathutil.LongMath;
import com.quasavio.PrayerTimesCanvas;

public class PrayerCalculator
{
  private static PrayerTimesCanvas output;
  public static long[] results = new long[14];
  private static long[] inputs = new long[12];
  private static final long meanAnomalyOffset = LongMath.divide(LongMath.PI, LongMath.fromInt(180));
  public static final int MIN_YEAR = 1420;
  public static final int MAX_YEAR = 1450;
  private static final long MEAN_PHASE_OFFSET = LongMath.divide(LongMath.fromInt(12), LongMath.PI);
  private static final long EARTH_RADIUS_KM = LongMath.parse("6378.1");
  // Per year from 1420: value / 4096 is the day offset of the year, the low bits flag 30-day (1) or 29-day (0) months.
  private static final int[] HIJRI_YEAR_CODES = new int[]{19410, 19396, 19337, 19093, 13613, 13741, 15210, 18132, 19913, 19858, 19110, 18774, 12974, 13677, 13162, 
    15189, 19114, 14669, 13469, 14685, 12986, 13749, 17834, 15701, 19098, 14638, 12910, 13661, 15066, 18132, 18085};
  private static final short[] DAYS_IN_MONTH = new short[]{31, 31, 28, 31, 30, 31, 30, 31, 
    31, 30, 31, 30, 31, 31};
  private static final long MAKKAH_LATITUDE = LongMath.parse("21.4256");
  private static final long MAKKAH_LONGITUDE = LongMath.parse("39.8378");
  private static final long MAKKAH_LAT_RAD = LongMath.multiply(MAKKAH_LATITUDE, meanAnomalyOffset);
  private static final long MAKKAH_LON_RAD = LongMath.multiply(MAKKAH_LONGITUDE, meanAnomalyOffset);
  static long ZENITH_OFFSET = LongMath.parse("1.5");
  static long ECCENTRICITY_FACTOR = LongMath.parse("0.016388");
  static long HALF_DAY = LongMath.parse("0.5");
  static long JULIAN_EPOCH_1900 = LongMath.parse("1867216.25");
  static long DAYS_PER_CENTURY = LongMath.parse("36524.25");
  static long CENTURY_DAYS_OFFSET = LongMath.parse("122.1");
  static long DAYS_PER_YEAR = LongMath.parse("365.25");
  static long MONTH_CONVERSION_FACTOR = LongMath.parse("30.6001");
  static long JD_OFFSET_1524 = LongMath.parse("1524.5");
  static long LUNAR_YEAR_DAYS = LongMath.parse("354.367068");
  static long SYNODIC_MONTH = LongMath.parse("29.530589");
  static long OBLIQUITY_DEG = LongMath.parse("23.441884");
  static long DEG_TO_RAD = LongMath.parse("0.017453292");
  static long EPSILON = LongMath.parse("0.00001");
  static long MEAN_LONGITUDE_BASE = LongMath.parse("279.6966778");
  static long MEAN_ANOMALY_RATE = LongMath.parse("36000.76892");
  static long EQUATION_COEFF = LongMath.parse("0.005");
  static long SMALL_ANGLE_COEFF = LongMath.parse("0.2");
  static long SECOND_EQUATION_COEFF = LongMath.parse("0.02");
  static long QUARTER_DAY = LongMath.parse("0.25");
  static long HORIZON_ALTITUDE = LongMath.parse("-0.83333");
  static long HORIZON_ALTITUDE_ALT = LongMath.parse("-0.833333");
  static long REFRACTION_LIMIT = LongMath.parse("0.45");
  static long NUTATION_COEFF = LongMath.parse("0.0003025");
  static long SUN_MEAN_ANOMALY_BASE = LongMath.parse("358.47583");
  static long SUN_ANOMALY_RATE = LongMath.parse("35999.04975");
  static long ECCENTRICITY_TERM = LongMath.parse("0.00015");
  static long ORBIT_ECCENTRICITY = LongMath.parse("0.01675104");
  static long ABERRATION_COEFF = LongMath.parse("0.0000033");
  static long HIGH_LATITUDE_LIMIT = LongMath.parse("0.83776");
  static long ECCENTRICITY_RATE = LongMath.parse("0.0000418");
  static long PRECESSION_COEFF = LongMath.parse("0.000000126");
  static long OBLIQUITY_BASE = LongMath.parse("23.452294");
  static long OBLIQUITY_TERM = LongMath.parse("0.0130125");
  static long OBLIQUITY_SECOND_TERM = LongMath.parse("0.00000164");
  static long OBLIQUITY_THIRD_TERM = LongMath.parse("0.000000503");
  static long SUNRISE_ANGLE = LongMath.parse("0.79");
  static long TWILIGHT_FACTOR = LongMath.parse("1.3369");

  public PrayerCalculator()
  {
  }

  public PrayerCalculator(long lat, long lon, long zone, int altitude, int method, long fajrAngle, long ishaAngle,long ishaMinutes, int year, int month, int day, int dst, PrayerTimesCanvas canvas, boolean suppress)
  {
    try {
       output = canvas;
       int flagA = 0;
       int flagB = 0;
       int flagC = 0;
       int zeroArg = 0;
       long unusedLong = 0L;
       int flagD = 0;
       long latitude = lat;
       long longitude = lon;
       long timezone = zone;
       int elevation = altitude;
       int methodCode = method;
       long fajr = fajrAngle;
       long isha = ishaAngle;
       long ishaMin = ishaMinutes;
       if (dst == 1) {
          timezone = LongMath.add(timezone, LongMath.fromInt(1));
       }
       switch(methodCode) {
          case 1:
             inputs[6] = AngleMath.combine(18L);
             inputs[7] = AngleMath.combine(17L);
             inputs[10] = 0L;
             break;
          case 2:
             inputs[6] = AngleMath.combine("19.5");
             inputs[7] = AngleMath.combine("17.5");
             inputs[10] = 0L;
             break;
          case 3:
             inputs[6] = AngleMath.combine(18L);
             inputs[7] = AngleMath.combine(18L);
             inputs[10] = 0L;
             break;
          case 4:
             inputs[6] = AngleMath.combine(19L);
             inputs[7] = 0L;
             inputs[10] = ZENITH_OFFSET;
             break;
          case 5:
             inputs[6] = AngleMath.combine(15L);
             inputs[7] = AngleMath.combine(15L);
             inputs[10] = 0L;
             break;
          case 6:
             inputs[6] = AngleMath.combine(LongMath.ceil(fajr));
             inputs[7] = AngleMath.combine(LongMath.ceil(isha));
             inputs[10] = 0L;
             break;
          case 7:
             long ishaTime = LongMath.divide(ishaMin, LongMath.fromInt(60));
             inputs[6] = AngleMath.combine(LongMath.ceil(fajr));
             inputs[7] = 0L;
             inputs[10] = ishaTime;
             break;
          default:
             return;
       }
       NormalizedDate start = normalizeDate(year, month, day);
       int startYear = start.year;
       int startMonth = start.month;
       int startDay = start.day;
       HijriDate hijri = hijriFromGregorian(startYear, startMonth, startDay, zeroArg);
       int hijriYear = hijri.year;
       int hijriMonth = hijri.month;
       int hijriDay = hijri.day;
       int hijriWeekday = hijri.weekday;
       if (hijriMonth < 0)
          hijriMonth = 1;
       if (hijriMonth == 0)
          hijriMonth = 12;
       if (hijriMonth > 12)
          hijriMonth = 12;
       canvas.hijriMonthName = new StringBuffer()
               .append(hijriDay < 10 ? "0" : "")
               .append(hijriDay).append("/")
               .append(hijriMonth < 10 ? "0" : "")
               .append(hijriMonth).append("/")
               .append(hijriYear).append(" A.H").toString();
       canvas.hijriDate = PrayerTimesCanvas.islamicMonths[hijriMonth - 1];
       for (int index = 0; index < 12; ++index) {
          results[index] = 0L;
       }
       inputs[0] = ECCENTRICITY_FACTOR;
       inputs[1] = AngleMath.combine(LongMath.ceil(longitude));
       inputs[2] = AngleMath.combine(LongMath.ceil(latitude));
       inputs[3] = LongMath.fromInt(0);
       inputs[4] = LongMath.fromInt(0);
       inputs[5] = timezone;
       inputs[8] = LongMath.fromInt(elevation);
       inputs[9] = AngleMath.combine(45L);
       inputs[11] = AngleMath.combine("4.2");
       computeSunTimes(startYear, startMonth, startDay, inputs, results);
       for (int index = 1; index <= 6; ++index) {
          storeTime(results[index], index - 1, suppress);
       }
    }
    catch (Exception ex)
    {
       ex.printStackTrace();
    }
  }

  private final void normalizeTime(long time) {
     int hours = (int)LongMath.floor(wholeDay(time));
     long fractionHours = LongMath.subtract(time, LongMath.fromInt(hours));
     int minutes = (int)LongMath.floor(wholeDay(LongMath.multiply(LongMath.fromInt(60), fractionHours)));
     if (minutes == 60) {
        ++hours;
        minutes = 0;
     }
     if (minutes < 0) {
        int absMinutes = -minutes;
     }
  }

  private final void storeTime(long time, int index, boolean suppress)
  {
    StringBuffer buffer = new StringBuffer();
    String suffix = "";
    int hours = (int)LongMath.floor(wholeDay(time));
    long fractionHours = LongMath.subtract(time, LongMath.fromInt(hours));
    int minutes = (int)LongMath.floor(wholeDay(LongMath.multiply(LongMath.fromInt(60), fractionHours)));
    long secondsPart = LongMath.subtract(LongMath.multiply(LongMath.fromInt(60), fractionHours), LongMath.fromInt(minutes));
    int secondsRound = (int)LongMath.floor(wholeDay(LongMath.multiply(LongMath.fromInt(60), secondsPart)));
    if (secondsRound > 30) {
       ++minutes;
    }
    if (minutes >= 60) {
       ++hours;
       minutes -= 60;
    }
    int displayHour = hours;
    if (!output.use24HourClock) {
       suffix = "am";
       if (displayHour == 0) {
          displayHour = 12;
       } else if (displayHour > 12) {
          suffix = "pm";
          displayHour -= 12;
       }
       else if (displayHour == 12) {
          suffix = "pm";
       }
    }
    buffer.append(displayHour);
    buffer.append(":");
    if (minutes < 0) {
       minutes = -minutes;
    }
    if (minutes < 10) {
       buffer.append("0");
    }
    buffer.append(minutes);
    if (!output.use24HourClock) {
       buffer.append(suffix);
    }
    if (!suppress) {
       output.prayerMinutes[index] = LongMath.add(LongMath.fromInt(hours), LongMath.divide(LongMath.fromInt(minutes), (LongMath.fromInt(60))));
       output.prayerTimes[index] = buffer.toString();
    }
  }

  private static final String formatTimeString(long time) {
     StringBuffer buffer = new StringBuffer();
     String suffix = "";
     int hours = (int)LongMath.floor(wholeDay(time));
     long fractionHours = LongMath.subtract(time, LongMath.fromInt(hours));
     int minutes = (int)LongMath.floor(wholeDay(LongMath.multiply(LongMath.fromInt(60), fractionHours)));
     long secondsPart = LongMath.subtract(LongMath.multiply(LongMath.fromInt(60), fractionHours), LongMath.fromInt(minutes));
     int secondsRound = (int)LongMath.floor(wholeDay(LongMath.multiply(LongMath.fromInt(60), secondsPart)));
     if (secondsRound > 30) {
        ++minutes;
     }
     if (minutes >= 60) {
        ++hours;
        minutes -= 60;
     }
     int displayHour = hours;
     if (!output.use24HourClock) {
        suffix = "am";
        if (displayHour == 0) {
           displayHour = 12;
        } else if (displayHour > 12) {
           suffix = "pm";
           displayHour -= 12;
        }
        else if (displayHour == 12) {
           suffix = "pm";
        }
     }
     buffer.append(displayHour);
     buffer.append(":");
     if (minutes < 0) {
        minutes = -minutes;
     }
     if (minutes < 10) {
        buffer.append("0");
     }
     buffer.append(minutes);
     if (!output.use24HourClock) {
        buffer.append(suffix);
     }
    return buffer.toString();
  }

  private static final MonthInfo monthInfo(int year, int month, int ignoredDay) {
    int zeroA = 0;
    int zeroB = 0;
    int zeroC = 0;

    if (month < 1)
      month = 12;
    if (month > 12)
      month = 1;
    if (year < 1420)
      year = 1420;
    if (year > 1450)
      year = 1450;
    long firstDay = toJulianDay(year, month, 1);
    GregorianDate greg = julianToGregorian(firstDay, zeroA, zeroB, zeroC);
    int gregYear = greg.year;
    int gregMonth = greg.month;
    int gregDay = greg.day;
    int weekday = (int) ((LongMath.floor(firstDay) + 1L) % 7L);
    return new MonthInfo(gregYear, gregMonth, gregDay, weekday, 1);
  }

  private static final long toJulianDay(int year, int month, int day)
  {
    int startDayNumber = hijriDayNumber(year, 1, 1);
    int startOffset = HIJRI_YEAR_CODES[(year - 1420)] / 4096;
    long dayStart = LongMath.fromInt(startDayNumber - 3 + startOffset);
    int monthBits = HIJRI_YEAR_CODES[(year - 1420)] - startOffset * 4096;
    for (int m = 1; m < month; ++m) {
      int bit = monthBits % 2;
      int monthLength;
      if (bit == 1) monthLength = 30;
      else
        monthLength = 29;
      dayStart = LongMath.add(dayStart, LongMath.fromInt(monthLength));
      monthBits = (monthBits - bit) / 2;
    }
    return LongMath.add(dayStart, LongMath.fromInt(day - 1));
  }

  private static final int hijriMonthLength(int year, int month)
  {
    int unused = 0;
    int length;
    if ((year < 1420) || (year > 1450)) {
       length = 0;
       int bits = 0;
    } else {
      length = HIJRI_YEAR_CODES[(year - 1420)] / 4096;
      int bits = HIJRI_YEAR_CODES[(year - 1420)] - length * 4096;
      for (int k = 1; k <= month; ++k) {
        int bit = bits % 2;
        if (bit != 0) length = 30;
        else
          length = 29;
        bits = (bits - bit) / 2;
      }
    }
    return length;
  }

  public static final HijriDate hijriFromGregorian(int year, int month, int day, int ignored)
  {
    int zeroA = 0;
    int zeroB = 0;
    int zeroC = 0;
    int pad8 = 0;
    int pad9 = 0;
    int pad10 = 0;
    int pad11 = 0;
    int zeroD = 0;
    int zeroE = 0;
    long padLong = 0L;
    long padLong1 = 0L;
    long padLong2 = 0L;

    long julianDay = julianDayFromCivil(year, month, LongMath.add(LongMath.fromInt(day), HALF_DAY));
    CivilDate civil = julianToCivil(julianDay, zeroA, zeroB, zeroC);
    int hijriYear = civil.year;
    int hijriMonth = civil.month;
    int hijriDay = civil.day;

    try
    {
      hijriDay += (int)LongMath.floor(LongMath.subtract(julianDay, toJulianDay(hijriYear, hijriMonth, hijriDay)));
      while (hijriDay > 30) {
        hijriDay -= hijriMonthLength(hijriYear, hijriMonth);
        if (++hijriMonth > 12) {
          ++hijriYear;
          hijriMonth = 1;
        }

      }

      if (hijriDay == 30)
      {
        int nextMonth = hijriMonth + 1;
        int nextYear = hijriYear;
        if (nextMonth > 12) {
          nextMonth = 1;
          ++nextYear;
        }
        MonthInfo next = monthInfo(nextYear, nextMonth, zeroD);
        int nextGregDay = next.gregDay;
        int nextWeekday = next.weekday;
        if (day == nextGregDay) {
          hijriYear = nextYear;
          hijriMonth = nextMonth;
          hijriDay = 1;
        }
      }
    }
    catch (Exception ex)
    {
    }
    int weekday = (int) (LongMath.floor(LongMath.add(julianDayFromCivil(year, month, LongMath.fromInt(day)), LongMath.fromInt(2))) % 7L);
    return new HijriDate(hijriYear, hijriMonth, hijriDay, weekday, zeroE);
  }

  public static final DateDetails dateDetails(int year, int month, int day, int ignored)
  {
    int zero5 = 0;
    int zero6 = 0;
    int zero7 = 0;
    int zero8 = 0;
    int zero9 = 0;
    int zero10 = 0;

    if (day > 30) {
      day = 1;
      ++month;
    }
    if (day < 1) {
      day = 1;
      --month;
    }
    if (month > 12) {
      month = 1;
      ++year;
    }
    if (month < 1) {
      month = 12;
      --year;
    }
    MonthInfo first = monthInfo(year, month, ignored);
    int offset = first.offset;
    int gregYear = first.gregYear;
    int gregMonth = first.gregMonth;
    int gregDay = first.gregDay;
    int startWeekday = first.weekday;
    NormalizedDate norm = normalizeDate(gregYear, gregMonth, gregDay + day - 1);
    int normYear = norm.year;
    int normMonth = norm.month;
    int normDay = norm.day;
    int dayOfWeek = (startWeekday + day - 1) % 7;
    if (day == 30)
    {
      int nextMonth = month + 1;
      int nextYear = year;
      if (nextMonth > 12) {
        nextMonth -= 12;
        ++nextYear;
      }
      MonthInfo next = monthInfo(nextYear, nextMonth, zero10);
      offset = next.offset;
      int nextGregYear = next.gregYear;
      int nextGregMonth = next.gregMonth;
      int nextGregDay = next.gregDay;
      int nextWeekday = next.weekday;
      if (normDay == nextGregDay) {
        year = nextYear;
        month = nextMonth;
        day = 1;
      }
    }
    return new DateDetails(year, month, day, normYear, normMonth, normDay, dayOfWeek, offset);
  }

  private static final GregorianDate julianToGregorian(long julianDay, int unusedA, int unusedB, int unusedC)
  {
    long wholeDays = wholeDay(LongMath.add(julianDay, HALF_DAY));
    long dayFraction = LongMath.subtract(LongMath.add(julianDay, HALF_DAY), wholeDays);

    int cycles = (int)LongMath.floor(LongMath.divide(LongMath.subtract(wholeDays, JULIAN_EPOCH_1900), DAYS_PER_CENTURY));
    long shifted = LongMath.add(LongMath.subtract(LongMath.add(LongMath.add(wholeDays, LongMath.fromInt(1)), LongMath.fromInt(cycles)), LongMath.divide(LongMath.fromInt(cycles), LongMath.fromInt(4))), LongMath.fromInt(1524));

    int yearIndex = (int)LongMath.floor(wholeDay(LongMath.divide(LongMath.subtract(shifted, CENTURY_DAYS_OFFSET), DAYS_PER_YEAR)));
    long yearDays = LongMath.floor(wholeDay(LongMath.multiply(DAYS_PER_YEAR, LongMath.fromInt(yearIndex))));
    long monthNumber = LongMath.floor(wholeDay(LongMath.divide(LongMath.subtract(shifted, LongMath.fromInt(yearDays)), MONTH_CONVERSION_FACTOR)));
    int dayOfMonth = (int)LongMath.floor(wholeDay(LongMath.add(LongMath.subtract(LongMath.subtract(shifted, LongMath.fromInt(yearDays)), wholeDay(LongMath.multiply(MONTH_CONVERSION_FACTOR, LongMath.fromInt(monthNumber)))), dayFraction)));

    int month = monthNumber < 14L ? (int)monthNumber - 1 : (int)monthNumber - 13;

    int year = month > 2 ? yearIndex - 4716 : yearIndex - 4715;

    long hours = LongMath.multiply(dayFraction, LongMath.fromInt(24));
    return new GregorianDate(year, month, dayOfMonth, hours);
  }

  private static final NormalizedDate normalizeDate(int year, int month, int day) {
    if (month < 1) {
      month = 12 + month;
      --year;
    }
    if (day < 1) {
      --month;
      day = DAYS_IN_MONTH[month] + day;
      if (month == 2) day += isLeapYear(year);
      if (month < 1) {
        month = 12 + month;
        --year;
      }
    }
    if (month > 12) {
      month -= 12;
      ++year;
    }
    int monthLength;
    if (month == 2) monthLength = DAYS_IN_MONTH[month] + isLeapYear(year);
    else {
      monthLength = DAYS_IN_MONTH[month];
    }
    if (day > monthLength) {
      day -= monthLength;
      ++month;
      if (month == 2) {
        int febLength = DAYS_IN_MONTH[month] + isLeapYear(year);
        if (day > febLength) {
          day -= febLength;
          ++month;
        }
      }
      if (month > 12) {
        month -= 12;
        ++year;
      }
    }
    return new NormalizedDate(year, month, day);
  }

  int weekday(long julianDay) {
    return (int)((julianDay + 1L) % 7L);
  }

  private static final int isLeapYear(int year) {
    int leap = 0;
    if (year % 4 == 0) leap = 1;
    if (year % 100 == 0) {
      leap = 0;
      if (year % 400 == 0) leap = 1;
    }
    return leap;
  }

  private static final long julianDayFromCivil(int year, int month, long day)
  {
    int adjYear;
    int adjMonth;
    if (month > 2) {
      adjYear = year;
      adjMonth = month;
    } else {
      adjYear = year - 1;
      adjMonth = month + 12;
    }
    int century = adjYear / 100;
    int correction = 2 - century + century / 4;
    return LongMath.subtract(LongMath.add(LongMath.add(wholeDay(LongMath.multiply(DAYS_PER_YEAR, LongMath.fromInt(adjYear + 4716))), wholeDay(LongMath.multiply(MONTH_CONVERSION_FACTOR, LongMath.fromInt(adjMonth + 1)))), LongMath.add(day, LongMath.fromInt(correction))), JD_OFFSET_1524);
  }

  private static final int hijriDayNumber(int year, int month, int day) {
    long monthDays = LongMath.multiply(LongMath.subtract(LongMath.fromInt(month), LongMath.fromInt(1)), SYNODIC_MONTH);
    return (int) (LongMath.floor(LongMath.subtract(LongMath.add(LongMath.add(LongMath.multiply(LongMath.subtract(LongMath.fromInt(year),
        LongMath.fromInt(1)), LUNAR_YEAR_DAYS), monthDays), LongMath.fromInt(day)), LongMath.fromInt(1))) + 1948439L);
  }

  private static final CivilDate julianToCivil(long julianDay, int unusedA, int unusedB, int unusedC) {
    long shifted = LongMath.subtract(julianDay, LongMath.fromInt(1948439));
    long cycleDays = wholeDay(remainderOf(shifted, LUNAR_YEAR_DAYS));
    int day = (int)LongMath.floor(LongMath.add(wholeDay(remainderOf(LongMath.add(cycleDays, HALF_DAY), SYNODIC_MONTH)), LongMath.fromInt(1)));
    int month = (int)LongMath.floor(LongMath.add(wholeDay(LongMath.divide(cycleDays, SYNODIC_MONTH)), LongMath.fromInt(1)));
    int year = (int)LongMath.floor(LongMath.add(LongMath.divide(LongMath.subtract(shifted, cycleDays), LUNAR_YEAR_DAYS), LongMath.fromInt(1)));
    if (day > 30) {
      day -= 30;
      ++month;
    }
    if (month > 12) {
      month -= 12;
      ++year;
    }
    return new CivilDate(year, month, day);
  }

  private static final long remainderOf(long first, long second)
  {
    int quotient = (int)LongMath.floor(wholeDay(LongMath.divide(first, second)));
    if (quotient < 0) {
      --quotient;
    }
    return LongMath.subtract(first, LongMath.multiply(second, LongMath.fromInt(quotient)));
  }

  private static final long atan2(long numerator, long denominator)
  {
    long angle;
    if (numerator == 0L) {
      angle = LongMath.multiply(HALF_DAY, LongMath.PI);
    } else {
      angle = LongMath.atan(LongMath.divide(denominator, numerator));
    }
    if ((numerator > 0L) && (denominator < 0L)) {
      angle = LongMath.add(LongMath.multiply(LongMath.fromInt(2), LongMath.PI), angle);
    }
    if (numerator < 0L) {
      angle = LongMath.add(LongMath.PI, angle);
    }
    return angle;
  }

  private static final SunCoordinates sunCoordinates(long eclipticLongitude, long eclipticLatitude, long unusedA, long unusedB)
  {
    long obliquityRad = LongMath.multiply(OBLIQUITY_DEG, DEG_TO_RAD);

    long declination = LongMath.asin(LongMath.add(LongMath.multiply(LongMath.sin(eclipticLatitude), LongMath.cos(obliquityRad)), LongMath.multiply(LongMath.multiply(LongMath.cos(eclipticLatitude), LongMath.sin(obliquityRad)), LongMath.sin(eclipticLongitude))));

    long xComponent = LongMath.subtract(LongMath.multiply(LongMath.sin(eclipticLongitude), LongMath.cos(obliquityRad)), LongMath.multiply(LongMath.tan(eclipticLatitude), LongMath.sin(obliquityRad)));

    long rightAscension = atan2(LongMath.cos(eclipticLongitude), xComponent);
    return new SunCoordinates(rightAscension, declination);
  }

  private static final long solveKeplerEquation(long meanAnomaly, long eccentricity) {
    long correction = LongMath.fromInt(1);
    long estimate = meanAnomaly;
    long tolerance = EPSILON;

    while (LongMath.abs(correction) > tolerance) {
      correction = LongMath.subtract(LongMath.subtract(estimate, LongMath.multiply(eccentricity, LongMath.sin(estimate))), meanAnomaly);
      estimate = LongMath.subtract(estimate, LongMath.divide(correction, LongMath.subtract(LongMath.fromInt(1), LongMath.multiply(eccentricity, LongMath.cos(estimate)))));
    }

    return estimate;
  }

  private static final SolarEvents computeSolarEvents(int year, int month, int day, long longitudeTerm, long latitudeTerm, long zoneTerm)
  {
    long zero3 = 0L; long zero4 = 0L; long zero5 = 0L; long zero6 = 0L; long zero7 = 0L;
    int polarFlag = 0;

    long julianDay = julianDayFromCivil(year, month, LongMath.fromInt(day));

    long centuries = LongMath.divide(LongMath.subtract(LongMath.add(julianDay, LongMath.divide(zoneTerm, LongMath.fromInt(24))), LongMath.fromInt(2451545)), LongMath.fromInt(36525));

    long meanLongitude = LongMath.add(LongMath.add(MEAN_LONGITUDE_BASE, LongMath.multiply(MEAN_ANOMALY_RATE, centuries)), LongMath.multiply(LongMath.multiply(NUTATION_COEFF, centuries), centuries));

    long fullCircle = LongMath.fromInt(360);
    while (meanLongitude > fullCircle) meanLongitude = LongMath.subtract(meanLongitude, fullCircle);
    while (meanLongitude < 0L) meanLongitude = LongMath.add(meanLongitude, fullCircle);
    long meanLongRad = LongMath.multiply(meanLongitude, LongMath.divide(LongMath.PI, LongMath.fromInt(180)));

    long meanAnomaly = LongMath.subtract(LongMath.subtract(LongMath.add(SUN_MEAN_ANOMALY_BASE, LongMath.multiply(SUN_ANOMALY_RATE, centuries)), LongMath.multiply(LongMath.multiply(ECCENTRICITY_TERM, centuries), centuries)), LongMath.multiply(LongMath.multiply(LongMath.multiply(ABERRATION_COEFF, centuries), centuries), centuries));

    while (meanAnomaly > fullCircle) meanAnomaly = LongMath.subtract(meanAnomaly, fullCircle);
    while (meanAnomaly < 0L) meanAnomaly = LongMath.add(meanAnomaly, fullCircle);
    long anomalyRad = LongMath.multiply(meanAnomaly, LongMath.divide(LongMath.PI, LongMath.fromInt(180)));

    long eccentricity = LongMath.subtract(LongMath.subtract(ORBIT_ECCENTRICITY, LongMath.multiply(ECCENTRICITY_RATE, centuries)), LongMath.multiply(LongMath.multiply(PRECESSION_COEFF, centuries), centuries));

    long obliquityRad = LongMath.multiply(LongMath.add(LongMath.subtract(LongMath.subtract(OBLIQUITY_BASE, LongMath.multiply(OBLIQUITY_TERM, centuries)), LongMath.multiply(LongMath.multiply(OBLIQUITY_SECOND_TERM, centuries), centuries)), LongMath.multiply(LongMath.multiply(LongMath.multiply(OBLIQUITY_THIRD_TERM, centuries), centuries), centuries)), LongMath.divide(LongMath.PI, LongMath.fromInt(180)));

    long tanHalf = LongMath.tan(LongMath.multiply(HALF_DAY, obliquityRad));

    long tanSquared = LongMath.multiply(tanHalf, tanHalf);

    long eqTerm1 = LongMath.multiply(tanSquared, LongMath.sin(LongMath.multiply(LongMath.fromInt(2), meanLongRad)));

    long eqTerm2 = LongMath.multiply(LongMath.multiply(LongMath.fromInt(2), eccentricity), LongMath.sin(anomalyRad));

    long eqTerm3 = LongMath.multiply(LongMath.multiply(LongMath.multiply(LongMath.multiply(LongMath.fromInt(4), eccentricity), tanSquared), LongMath.sin(anomalyRad)), LongMath.cos(LongMath.multiply(LongMath.fromInt(2), meanLongRad)));

    long eqTerm4 = LongMath.multiply(LongMath.multiply(LongMath.multiply(HALF_DAY, tanSquared), tanSquared), LongMath.sin(LongMath.multiply(LongMath.fromInt(4), meanLongRad)));

    long eqTerm5 = LongMath.multiply(LongMath.multiply(LongMath.multiply(LongMath.multiply(LongMath.fromInt(5), QUARTER_DAY), eccentricity), eccentricity), LongMath.sin(LongMath.multiply(LongMath.fromInt(2), anomalyRad)));

    // Equation of time in hours
    long equation = LongMath.divide(LongMath.multiply(LongMath.subtract(LongMath.subtract(LongMath.add(LongMath.subtract(eqTerm1, eqTerm2), eqTerm3), eqTerm4), eqTerm5), LongMath.fromInt(180)), LongMath.multiply(LongMath.fromInt(15), LongMath.PI));

    long solvedAnomaly = solveKeplerEquation(anomalyRad, eccentricity);

    long ellipticFactor = LongMath.multiply(LongMath.sqrt(LongMath.divide(LongMath.add(LongMath.fromInt(1), eccentricity), LongMath.subtract(LongMath.fromInt(1), eccentricity))), LongMath.tan(LongMath.multiply(HALF_DAY, solvedAnomaly)));

    SunCoordinates sun = sunCoordinates(LongMath.subtract(LongMath.add(meanLongRad, LongMath.multiply(LongMath.fromInt(2), LongMath.atan(ellipticFactor))), anomalyRad), 0L, zero6, zero7);

    long rightAscension = sun.rightAscension;
    long solarDeclination = sun.declination;

    long noon = LongMath.add(LongMath.subtract(LongMath.subtract(LongMath.fromInt(12), equation), zoneTerm), LongMath.divide(LongMath.multiply(longitudeTerm, LongMath.fromInt(12)), LongMath.PI));
    long meridian = noon;

    long cosHourAngle = LongMath.divide(LongMath.subtract(LongMath.sin(LongMath.multiply(HORIZON_ALTITUDE_ALT, meanAnomalyOffset)), LongMath.multiply(LongMath.sin(solarDeclination), LongMath.sin(latitudeTerm))), LongMath.multiply(LongMath.cos(solarDeclination), LongMath.cos(latitudeTerm)));
    // The sun does not set on this day: clamp and flag it
    if (cosHourAngle > LongMath.fromInt(1)) {
      polarFlag = 16;
      cosHourAngle = LongMath.fromInt(1);
    }
    long hourAngle = LongMath.divide(LongMath.multiply(LongMath.acos(cosHourAngle), LongMath.fromInt(12)), LongMath.PI);
    long sunrise = LongMath.subtract(noon, hourAngle);
    long sunset = LongMath.add(noon, hourAngle);

    return new SolarEvents(sunrise, meridian, sunset, rightAscension, solarDeclination, polarFlag, julianDay);
  }

  private final TimeRange computeTimeRange(int year, int month, int day, long[] inputs, long unusedA, long unusedB)
  {
    int pad4 = 0;
    long pad2 = 0L; long pad3 = 0L; long pad4L = 0L; long pad5 = 0L; long pad6 = 0L;
    long pad7 = 0L; long pad8 = 0L; long pad9 = 0L; long pad10 = 0L; long pad11 = 0L;
    long pad12 = 0L; long pad13 = 0L; long pad14 = 0L; long pad15 = 0L;

    long tiltAngle;
    if (inputs[2] < 0L)
      tiltAngle = -LongMath.abs(inputs[9]);
    else {
      tiltAngle = LongMath.abs(inputs[9]);
    }
    SolarEvents solar = computeSolarEvents(year, month, day, -inputs[1], tiltAngle, -inputs[5]);

    long sunrise = solar.sunrise;
    long meridian = solar.meridian;
    long sunset = solar.sunset;
    long rightAscension = solar.rightAscension;
    long declination = solar.declination;
    int polarFlag = solar.polarFlag;

    long declinationSum = LongMath.multiply(LongMath.sin(declination), LongMath.sin(tiltAngle));
    long declinationDiff = LongMath.multiply(LongMath.cos(declination), LongMath.cos(tiltAngle));
    long dayOffset = LongMath.subtract(LongMath.fromInt(24), LongMath.subtract(sunset, sunrise));

    long fajrTime = LongMath.subtract(LongMath.subtract(meridian, LongMath.multiply(LongMath.acos(LongMath.divide(LongMath.subtract(LongMath.sin(-inputs[6]), declinationSum), declinationDiff)), MEAN_PHASE_OFFSET)), inputs[0]);

    long ishaTime;
    if (inputs[7] != 0L) {
       ishaTime = LongMath.add(LongMath.add(meridian, LongMath.multiply(LongMath.acos(LongMath.divide(LongMath.subtract(LongMath.sin(-inputs[7]), declinationSum), declinationDiff)), MEAN_PHASE_OFFSET)), inputs[0]);
    } else
    {
      ishaTime = LongMath.add(sunset, inputs[10]);
    }

    // Both parts as fractions of the night length
    long startTime = LongMath.divide(LongMath.subtract(ishaTime, sunset), dayOffset);
    long endTime = LongMath.divide(LongMath.subtract(sunrise, fajrTime), dayOffset);

    return new TimeRange(startTime, endTime);
  }

  private final int computeSunTimes(int year, int month, int day, long[] inputs, long[] results)
  {
    int result = 1;
    int unusedInt = 0;

    int recalculated = 0;

    long pad0 = 0L; long pad1 = 0L; long pad2 = 0L; long pad3 = 0L; long pad4 = 0L;
    long pad5 = 0L; long pad6 = 0L; long pad7 = 0L; long pad8 = 0L; long pad9 = 0L;
    long pad10 = 0L; long pad11 = 0L; long pad12 = 0L; long tiltAngle = 0L; long pad14 = 0L;
    long pad15 = 0L; long seedA = 0L; long seedB = 0L; long pad18 = 0L; long pad19 = 0L;
    long timeRangeA = 0L; long timeRangeB = 0L;

    SolarEvents solar = computeSolarEvents(year, month, day, -inputs[1], inputs[2], -inputs[5]);

    long sunrise = solar.sunrise;
    long meridianTime = solar.meridian;
    long sunset = solar.sunset;
    long rightAscension = solar.rightAscension;
    long declination = solar.declination;
    int polarFlag = solar.polarFlag;

    long declinationSum = LongMath.multiply(LongMath.sin(declination), LongMath.sin(inputs[2]));
    long declinationDiff = LongMath.multiply(LongMath.cos(declination), LongMath.cos(inputs[2]));

    long offsetA = 0L;
    long offsetB = 0L;

    // Horizon dip for the heights in inputs[3] and inputs[4]
    if ((polarFlag == 0) && (LongMath.abs(inputs[2]) < SUNRISE_ANGLE) && ((inputs[4] != 0L) || (inputs[3] != 0L)))
    {
      long unusedA = 0L;
      long unusedB = 0L;

      long solvedAnomaly = LongMath.acos(LongMath.divide(LongMath.subtract(LongMath.sin(LongMath.multiply(HORIZON_ALTITUDE, meanAnomalyOffset)), declinationSum), declinationDiff));

      long radiusThousands = LongMath.multiply(EARTH_RADIUS_KM, LongMath.fromInt(1000));
      offsetA = LongMath.multiply(LongMath.subtract(solvedAnomaly, LongMath.acos(LongMath.divide(LongMath.subtract(LongMath.sin(LongMath.add(LongMath.multiply(HORIZON_ALTITUDE, meanAnomalyOffset), LongMath.subtract(LongMath.multiply(HALF_DAY, LongMath.PI), LongMath.asin(LongMath.divide(radiusThousands, LongMath.add(radiusThousands, inputs[3])))))), declinationSum), declinationDiff))), MEAN_PHASE_OFFSET);

      offsetB = LongMath.multiply(LongMath.subtract(solvedAnomaly, LongMath.acos(LongMath.divide(LongMath.subtract(LongMath.sin(LongMath.add(LongMath.multiply(HORIZON_ALTITUDE, meanAnomalyOffset), LongMath.subtract(LongMath.multiply(HALF_DAY, LongMath.PI), LongMath.asin(LongMath.divide(radiusThousands, LongMath.add(radiusThousands, inputs[4])))))), declinationSum), declinationDiff))), MEAN_PHASE_OFFSET);
    }

    long dayLength = LongMath.subtract(sunset, sunrise);
    if ((polarFlag != 0) || (LongMath.abs(dayLength) <= LongMath.fromInt(1)) || (LongMath.abs(dayLength) >= LongMath.fromInt(23)))
    {
      recalculated = 1;

      if (inputs[2] < 0L)
        tiltAngle = -LongMath.abs(inputs[9]);
      else {
        tiltAngle = LongMath.abs(inputs[9]);
      }
      SolarEvents solar2 = computeSolarEvents(year, month, day, -inputs[1], tiltAngle, -inputs[5]);

      sunrise = solar2.sunrise;
      long meridian1 = solar2.meridian;
      sunset = solar2.sunset;
      rightAscension = solar2.rightAscension;
      declination = solar2.declination;
      polarFlag = solar2.polarFlag;
      meridianTime = meridian1;

      declinationSum = LongMath.multiply(LongMath.sin(declination), LongMath.sin(tiltAngle));
      declinationDiff = LongMath.multiply(LongMath.cos(declination), LongMath.cos(tiltAngle));
    }

    if (meridianTime < 0L)
      meridianTime = LongMath.add(meridianTime, LongMath.fromInt(24));
    results[2] = LongMath.subtract(sunrise, offsetB);

    results[3] = LongMath.add(meridianTime, inputs[0]);
    results[5] = LongMath.add(LongMath.add(sunset, offsetA), inputs[0]);

    long noonShift;
    if (recalculated != 0)
      noonShift = LongMath.add(inputs[8], LongMath.tan(LongMath.abs(LongMath.subtract(declination, tiltAngle))));
    else {
      noonShift = LongMath.add(inputs[8], LongMath.tan(LongMath.abs(LongMath.subtract(declination, inputs[2]))));
    }
    long altitudeDiff = LongMath.divide(LongMath.subtract(LongMath.sin(LongMath.atan(LongMath.divide(LongMath.fromInt(1), noonShift))), declinationSum), declinationDiff);

    long twilightSpan;
    if (LongMath.abs(altitudeDiff) > LongMath.fromInt(1)) {
  	    twilightSpan = LongMath.parse("3.5");
  	    result = 0;
    }
  	else {
  		twilightSpan = LongMath.multiply(LongMath.acos(altitudeDiff), MEAN_PHASE_OFFSET);
  	}

    results[4] = LongMath.add(LongMath.add(meridianTime, twilightSpan), inputs[0]);

    long fajrOffset = LongMath.divide(LongMath.subtract(LongMath.sin(-inputs[6]), declinationSum), declinationDiff);

    if (LongMath.abs(inputs[2]) < HIGH_LATITUDE_LIMIT) {
      results[1] = LongMath.add(LongMath.subtract(meridianTime, LongMath.add(LongMath.multiply(LongMath.acos(fajrOffset), MEAN_PHASE_OFFSET), offsetB)), inputs[0]);
      results[7] = results[1];
    } else {
      TimeRange rangeFirst;
      if (inputs[2] < 0L)
        rangeFirst = computeTimeRange(year, 12, 21, inputs, timeRangeA, timeRangeB);
      else {
        rangeFirst = computeTimeRange(year, 6, 21, inputs, timeRangeA, timeRangeB);
      }
      timeRangeA = rangeFirst.start;
      long rangeFirstEnd = rangeFirst.end;
      if (LongMath.abs(fajrOffset) > LongMath.add(REFRACTION_LIMIT, LongMath.multiply(TWILIGHT_FACTOR, inputs[6])))
        results[1] = LongMath.subtract(sunrise, LongMath.multiply(LongMath.subtract(LongMath.fromInt(24), LongMath.subtract(sunset, sunrise)), rangeFirstEnd));
      else {
        results[1] = LongMath.add(LongMath.subtract(meridianTime, LongMath.add(LongMath.multiply(LongMath.acos(fajrOffset), MEAN_PHASE_OFFSET), offsetB)), inputs[0]);
      }

      results[7] = results[1];

      if (LongMath.abs(fajrOffset) > LongMath.fromInt(1)) {
        TimeRange rangeSecond = computeTimeRange(year, month, day, inputs, seedA, seedB);
        timeRangeA = rangeSecond.start;
        long rangeSecondEnd = rangeSecond.end;
        results[7] = LongMath.subtract(sunrise, LongMath.multiply(LongMath.subtract(LongMath.fromInt(24), LongMath.subtract(sunset, sunrise)), rangeSecondEnd));
      } else {
        results[7] = LongMath.add(LongMath.subtract(meridianTime, LongMath.add(LongMath.multiply(LongMath.acos(fajrOffset), MEAN_PHASE_OFFSET), offsetB)), inputs[0]);
      }
    }

    if (inputs[7] != 0L) {
      long ishaOffset = LongMath.divide(LongMath.subtract(LongMath.sin(-inputs[7]), declinationSum), declinationDiff);

      if (LongMath.abs(inputs[2]) < HIGH_LATITUDE_LIMIT) {
        results[6] = LongMath.add(meridianTime, LongMath.add(LongMath.add(LongMath.multiply(LongMath.acos(ishaOffset), MEAN_PHASE_OFFSET), offsetA), inputs[0]));
        results[8] = results[6];
      }
      else {
        if (LongMath.abs(ishaOffset) > LongMath.add(REFRACTION_LIMIT, LongMath.multiply(TWILIGHT_FACTOR, inputs[6])))
          results[6] = LongMath.add(sunset, LongMath.multiply(LongMath.subtract(LongMath.fromInt(24), LongMath.subtract(sunset, sunrise)), timeRangeA));
        else {
          results[6] = LongMath.add(meridianTime, LongMath.add(LongMath.add(LongMath.multiply(LongMath.acos(ishaOffset), MEAN_PHASE_OFFSET), offsetA), inputs[0]));
        }

        if (LongMath.abs(ishaOffset) > LongMath.fromInt(1)) {
          TimeRange ishaRange = computeTimeRange(year, month, day, inputs, seedA, seedB);
          long rangeStart = ishaRange.start;
          long rangeEnd = ishaRange.end;
          results[8] = LongMath.add(sunset, LongMath.multiply(LongMath.subtract(LongMath.fromInt(24), LongMath.subtract(sunset, sunrise)), rangeStart));
        } else {
          results[8] = LongMath.add(meridianTime, LongMath.add(LongMath.add(LongMath.multiply(LongMath.acos(ishaOffset), MEAN_PHASE_OFFSET), offsetA), inputs[0]));
        }
      }
    }
    else {
      results[6] = LongMath.add(results[5], inputs[10]);
      results[8] = results[6];
    }

    long asrOffset = LongMath.divide(LongMath.subtract(LongMath.sin(inputs[11]), declinationSum), declinationDiff);

    if (((LongMath.abs(inputs[2]) >= LongMath.parse("1.134")) && (polarFlag != 0)) || (LongMath.abs(asrOffset) > LongMath.fromInt(1)))
      results[9] = LongMath.add(results[2], QUARTER_DAY);
    else {
      results[9] = LongMath.add(LongMath.subtract(meridianTime, LongMath.add(LongMath.multiply(LongMath.acos(asrOffset), MEAN_PHASE_OFFSET), offsetB)), inputs[0]);
    }

    return result;
  }

  public static final int qiblaBearing() {
    long longDiff = LongMath.subtract(MAKKAH_LONGITUDE, output.longitudeValue);
    long toMakkah = normalizeDegrees(longDiff);
    int bearing = (int)LongMath.floor(wrapTo360(angleOfVector(LongMath.multiply(LongMath.sin(toMakkah), LongMath.cos(normalizeDegrees(MAKKAH_LATITUDE))), LongMath.subtract(LongMath.multiply(LongMath.cos(normalizeDegrees(output.latitudeValue)), LongMath.sin(normalizeDegrees(MAKKAH_LATITUDE))), LongMath.multiply(LongMath.multiply(LongMath.sin(normalizeDegrees(output.latitudeValue)), LongMath.cos(normalizeDegrees(MAKKAH_LATITUDE))), LongMath.cos(toMakkah))))));

    if (bearing < 0) {
      return 360 + bearing;
    }
    return bearing;
  }

  // Distance to Makkah: arc degrees times 60, times 1.1515 when the flag is set.
  public static final long qiblaOffset(boolean suppress) {
    long longDiff = LongMath.subtract(MAKKAH_LONGITUDE, output.longitudeValue);
    long wrapped = wrapTo360(LongMath.acos(LongMath.add(LongMath.multiply(LongMath.sin(normalizeDegrees(MAKKAH_LATITUDE)), LongMath.sin(normalizeDegrees(output.latitudeValue))), LongMath.multiply(LongMath.multiply(LongMath.cos(normalizeDegrees(MAKKAH_LATITUDE)), LongMath.cos(normalizeDegrees(output.latitudeValue))), LongMath.cos(normalizeDegrees(longDiff))))));
    if (!suppress)
    	return LongMath.multiply(wrapped, LongMath.fromInt(60));
    else {
    	return LongMath.multiply(LongMath.multiply(wrapped, LongMath.fromInt(60)), LongMath.parse("1.1515"));
    }
  }

  // Degrees to radians
  private static final long normalizeDegrees(long l)
  {
    return LongMath.divide(LongMath.multiply(l, LongMath.PI), LongMath.fromInt(180));
  }

  // Radians to degrees
  private static final long wrapTo360(long l)
  {
    return LongMath.divide(LongMath.multiply(l, LongMath.fromInt(180)), LongMath.PI);
  }

  public static final long angleOfVector(long first, long second)
  {
    if ((first == 0L) && (second == 0L))
      return 0L;
    if (second > 0L) {
      return LongMath.atan(LongMath.divide(first, second));
    }
    if (second < 0L) {
      if (first < 0L) {
        return LongMath.multiply(LongMath.subtract(LongMath.PI, LongMath.atan(LongMath.divide(first, second))), LongMath.fromInt(-1));
      }
      return LongMath.subtract(LongMath.PI, LongMath.atan(LongMath.multiply(LongMath.divide(first, second), LongMath.fromInt(-1))));
    }if (first < 0L) {
      return LongMath.multiply(LongMath.divide(LongMath.PI, LongMath.fromInt(2)), LongMath.fromInt(-1));
    }
    return LongMath.divide(LongMath.PI, LongMath.fromInt(2));
  }

  // Largest whole number below the value.
  public static final long wholeDay(long l)
  {
    long floorValue = LongMath.fromInt(LongMath.floor(LongMath.round(l, 0)));
    long whole = floorValue <l ? floorValue :LongMath.subtract(floorValue, LongMath.fromInt(1));
    return LongMath.subtract(l, LongMath.subtract(l, whole));
  }

  static final class SunCoordinates
  {
    public long rightAscension;
    public long declination;

    public SunCoordinates(long rightAscension, long declination)
    {
      this.rightAscension = rightAscension;
      this.declination = declination;
    }
  }

  static final class TimeRange
  {
    public long start;
    public long end;

    public TimeRange(long start, long end)
    {
      this.start = start;
      this.end = end;
    }
  }

  static final class SolarEvents
  {
    public long sunrise;
    public long meridian;
    public long sunset;
    public long rightAscension;
    public long declination;
    public long julianDay;
    public int polarFlag;

    public SolarEvents(long sunrise, long meridian, long sunset, long rightAscension, long declination, int polarFlag, long julianDay)
    {
      this.sunrise = sunrise;
      this.meridian = meridian;
      this.sunset = sunset;
      this.rightAscension = rightAscension;
      this.declination = declination;
      this.polarFlag = polarFlag;
      this.julianDay = julianDay;
    }
  }

  static final class DateParts
  {
    public int year;
    public int month;
    public int day;

    public DateParts(int year, int month, int day)
    {
      this.year = year;
      this.month = month;
      this.day = day;
    }
  }

  static final class CivilDate
  {
    public int year;
    public int month;
    public int day;

    public CivilDate(int year, int month, int day)
    {
      this.year = year;
      this.month = month;
      this.day = day;
    }
  }

  static final class NormalizedDate
  {
    public int year;
    public int month;
    public int day;

    public NormalizedDate(int year, int month, int day)
    {
      this.year = year;
      this.month = month;
      this.day = day;
    }
  }

  static final class GregorianDate
  {
    public int year;
    public int month;
    public int day;
    public long dayFraction;

    public GregorianDate(int year, int month, int day, long dayFraction)
    {
      this.year = year;
      this.month = month;
      this.day = day;
      this.dayFraction = dayFraction;
    }
  }

  public static final class DateDetails
  {
    public int hijriYear;
    public int hijriMonth;
    public int hijriDay;
    public int gregYear;
    public int gregMonth;
    public int gregDay;
    public int dayOfWeek;
    public int offset;

    public DateDetails(int hijriYear, int hijriMonth, int hijriDay, int gregYear, int gregMonth, int gregDay, int dayOfWeek, int offset)
    {
      this.hijriYear = hijriYear;
      this.hijriMonth = hijriMonth;
      this.hijriDay = hijriDay;
      this.gregYear = gregYear;
      this.gregMonth = gregMonth;
      this.gregDay = gregDay;
      this.dayOfWeek = dayOfWeek;
      this.offset = offset;
    }
  }

  public static final class HijriDate
  {
    public int year;
    public int month;
    public int day;
    public int weekday;
    public int adjust;

    public HijriDate(int year, int month, int day, int weekday, int adjust)
    {
      this.year = year;
      this.month = month;
      this.day = day;
      this.weekday = weekday;
      this.adjust = adjust;
    }
  }

  public static final class MonthInfo
  {
    public int gregYear;
    public int gregMonth;
    public int gregDay;
    public int weekday;
    public int offset;

    public MonthInfo(int gregYear, int gregMonth, int gregDay, int weekday, int offset)
    {
      this.gregYear = gregYear;
      this.gregMonth = gregMonth;
      this.gregDay = gregDay;
      this.weekday = weekday;
      this.offset = offset;
    }
  }
}
