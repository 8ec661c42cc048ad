package org.locationtech.jts;

/**
 * Used for getting the current version number of the JTS.
 */
public class JTSVersion {

	/**
	 * The instance of JTSVersion.
	 */
	public static final JTSVersion CURRENT_VERSION =	new JTSVersion();

	/**
   * The major version number
   */
  public static final int MAJOR = 1;
  
  /**
   * The minor version number
   */
  public static final int MINOR = 18;
  
  /**
   * The patch number
   */
  public static final int PATCH = 0;
 
  /**
   * The release information.
   */
  private static final String RELEASE_INFO = "";

  /**
   * Prints the version number.
   *
   * @param args the command-line arguments
   */
  public static void main(String[] args)
  {
    // Printing the singleton goes through toString, so this shows the same string that callers get
    // from CURRENT_VERSION.
    System.out.println(CURRENT_VERSION);
  }

  /**
   * Constructor
   */
  private JTSVersion()
  {}

  /**
   * @return the major version number
   */
  public int getMajor() {
    // The getters return the static constants, so every instance reports the same numbers.
    return MAJOR;
  }

  /**
   * @return the minor version number
   */
  public int getMinor() {
    return MINOR; 
  }
  
  /**
   * @return the patch number 
   */
  public int getPatch() {
    return PATCH;
  }
  
  /**
   * Returns a string with the version information
   * @return the version string
   */
  public String toString()
  {
    // Builds "major.minor.patch", e.g. 1.18.0; a release tag is appended after a space only when
    // RELEASE_INFO is non-empty.
    String rel = MAJOR + "." + MINOR + "." + PATCH;
    if (RELEASE_INFO != null && RELEASE_INFO.length() > 0)
      return rel + " " + RELEASE_INFO;
    else
      return rel;
  }
}
