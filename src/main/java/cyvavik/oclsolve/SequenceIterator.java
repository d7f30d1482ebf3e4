/*
 * Element iterator for sequences: a position variable ranges over 0 to size-1, positions are kept
 * where the filter holds, and each kept position maps to an element expression. Each operation
 * builds a new iterator rather than changing this one.
 */
package cyvavik.oclsolve;

import java.util.Map;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

class SequenceIterator extends ElementIterator<SequenceIterator>{  

  public SequenceIterator(FundamentalIntegerExpression size, FreeVariable variable, 
      BooleanFundamentalExpression filter, OclExpression<?> element) {
    super(size, variable, filter, element);
  }

  /**
   * Shallow copy that shares the same variable and expressions, unlike copy, which renames the
   * variable.
   */
  public SequenceIterator(SequenceIterator iteratorExpression) {
    super(iteratorExpression.size, iteratorExpression.variable, iteratorExpression.filter,
        iteratorExpression.element);
  }

  @Override
  public SequenceIterator copy() {
    // A fresh variable avoids clashes when the iterator appears more than once in one expression.
    // Element and filter are renamed to it, while size is left unrenamed.
    FreeVariable newVar = new FreeVariable();
    OclExpression<?> newElement = 
        element.substitute(variable, newVar);
    BooleanFundamentalExpression newFilter = 
        filter.substitute(variable, newVar);
    return new SequenceIterator(size, newVar, newFilter, newElement);
  }

  @Override
  public SequenceIterator collectNested(OclExpression<?> result) {
    // Only the element expression is replaced, so size, variable and filter stay and filtered-out
    // positions remain excluded.
    return new SequenceIterator(size, variable, filter, result);
  }

  @Override
  public SequenceIterator substitute(Map<FreeVariable, ? extends Diagram> assignment) {
    // The bound position variable itself is not substituted.
    return new SequenceIterator(size.substitute(assignment), variable, filter
        .substitute(assignment), 
        element.substitute(assignment));
  }

  @Override
  public SequenceIterator addConstraint(Diagram constraint) {
    return new SequenceIterator(size.addConstraint(constraint), variable, filter
        .addConstraint(constraint), 
        element.addConstraint(constraint));
  }
  
}
