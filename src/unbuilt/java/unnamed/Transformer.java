/*
 * Single-method interface transforming a value, with a ResumeHandle passed alongside.
 */
package unnamed;

public interface Transformer {
  Object transform(Object value, ResumeHandle continuation);
}
