/*
 * Immutable pair of a step type, which picks the icon, and the text shown beside it.
 */
package app.quadetix.routing;

/** One step of a route: a point of it or a leg between two points. */
public class TransitStepInfo {
  public final TransitStepType type;
  public final String text;

  public TransitStepInfo(TransitStepType type, String text) {
    this.type = type;
    this.text = text;
  }
}
