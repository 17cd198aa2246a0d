package cmr.lib.text.param;

/**
 * A parameter holding one text value: the rest of its line in the parameter file.
 */
public class SimpleParameter extends Parameter {
  String value = "";

  SimpleParameter(String key, String description) {
    super(key, description);
  }

  public String getValue() {return value;}

  Parameter create() {return new SimpleParameter(key, description);}
}
