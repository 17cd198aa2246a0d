package cmr.lib.text.param;

import java.util.Vector;

/**
 * An ordered list of parameters: the members of one structure element, or the top level of a file.
 */
public class ParameterList {
  final Vector<Parameter> parameters = new Vector<>();

  public int numberParameters() {return parameters.size();}

  public Parameter getParameter(int i) {return parameters.elementAt(i);}

  /** The parameter declared by decl, added at the end when it is not yet in the list. */
  Parameter get(Parameter decl) {
    for (Parameter p : parameters) if (p.key.equals(decl.key)) return p;
    Parameter p = decl.create();
    parameters.addElement(p);
    return p;
  }
}
