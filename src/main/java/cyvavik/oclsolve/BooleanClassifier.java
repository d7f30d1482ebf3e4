/*
 * Singleton classifier that maps booleans onto the fundamental encoding. The range runs
 * inclusively from Diagram.FALSE to Diagram.TRUE, and values convert as true to 1 and false to 0.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;

import cyvavik.dd.Diagram;

class BooleanClassifier extends FundamentalClassifier<BooleanFundamentalExpression>{

  public static final BooleanClassifier INSTANCE = new BooleanClassifier();

  /**
   * The constructor is private, so callers use INSTANCE.
   */
  private BooleanClassifier(){};

  @Override
  Conditionable<BooleanFundamentalExpression> getType() {
    return BooleanFundamentalExpression.BUILDERINSTANCE;
  }

  @Override
  protected Diagram getLowerBound() {
    return Diagram.FALSE;
  }

  @Override
  protected Diagram getUpperBound() {
    return Diagram.TRUE;
  }

  @Override
  protected boolean isInclusive() {
    return true;
  }

  @Override
  protected BigInteger toBigInteger(Object bool) {
    // The argument must be a Boolean; any other object throws ClassCastException.
    return ((Boolean)bool).booleanValue() ? BigInteger.ONE : BigInteger.ZERO;
  }

  @Override
  protected BooleanFundamentalExpression createExpression(Diagram lower, Diagram upper) {
    return new BooleanFundamentalExpression(lower, upper);
  }
}
