/*
 * Reusable regex fragments for optional whitespace and unsigned integers.
 */
package util;

public class REConst {
  static public String space = "\\s*";
  static public String integer = "[0-9]+";

}
