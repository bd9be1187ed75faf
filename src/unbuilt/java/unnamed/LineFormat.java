/*
 * Holds line-break settings: newline may contain only \r and \n characters and indent only spaces
 * and tabs, and either may be empty. Anything else is reported through Failures.fail before the
 * fields are set.
 */
package unnamed;

public final class LineFormat {

  public static final LineFormat DEFAULT = new LineFormat("", "", false);

  static {
    new LineFormat("\n", "  ", true);
  }

  public final String newline;
  public final String indent;
  public final boolean pretty;

  public LineFormat(String newline, String indent, boolean pretty) {
    if (!newline.matches("[\r\n]*")) {
      Failures.fail("Only combinations of \\n and \\r are allowed in newline.");
    }
    if (!indent.matches("[ \t]*")) {
      Failures.fail("Only combinations of spaces and tabs are allowed in indent.");
    }
    this.newline = newline;
    this.indent = indent;
    this.pretty = pretty;
  }

}
