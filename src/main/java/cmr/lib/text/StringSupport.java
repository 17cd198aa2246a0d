package cmr.lib.text;

import java.util.StringTokenizer;

/**
 * Static string splitting and NUL stripping.
 */
public class StringSupport {

  /**
   * The tokens of s between any of the delimiter characters (runs collapse, no empty tokens),
   * at most maxTokens of them.
   */
  public static String[] split(String s, String delimiters, int maxTokens) {
    StringTokenizer st = new StringTokenizer(s, delimiters);
    String[] t = new String[Math.min(st.countTokens(), maxTokens)];
    for (int k = 0; k < t.length; k++) t[k] = st.nextToken();
    return t;
  }

  /** s without its trailing '\0' characters. */
  public static String removeTailZero(String s) {
    int n = s.length();
    while (n > 0 && s.charAt(n - 1) == '\0') n--;
    return s.substring(0, n);
  }
}
