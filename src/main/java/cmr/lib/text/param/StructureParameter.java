package cmr.lib.text.param;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A parameter repeated as numbered elements, each a list of the member parameters its template declares.
 */
public class StructureParameter extends Parameter {
  /** Member declarations by key. */
  final Map<String, Parameter> members;
  final Vector<ParameterList> elements = new Vector<>();

  StructureParameter(String key, String description, Map<String, Parameter> members) {
    super(key, description);
    this.members = members;
  }

  StructureParameter(String key, String description) {
    this(key, description, new LinkedHashMap<>());
  }

  public int numberElements() {return elements.size();}

  public ParameterList getElement(int i) {return elements.elementAt(i);}

  /** Element i, adding empty elements up to it. */
  ParameterList element(int i) {
    while (elements.size() <= i) elements.addElement(new ParameterList());
    return elements.elementAt(i);
  }

  Parameter create() {return new StructureParameter(key, description, members);}
}
