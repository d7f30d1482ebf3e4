package cyvavik.oclsolve;

import java.util.Map;

import cyvavik.dd.Diagram;
import cyvavik.dd.Variable2;

/**
 * An iterator in which each kept position yields one element.
 */
class SequenceIterator extends ElementIterator<SequenceIterator>{  

  public SequenceIterator(FundamentalIntegerExpression size, Variable2 variable, 
      BooleanFundamentalExpression filter, OclExpression<?> element) {
    super(size, variable, filter, element);
  }

  public SequenceIterator(SequenceIterator iteratorExpression) {
    super(iteratorExpression.size, iteratorExpression.variable, iteratorExpression.filter,
        iteratorExpression.element);
  }

  @Override
  public SequenceIterator copy() {
    // A fresh variable keeps the copy's bound variable apart from this one's.
    Variable2 newVar = new Variable2();
    OclExpression<?> newElement = 
        element.substitute(variable, newVar);
    BooleanFundamentalExpression newFilter = 
        filter.substitute(variable, newVar);
    return new SequenceIterator(size, newVar, newFilter, newElement);
  }

  @Override
  public SequenceIterator collectNested(OclExpression<?> result) {
    // Only the element changes; size, variable and filter are kept. The result is read per
    // position, through the same variable.
    return new SequenceIterator(size, variable, filter, result);
  }

  @Override
  public SequenceIterator substitute(Map<Variable2, ? extends Diagram> assignment) {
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
