package cmr.apps.olive;

import cmr.lib.data.RangeSet;
import cmr.lib.plot.primitives.AxisExtent;
import cmr.lib.plot.primitives.TimeAxis;
import cmr.lib.text.DateTime;
import cmr.lib.text.ISODateFormat;
import cmr.lib.util.GUIUtilities;

/**
 * defines a time-series axis whose extent can be set by specifying
 * records.
 */
public class TSAxis extends TimeAxis 
{
    
 // private members
 private SpaceTimeDataAccessor stda = null;
 private double[] times = null;
    
 /**
  * default constructor
  */
 public TSAxis(SpaceTimeDataAccessor stda)
 {
  super();
  this.stda = stda;
 }
 
 /**
  * default constructor
  */
 public TSAxis(SpaceTimeDataAccessor stda, boolean isLeft)
 {
  super(isLeft);
  this.stda = stda;
 }

 /**
  * creates a new time axis which spans the given extent
  */
 public TSAxis(SpaceTimeDataAccessor stda, AxisExtent extent)
 {
  super(extent);
  this.stda = stda;
 }
    
    
 /**
  * creates a new time axis which spans the given extent
  */
 public TSAxis(SpaceTimeDataAccessor stda, double a1, double a2)
 {
  super(a1,a2);
  this.stda = stda;
 }
    
 /**
  * creates a new time axis which spans the given extent
  */
 public TSAxis(SpaceTimeDataAccessor stda, AxisExtent extent, boolean isLeft)
 {
  super(extent,isLeft);
  this.stda = stda;
 }
    
    
 /**
  * creates a new time axis which spans the given extent
  */
 public TSAxis(SpaceTimeDataAccessor stda, double a1, double a2, boolean isLeft)
 {
  super(a1,a2,isLeft);
  this.stda = stda;
 }

 /**
  * returns the time values in the code time format.
  */
 public synchronized double[] getTimes()
 {
  try
  {
   // The cache is reused only while its length matches the record count, so a change in the number
   // of records forces a reread and conversion.
   if ( times != null && times.length == stda.numberRecords() ) return times;

   // get the time values in their native format
   double[] nativeTimes = stda.getTimes(new RangeSet(0,stda.numberRecords()-1));
   // convert the times to seconds since 1970
   ISODateFormat dfmt = new ISODateFormat();
   // Units that ISODateFormat cannot validate make the native times come back uncached, so every
   // such call reads them again.
   String timeUnits = stda.getTimeUnits();
   // if the format is invalid, just return the times that were given
   if ( ! dfmt.validate(timeUnits) ) return nativeTimes;
   // set the time zone so that time (x-axis) annotation will be in the required zone
   setTimeZoneOffset(dfmt.getTimeZoneOffset(timeUnits));
   // cache the converted times
   this.times = DateTime.convertTimes(nativeTimes, 
                                      timeUnits,
                                      "seconds since 1970-01-01 00:00:00",
                                      dfmt);
  }
  catch (Exception e)
  {
   GUIUtilities.displayException(e);
  }
  // This returns the field: the converted times after success, or on failure whatever was cached
  // before, possibly null.
  return times;
 }
}
