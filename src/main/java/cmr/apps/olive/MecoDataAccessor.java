package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.containers.readers.NetCDFReader;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;

import java.util.Vector;

/**
 *  Access to NetCDF files in the node timeseries format, adding combined
 *  vector variables for the velocity and wind components.
 */
public class MecoDataAccessor extends CMRDataAccessor
{

 /**
  * Same test as for MOM files, but the Conventions value must equal "CMR/Timeseries", ignoring
  * case.
  */
 public static boolean isValidType(String filename)
 {
  boolean ok = false;

  NetCDFReader ncf = new NetCDFReader();
  try
  {
   //Check the global attributes for "historical" convention.
   //-----------------------------------------------------------------
   ncf.open(filename);

   AttributeInfo[] atts = ncf.getAttributeInfo();

   for (int j = 0; (atts != null) && (j < atts.length); j ++)
   {
    if (atts[j].name.equals("Conventions"))
    {
     if (atts[j].data instanceof String)
     {
      if (((String)atts[j].data).equalsIgnoreCase("CMR/Timeseries"))
      {
       ok = true;
       break;
      }
     }
    }
   }

   //NetCDFReader.close() declares a throwable object.
   //-----------------------------------------------------------------
   ncf.close();
  }catch (Exception e)
   {
    try { ncf.close(); } catch (Exception ce) { }
   }

  return ok;
 }

 //CMRDataAccessor method overrides.
 //----------------------------------------------------------------------------

 /**
  *  Introduces average and complex vector variable access.
  */
 public String[] getVariableNames() throws DataException
 {
  Vector vars = new Vector();

  String[] over_vars = super.getVariableNames();

  //Though all variables will remain accessible by their classic names a
  //consolidated variable name will be returned.
  //---------------------------------------------------------------------
  //If we have velocity components (u & v) then we use a single vector
  //variable...

  for (int j = 0; j < over_vars.length; j ++)
   vars.addElement(over_vars[j]);

  // Each combined name is added only when both of its components exist, and in this fixed order
  // after the file's names. The components stay listed too.
  if (vars.contains("u") && vars.contains("v"))
   vars.addElement("current");

  if (vars.contains("uav") && vars.contains("vav"))
   vars.addElement("avg_current");

  if (vars.contains("bottom_u") && vars.contains("bottom_v"))
   vars.addElement("bottom_current");

  if (vars.contains("wind_u") && vars.contains("wind_v"))
   vars.addElement("wind");

  String[] varNames = new String[vars.size()];
  vars.copyInto(varNames);

  return varNames;
 }

 /**
  *  Interrogates the component dimensions of a complex variable. If no
  *  vector is present it simply passes any scalar request on to the
  *  CMRDataAccessor.
  */
 public VariableInfo getVariableInfo(String name, boolean with_attributes) throws DataException
 {
  // A vector name reports the dimensions of its first component. It is cloned so that only the
  // returned copy is renamed.
  VariableInfo clone = super.getVariableInfo(getComponentNames(name)[0], with_attributes).clone();
  clone.name = name;

  if (name.equals("current"))
   clone.descName = "Currents";
  else if (name.equals("avg_current"))
   clone.descName = "Depth averaged currents";
  else if (name.equals("bottom_current"))
   clone.descName = "Near bottom currents";
  else if (name.equals("wind"))
   clone.descName = "Wind stress";

  return clone;
 }

 public boolean isTimeVarying(String var) throws DataException
 {
  //Determines whether the member fields are time varying. This
  //is equivalent to the member fields being time varying.

  return super.isTimeVarying(getComponentNames(var)[0]);
 }

 /**
  *  This method handles getComponentNames() for complex, vector variables
  *  and all scalar variables. The scalar variables returned in the
  *  String[] are precisely the requested name.
  */
 public String[] getComponentNames(String var) throws DataException
 {
  // Exact, case-sensitive names map to their component pairs in u, v order. Any other name is
  // returned unchanged as a scalar.
  if (var.equals("current"))
   return new String[]{"u", "v"};
  else if (var.equals("avg_current"))
   return new String[]{"uav", "vav"};
  else if (var.equals("bottom_current"))
   return new String[]{"bottom_u", "bottom_v"};
  else if (var.equals("wind"))
   return new String[]{"wind_u", "wind_v"};

  return new String[]{var};
 }

 public String toString()
 {
  return new String("MecoDataAccessor");
 }
}
