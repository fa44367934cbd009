package xjava.utilities;

/**
 * Formats processing times.
 */
public class xTimer {

/** Converts a duration to days, hours, minutes and seconds.
*
* @param millis (long) Duration in milliseconds.
* @return (String) The duration, for example "0d 0h 1m 2.345s".
*
*/
public static String calcDHMS(
  long millis) 
{
  return (millis / 86400000) + "d " + ((millis / 3600000) % 24) + "h " + ((millis / 60000) % 60) + "m "
    + ((millis / 1000) % 60) + "." + String.format("%03d", millis % 1000) + "s";
}

}
