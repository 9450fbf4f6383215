/*
 * Holds the version as a string and parses it to a double on request.
 */
package NordeVio;

public final class Autoversion {
     public static final String versionString = "1.78";

     public static double getVersionDouble() { 
          return Double.parseDouble(versionString);
     } 

}
