package uk.ac.ox.well.t2d.async.metadata;

/**
 * Signals a required property is missing within a context.
 */
public class RequiredPropertyValueNotFound extends RuntimeException
{
  /** The property key that is missing. */
  String property;

  /**
   * Creates an exception signaling the given property key is missing.
   *
   * @param key   the missing property key.
   */
  public RequiredPropertyValueNotFound(String key) {
    // No message goes to the superclass; getMessage builds it from the key instead.
    property = key;
  }

  /**
   * Creates a specific error message for the missing property.
   */
  @Override
  public String getMessage() {
    // A null key prints as the text null.
    return "Could not find a value for required property. Expecting property key: " + property;
  }
}
