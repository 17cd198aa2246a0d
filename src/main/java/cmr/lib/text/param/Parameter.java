package cmr.lib.text.param;

/**
 * A named, described parameter of a parameter file, as declared by its template.
 */
public abstract class Parameter {
  final String key;
  final String description;

  Parameter(String key, String description) {
    this.key = key;
    this.description = description;
  }

  public String getDescription() {return description;}

  /** A new, empty parameter with this one's declaration. */
  abstract Parameter create();
}
