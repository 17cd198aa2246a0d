package cmr.apps.olive;

import cmr.lib.containers.VariableInfo;
import cmr.lib.containers.readers.NetCDFReader;
import cmr.lib.data.AttributeInfo;
import cmr.lib.data.DataException;

import java.util.Vector;

/**
 * Accessor for NetCDF files whose Conventions attribute is "CMR/EEZ". It adds the composite
 * variable "wind", built from "u" and "v".
 */
public class EEZDataAccessor extends CMRDataAccessor {

  /** Returns true when the filename passed in describes a file that contains
    data that can be serviced by this data accessor. */
  public static boolean isValidType(String filename) {
    // Any exception while opening or reading the file leaves the result false.
    boolean result = false;
    NetCDFReader reader = new NetCDFReader();
    try {
      reader.open(filename);
      AttributeInfo[] attributeInfo = reader.getAttributeInfo();
      for (int i = 0; attributeInfo != null && i < attributeInfo.length; i++) {
        // The attribute's string form must match exactly, including case, unlike the COARDS check.
        if (attributeInfo[i].name.equals("Conventions") && 
          attributeInfo[i].data.toString().equals("CMR/EEZ")) {
          result = true;
          break;
        }
      }
      reader.close();
    }
    catch (Exception e) {
      try { reader.close(); } catch (Exception ce) { }
    }
    return result;
  }

  /** Returns the names of the variables. */
  public String[] getVariableNames() throws DataException {
    Vector v = new Vector();
    String[] names = super.getVariableNames();
    for (int i = 0; i < names.length; i++) {
      v.addElement(names[i]);
    }
    // "wind" is added only when both components exist, after the file's own names.
    if (v.contains("u") && v.contains("v")) {
      v.addElement("wind");
    }
    String[] retval = new String[v.size()];
    v.copyInto(retval);
    return retval;
  }

  /** 
   * Returns a VariableInfo object for the requested variable. THis is 
   * a clone of the one stored internally so it can be safely modified.
   */
  public VariableInfo getVariableInfo(String name, boolean loadAttr) 
  	throws DataException {
    // "wind" takes the info of "u". The clone keeps the rename from altering the stored info.
    VariableInfo info = super.getVariableInfo(getComponentNames(name)[0], loadAttr).clone();
    info.name = name;
    if (name.equals("wind")) {
      info.descName = "Wind";
    }
    return info;
  }

  /**
   * Returns an array of strings representing the names of the component
   * variables making up the named compound (vector, tensor, etc) variable.
   * Variable types such as "wind" will return two names from this
   * method.
   *
   * @param name Name of the variable to query.
   * @return An array of strings containing the component names that make up this
   *         variable.
   */
  public String[] getComponentNames(String name) throws DataException {
    if (name.equals("wind")) {
      return new String[] { "u", "v" };
    }
    else {
      return new String[] { name };
    }
  }

}
