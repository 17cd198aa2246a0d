package cmr.lib.text.param;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameter values read against a template. Each line is a key and its value: the rest of the line for a
 * SIMPLE parameter, one row of numbers for a GROUP. A member of a STRUCTURE is keyed
 * {@code <structure key><element number>.<member key>}; the elements run from 0 to the highest number given.
 * Blank lines and lines starting with {@code #} are skipped.
 */
public class ParameterFile {
  private static final Pattern MEMBER = Pattern.compile("(.*?)(\\d+)\\.(.+)");

  private final ParameterList parents = new ParameterList();

  public ParameterFile(String dataFile, ParameterFileTemplate template)
    throws IOException, ParseException, ParameterException {
    List<String> lines = readLines(dataFile);
    for (int i = 0; i < lines.size(); i++) {
      String[] kv = lines.get(i).split("\\s+", 2);
      String key = kv[0], value = kv.length > 1 ? kv[1] : "";
      if (key.isEmpty()) continue;
      Parameter decl = template.declarations.get(key), p = null;
      Matcher m = MEMBER.matcher(key);
      if (decl instanceof StructureParameter)
        throw new ParameterException(key + " is a STRUCTURE parameter: give its members as " + key + "<i>.<member>");
      else if (decl != null) p = parents.get(decl);
      else if (m.matches() && (decl = template.declarations.get(m.group(1))) != null) {
        if (!(decl instanceof StructureParameter))
          throw new ParameterException(m.group(1) + " is not a STRUCTURE parameter");
        Parameter member = ((StructureParameter) decl).members.get(m.group(3));
        if (member != null)
          p = ((StructureParameter) parents.get(decl)).element(Integer.parseInt(m.group(2))).get(member);
      }
      if (p == null) throw new ParseException(dataFile + ":" + (i + 1) + ": unknown parameter " + key, i + 1);
      if (p instanceof SimpleParameter) ((SimpleParameter) p).value = value;
      else ((GroupParameter) p).rows.addElement(row(value, ((GroupParameter) p).columns, dataFile, i + 1));
    }
  }

  /** The top-level parameters in file order. */
  public Vector getParentParameters() {return parents.parameters;}

  private static double[] row(String value, int columns, String file, int line) throws ParseException {
    String[] t = value.isEmpty() ? new String[0] : value.split("\\s+");
    if (t.length != columns)
      throw new ParseException(file + ":" + line + ": " + columns + " numbers expected: " + value, line);
    double[] r = new double[columns];
    try {
      for (int i = 0; i < columns; i++) r[i] = Double.parseDouble(t[i]);
    } catch (NumberFormatException e) {
      throw new ParseException(file + ":" + line + ": not a number: " + value, line);
    }
    return r;
  }

  /** The file's lines, trimmed, with comment lines made empty. */
  static List<String> readLines(String file) throws IOException {
    List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1);
    lines.replaceAll(l -> l.trim().startsWith("#") ? "" : l.trim());
    return lines;
  }
}
