/*
 * Callback applied to a single node of type T.
 */
package nl.miribex.mpos.ui.wizard.model;

public interface PageVisitor<T> {
  void visit(T node);
}
