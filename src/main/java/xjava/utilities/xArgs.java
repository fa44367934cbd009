package xjava.utilities;

import java.util.ArrayList;

/**
 * Command line options of a program: each option is declared with put, and getArgs parses the
 * arguments against them or prints the usage.
 */
public class xArgs {

/** One entry per put call, in that order: flag, value placeholder, type and help text. */
private ArrayList<String[]> options = new ArrayList<String[]>();

/** Declares one option.
*
* @param option (String) The flag, followed by the placeholder of its value if it takes one.
* @param type (char) 's' for a String value, 'i' for an int value, 'b' for a flag without value.
* @param help (String) Help text shown in the usage.
* @return (xArgs) This object, so that calls can be chained.
*
*/
public xArgs put(
  String option, 
  char type, 
  String help) 
{
  String[] words = option.trim().split("\\s+", 2);
  options.add(new String[] {words[0], (words.length > 1) ? words[1] : "", String.valueOf(type), help});
  return this;
}

/** Parses the command line against the declared options.
* Option -u, or a faulty command line, prints the usage and gives only null entries.
*
* @param argv (String[]) The command line.
* @param className (String) Name of the program's class, shown in the usage.
* @param description (String) What the program does, shown in the usage.
* @param options (xArgs) The declared options.
* @return (Object[]) One entry per option in the order of the put calls: null if not given, else
* the String ('s'), the Integer ('i') or Boolean.TRUE ('b').
*
*/
public static Object[] getArgs(
  String[] argv, 
  String className, 
  String description, 
  xArgs options) 
{
  Object[] args = new Object[options.options.size()];
  String error = null;
  boolean usage = false;
  for (int k = 0; (k < argv.length) && (error == null) && !usage; k++) {
    int j = args.length - 1;
    while ((j >= 0) && !options.options.get(j)[0].equals(argv[k])) { j--; }
    if (argv[k].equals("-u")) { usage = true; }
    else if (j < 0) { error = "unknown option: " + argv[k]; }
    else if (options.options.get(j)[2].equals("b")) { args[j] = Boolean.TRUE; }
    else if (k + 1 >= argv.length) { error = "option " + argv[k] + " needs a value"; }
    else if (options.options.get(j)[2].equals("s")) { args[j] = argv[++k]; }
    else {
      try { args[j] = Integer.valueOf(argv[k + 1]); }
      catch (NumberFormatException ex) { error = "option " + argv[k] + " needs a whole number, not '" + argv[k + 1] + "'"; }
      k++;
    }
  }
  if ((error == null) && !usage) { return args; }
  if (error != null) { System.out.println(error); }
  System.out.println("Usage: java " + className + " [options]");
  System.out.println();
  System.out.println(description);
  System.out.println();
  System.out.println("Options:");
  for (String[] option : options.options) {
    System.out.println(String.format("  %-16s %s", option[0] + " " + option[1], option[3]));
  }
  System.out.println(String.format("  %-16s %s", "-u", "Prints this usage."));
  return new Object[args.length];
}

}
