/*
 * Represents a bag of bags read as one flat bag. An outer position variable ranges over 0 to
 * size-1, and each position that passes the filter contributes every element of the inner bag
 * iterator, which may depend on that variable. select, collectNested and flatten are pushed down
 * to the inner bag. union, getConstraint, forAll and sum combine the outer and inner levels.
 * Positions pair an outer position with a position inside the inner bag through FlattenedPosition.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

class FlattenedBagIterator extends BagIterator<FlattenedBagIterator>{
  
  /**
   * Element source evaluated at each outer position. Its expressions refer to variable, which copy
   * renames to a fresh one.
   */
  protected BagIterator<?> innerBag;
  
  public FlattenedBagIterator(FundamentalIntegerExpression size, FreeVariable variable,
      BooleanFundamentalExpression filter, BagIterator<?> innerBag) {
    super(size, variable, filter);
    this.innerBag = innerBag;
  }

  @Override
  protected FlattenedBagIterator makeFlattened() {
    return this;
  }

  @Override
  public FlattenedBagIterator union(BagIterator<?> other) {
    // positions below the own size come from this bag, the rest from other shifted by the own size
    FlattenedBagIterator flatOtherIt = other.makeFlattened();
    // Sizes add, e.g. an own size of 2 and another size of 3 give positions 0 to 4.
    FundamentalIntegerExpression newSize = size.plus(flatOtherIt.size);   
    // Maps a combined position to the other bag's numbering by subtracting the own size, so
    // combined position 3 with own size 2 becomes the other's position 1.
    Diagram varAtOwnSize = variable.minus(size.getExpression());
    // The other bag's filter is re-expressed in this bag's variable and guarded by the own size's
    // constraint.
    BooleanFundamentalExpression filterAtOwnSize = 
        flatOtherIt.filter.substitute(flatOtherIt.variable, varAtOwnSize)
        .addConstraint(size.getConstraint());    
    // Holds exactly where the position lies below the own size, which selects this bag's part.
    BooleanFundamentalExpression inInitialPart = 
        new BooleanFundamentalExpression(size.getConstraint(), variable.lessThan(size.getExpression()));    
    BooleanFundamentalExpression newFilter = 
        BooleanFundamentalExpression.BUILDERINSTANCE.ifThenElse(
            inInitialPart, filter, filterAtOwnSize);
    // The other bag's inner bag is renamed the same way, so the element chosen at each position
    // matches the filter chosen there.
    BagIterator<?> bagAtOwnSize = 
        flatOtherIt.innerBag.substitute(flatOtherIt.variable, varAtOwnSize)
        .addConstraint(size.getConstraint());    
    BagIterator<?> newElement = 
        BagIterator.ifThenElse(inInitialPart, innerBag, bagAtOwnSize);   
    // The result keeps this bag's variable as the single position variable for both parts.
    return new FlattenedBagIterator(newSize, variable, newFilter, newElement);   
  }

  @Override
  public OclExpression<?> getElement() {
    return innerBag.getElement();
  }

  @Override
  public FlattenedBagIterator copy() {
    // Uses a fresh variable so that copies nested in one expression do not capture each other's
    // positions. The inner bag is copied first and then renamed, while size is left as is.
    FreeVariable newVar = new FreeVariable();
    BagIterator<?> newInnerBag = 
        innerBag.copy().substitute(variable, newVar);
    BooleanFundamentalExpression newFilter = 
        filter.substitute(variable, newVar);
    return new FlattenedBagIterator(size, newVar, newFilter, newInnerBag);
  }

  @Override
  public List<Object> evaluate(Map<FreeVariable, BigInteger> assignment) {
    List<Object> result = new ArrayList<Object>();
    // Positions 0 to size-1 are enumerated under the given assignment extended by the position
    // variable. The extension goes into a copied map, so the caller's map is not changed.
    Integer evaluatedSize = size.evaluate(assignment);    
    Map<FreeVariable, BigInteger> extendedAssignment =
        new LinkedHashMap<FreeVariable, BigInteger>(assignment);
    for(int i = 0;i < evaluatedSize;i++){
      extendedAssignment.put(variable, BigInteger.valueOf(i));
      // Filtered-out positions add nothing. Kept positions append all inner elements in order, so
      // duplicates across positions remain.
      if(filter.evaluate(extendedAssignment)){
        result.addAll(innerBag.evaluate(extendedAssignment));
      }
    }
    return result;
  }

  @Override
  public FlattenedBagIterator substitute(Map<FreeVariable, ? extends Diagram> assignment) {
    // The bound position variable itself is not substituted; the assignment is applied only to
    // size, filter and inner bag.
    return new FlattenedBagIterator(size.substitute(assignment), variable, filter
        .substitute(assignment), innerBag.substitute(assignment));
  }

  @Override
  public FlattenedBagIterator addConstraint(Diagram constraint) {
    return new FlattenedBagIterator(size.addConstraint(constraint), variable, filter
        .addConstraint(constraint), innerBag.addConstraint(constraint));
  }

  @Override
  public Diagram getConstraint() {
    // This is the conjunction of the constraints of the size, of the filter across the positions,
    // and of every inner bag.
    return size.getConstraint().and(
        filter.getConstraint().forall(variable, Diagram.FALSE, upperBound()))
        .and(forAll(innerBag.getConstraint()));
  }

  @Override
  public BooleanFundamentalExpression forAll(BooleanFundamentalExpression body) {
    // The body must hold for each element of each inner bag, taken over every outer position.
    return super.forAll(innerBag.forAll(body));
  }

  @Override
  public FlattenedBagIterator select(BooleanFundamentalExpression cond) {
    // Selection acts on each inner element, so the outer size and filter stay unchanged.
    return new FlattenedBagIterator(size, variable, filter, innerBag.select(cond));
  }

  @Override
  public FlattenedBagIterator collectNested(OclExpression<?> element) {
    return new FlattenedBagIterator(size, variable, filter, innerBag.collectNested(element));
  }

  @Override
  public FlattenedBagIterator flatten(boolean preferBag) {
    return new FlattenedBagIterator(size, variable, filter, innerBag.flatten(preferBag));
  }

  @Override
  public FundamentalIntegerExpression sum() {
    // The inner sum is wrapped as an OCL integer whose null and invalid flags are FALSE. It then
    // serves as the element at each outer position of a sequence iterator, whose sum adds the
    // sub-sums of the kept positions.
    @SuppressWarnings("unchecked")
    IntegerExpressionImpl subSum = innerBag.sum().createOclExpression(
        BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
    return new SequenceIterator(size, variable, filter, subSum).sum();
  }

  @Override
  public Set<FreeVariable> getFreeVariables() {
    Set<FreeVariable> result = new LinkedHashSet<FreeVariable>();
    result.addAll(filter.getFreeVariables());
    result.addAll(innerBag.getFreeVariables());
    // The position variable is bound here, so it is removed from the variables of the filter and
    // inner bag. Size's variables are added afterwards because size lies outside that binding.
    result.remove(variable);
    result.addAll(size.getFreeVariables());
    return result;
  }

  @Override
  protected <U extends BagIterator<U>> BagIterator<U>.Position newQualifiedPositionVariable(
      Set<FreeVariable> qualifiers, BagIterator<U> it) {
    // The outer variable is added as a qualifier, so positions made inside the inner bag may
    // depend on the outer position. The copy leaves the caller's set unchanged.
    Set<FreeVariable> newQualifiers = new LinkedHashSet<FreeVariable>(qualifiers);
    newQualifiers.add(variable);
    return innerBag.newQualifiedPositionVariable(newQualifiers, it);
  }

  @Override
  protected BagIterator<FlattenedBagIterator>.Position newPositionVariable(
      Set<FreeVariable> qualifiers) {
    Set<FreeVariable> newQualifiers = new LinkedHashSet<FreeVariable>(qualifiers);
    newQualifiers.add(variable);
    // The outer part is created with the original qualifiers and the inner part with the outer
    // variable added.
    return new FlattenedPosition(super.newPositionVariable(qualifiers),
        innerBag.newPositionVariable(newQualifiers));
  }

  @Override
  protected BagIterator<FlattenedBagIterator>.Position getVariablePosition() {
    return new FlattenedPosition(super.getVariablePosition(), innerBag.getVariablePosition());
  }
  
  /**
   * A position in the flattened bag, made of an outer position plus a position inside the inner
   * bag at that outer position.
   */
  private class FlattenedPosition extends BagIterator<FlattenedBagIterator>.Position{
    
    private BagIterator<?>.Position innerPos;
    
    private FlattenedPosition(BagIterator<?>.Position position, BagIterator<?>.Position innerPos){
      super(position);
      this.innerPos = innerPos;
    }
    
    @Override
    public <T extends ConstrainedExpression<T>> T select(ConstrainedExpression<T> expr) {
      // The inner position is applied first, and the outer selection is then applied to its
      // result.
      return super.select(innerPos.select(expr));
    }
    
    @Override
    public BooleanFundamentalExpression isEqualTo(
        cyvavik.oclsolve.BagIterator.Position position) {
      // The argument must be a FlattenedPosition, or the cast throws ClassCastException. Equality
      // requires both the inner and the outer parts to match.
      return innerPos.isEqualTo(((FlattenedBagIterator.FlattenedPosition)position).innerPos)
          .and(super.isEqualTo(position));
    }
    
    @Override
    public Set<FreeVariable> getFreeVariables() {
      Set<FreeVariable> result = new LinkedHashSet<FreeVariable>(super.getFreeVariables());
      result.addAll(innerPos.getFreeVariables());
      return result;
    }
    
    @Override
    public cyvavik.oclsolve.BagIterator<FlattenedBagIterator>.Position substitute(
        Map<FreeVariable, ? extends Diagram> assignment) {
      return new FlattenedPosition(super.substitute(assignment), innerPos.substitute(assignment));
    }

    @Override
    public Diagram getConstraint() {
      return super.getConstraint().and(innerPos.getConstraint());
    }

    @Override
    public BagIterator<FlattenedBagIterator>.Position addConstraint(Diagram constraint) {
      return new FlattenedPosition(super.addConstraint(constraint), innerPos);
    }
  }
}
