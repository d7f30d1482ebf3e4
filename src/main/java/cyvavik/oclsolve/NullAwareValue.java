/*
 * Abstract base for OCL values described by two symbolic flags, null and invalid. Equality,
 * undefinedness and invalidity tests are derived from these flags alone. Every operation call
 * gives `INVALID`, and evaluation gives null.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

abstract class NullAwareValue<T extends NullAwareValue<T>> extends AbstractConstrainedExpression<T> implements
    OclExpression<T> {

  private BooleanFundamentalExpression isNull;
  private BooleanFundamentalExpression isInvalid;

  protected NullAwareValue(BooleanFundamentalExpression isNull, BooleanFundamentalExpression isInvalid) {
    this.isNull = isNull;
    this.isInvalid = isInvalid;
  }

  public OclExpression<?> callOperation(String operator, Expression... actuals) {
	  // Ignores the operator and arguments.
	  return NullOrInvalidExpression.INVALID;
  }

  @Override
  public BooleanFundamentalExpression isEqualTo(OclExpression<?> other) {
    // Compares only the flags: null with null is true, but null with invalid is false because the
    // invalid flags differ.
    return basicIsUndefined().isEqualTo(other.basicIsUndefined()).and(this.isInvalid.isEqualTo(other.isInvalid()));
  }

  public BooleanExpression oclIsEqualTo(OclExpression<?> other) {
    // The result's first flag stays false; its second flag is set whenever either operand is null
    // or invalid.
    return isEqualTo(other).createOclExpression(BooleanFundamentalExpression.FALSE,
      basicIsUndefined().or(other.basicIsUndefined()));
  }

  @Override
  public Object evaluate(Map<FreeVariable, BigInteger> map) {
    return null;
  }

  @Override
  public Diagram getConstraint() {
    // Conjoins the constraints of both flags.
    return this.isNull.getConstraint().and(this.isInvalid.getConstraint());
  }

  @Override
  public Set<FreeVariable> getFreeVariables() {
    Set<FreeVariable> set = new LinkedHashSet<FreeVariable>();
    set.addAll(isNull.getFreeVariables());
    set.addAll(isInvalid.getFreeVariables());
    return set;
  }

  @Override
  public BooleanFundamentalExpression isNull() {
    return isNull;
  }

  @Override
  public BooleanFundamentalExpression isInvalid() {
    return isInvalid;
  }

  @Override
  public BooleanFundamentalExpression basicIsUndefined() {
    // Undefined means null or invalid.
    return isNull.or(isInvalid);
  }

  @Override
  public BooleanFundamentalExpression basicIsInvalid() {
    return isInvalid;
  }

  @Override
  public OclBooleanExpression oclIsUndefined() {
    // The test result itself is built with both flags false.
    return this.basicIsUndefined().createOclExpression(BooleanFundamentalExpression.FALSE,
      BooleanFundamentalExpression.FALSE);
  }

  @Override
  public OclBooleanExpression oclIsInvalid() {
	OclBooleanExpression r = isInvalid.createOclExpression(BooleanFundamentalExpression.FALSE,
      BooleanFundamentalExpression.FALSE);
    return r;
  }

}
