package cmr.apps.olive;

// *****************************************************************************************
// Class Version
//
// Provide static constants to report version & copyright status.
// *****************************************************************************************

/** Class <code>Version</code> maintains static data about the current version and copyright
of the Olive package.
*/
public class Version
{
  /** Full version of Olive.
  */
  public static final String version="3.004";
  
 /** Full version of Olive, including the version of CMRlib.
  */
  public static final String fullVersion = "3.004 (CMRlib 3.000)";

  /** Full copyright message.
  */
  public static final String copyright = 
    "Copyright (C) 1997-2003, Example Lab, All rights reserved.";

 
}
