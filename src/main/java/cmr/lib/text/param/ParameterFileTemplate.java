package cmr.lib.text.param;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The declarations a parameter file is read against. One per line: {@code KIND key "description" [columns]},
 * KIND being SIMPLE, GROUP (with its column count) or STRUCTURE, whose members follow up to a line {@code END}.
 * Blank lines and lines starting with {@code #} are skipped.
 */
public class ParameterFileTemplate {
  private static final Pattern DECL =
    Pattern.compile("(SIMPLE|GROUP|STRUCTURE)\\s+(\\S+)\\s+\"([^\"]*)\"\\s*(\\d*)", Pattern.CASE_INSENSITIVE);

  /** Top-level declarations by key. */
  final Map<String, Parameter> declarations = new HashMap<>();

  public ParameterFileTemplate(String templateFile) throws IOException, ParseException {
    List<String> lines = ParameterFile.readLines(templateFile);
    StructureParameter structure = null;
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      if (line.isEmpty()) continue;
      if (line.equalsIgnoreCase("END") && structure != null) {
        structure = null;
        continue;
      }
      Matcher m = DECL.matcher(line);
      String kind = m.matches() ? m.group(1).toUpperCase() : "";
      if (kind.isEmpty() || kind.equals("GROUP") == m.group(4).isEmpty() || (kind.equals("STRUCTURE") && structure != null))
        throw new ParseException(templateFile + ":" + (i + 1) + ": bad declaration: " + line, i + 1);
      Parameter p = kind.equals("SIMPLE") ? new SimpleParameter(m.group(2), m.group(3))
        : kind.equals("GROUP") ? new GroupParameter(m.group(2), m.group(3), Integer.parseInt(m.group(4)))
        : new StructureParameter(m.group(2), m.group(3));
      (structure != null ? structure.members : declarations).put(p.key, p);
      if (p instanceof StructureParameter) structure = (StructureParameter) p;
    }
    if (structure != null)
      throw new ParseException(templateFile + ": STRUCTURE " + structure.key + " has no END", lines.size());
  }
}
