/*
 * Wraps a basic expression with symbolic null and invalid flags and forwards OCL operations to it
 * by reflection. callOperation looks for a public method of the basic expression with the
 * requested name whose parameters fit. It unwraps wrapped arguments where needed, invokes the
 * method and rewraps the result, folding the receiver's and the arguments' undefinedness into the
 * result's invalid flag. Substitution, constraint addition and evaluation act on both the flags
 * and the basic expression.
 */
package cyvavik.oclsolve;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;
import cyvavik.ReflectionUtil;

abstract class ReflectiveExpressionWrapper<T extends ReflectiveExpressionWrapper<T, ?>,
  E extends BasicExpression<E, T>>  extends NullAwareValue<T> 
  implements WrappedExpression<T,E>{
  
  /**
   * The value used when neither null nor invalid holds. Derived results are rebuilt through its
   * createOclExpression, which yields the concrete wrapper type.
   */
  private E basicExpr;

  public ReflectiveExpressionWrapper(BooleanFundamentalExpression isNull,
      BooleanFundamentalExpression isInvalid, E basicExpr) {
    super(isNull, isInvalid);
    this.basicExpr = basicExpr;
  }

  @Override
  public OclExpression<?> callOperation(String name, Expression... params) 
  {
    // Every argument must be an OclExpression; any other Expression throws ClassCastException.
    @SuppressWarnings("unchecked")
    OclExpression<?>[] provided = new OclExpression[params.length];
    for(int i = 0;i < params.length;i++){
      provided[i] = (OclExpression<?>)params[i];
    }
    Object result = null;
    Expression[] expectedParams = null;
    // Class.getMethods returns methods in no fixed order, and the first name match whose
    // parameters fit is the one invoked.
    for(Method m : this.basicExpr.getClass().getMethods()){
      if(m.getName().equals(name)){
        // m is possible operation
        expectedParams = getParams(m.getParameterTypes(), provided);
        if(expectedParams == null){
          continue;
        }
        if(Arrays.asList(expectedParams).indexOf(null) != -1){
          // NullOrInvalidExpression as parameter always results in invalid
          return NullOrInvalidExpression.INVALID;
        }
        // Exceptions thrown inside the target are unwrapped, so callers see the original runtime
        // exception. Checked exceptions are wrapped in RuntimeException.
        try {
          result = m.invoke(this.basicExpr, expectedParams);
        } catch (InvocationTargetException e) {
          if(e.getCause() instanceof RuntimeException){
            throw (RuntimeException)e.getCause();
          }
          else{
            throw new RuntimeException(e);
          }
        } catch (RuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
        break;
      }
    }
    // Finding no matching method, or a method that returns null, yields Java null rather than an
    // invalid expression.
    if(result == null){
      return null;
    }
    else{
      BooleanFundamentalExpression resultIsNull;
      BooleanFundamentalExpression resultIsInvalid;
      BasicExpression<?, ?> basicExpr;
      // A result that is already an OCL expression brings its own null and invalid flags. A raw
      // basic expression starts as neither null nor invalid.
      if(result instanceof OclExpression<?>){
        resultIsNull = ((OclExpression<?>)result).isNull();
        resultIsInvalid = ((OclExpression<?>)result).isInvalid();
        if(result instanceof WrappedExpression<?, ?>){
          basicExpr = ((WrappedExpression<?,?>)result).getBasicExpression();
        }
        else{
          basicExpr = null;
        }
      }else{
        basicExpr = (BasicExpression<?, ?>)result;
        resultIsNull = BooleanFundamentalExpression.FALSE;
        resultIsInvalid = BooleanFundamentalExpression.FALSE;
      }
      // A receiver that is null or invalid makes the result invalid.
      resultIsInvalid = resultIsInvalid.or(this.basicIsUndefined());
      for(int i = 0;i < provided.length;i++){          
        // A parameter that took the whole OCL expression adds only the argument's basicIsInvalid.
        // A parameter that got the unwrapped basic expression adds basicIsUndefined, so an
        // argument that is null or invalid makes the result invalid.
        if(expectedParams[i] instanceof OclExpression<?>){
          resultIsInvalid = resultIsInvalid.or(provided[i].basicIsInvalid());
        }
        else{            
          resultIsInvalid = resultIsInvalid.or(provided[i].basicIsUndefined());
        }
      }
      if(basicExpr == null){
        // result is NullOrInvalidExpression;
        return new NullOrInvalidExpression(resultIsNull, resultIsInvalid); 
      }
      else{
        return basicExpr.createOclExpression(resultIsNull, resultIsInvalid);
      }
    }
  }
  
  @Override
  public BooleanFundamentalExpression isEqualTo(OclExpression<?> that) {
    // Operands that are not wrapped fall back to the base comparison.
    if(!(that instanceof WrappedExpression<?,?>)){
      return super.isEqualTo(that);
    }
    else{
      BasicExpression<?, ?> thatBasicExpr = 
          ((WrappedExpression<?, ?>)that).getBasicExpression();
      // Where this value is undefined, the basic comparison counts as satisfied, so equality then
      // rests on the base comparison alone.
      BooleanFundamentalExpression basicExprEq = 
          (BooleanFundamentalExpression)ReflectionUtil.invokeMethod(
              "isEqualTo", this.basicExpr, thatBasicExpr);
      // undefined in subexpression -> expression is undefined
      return super.isEqualTo(that).and(basicExprEq.or(basicIsUndefined()));
    }
  }

  /**
   * Matches the arguments to a method signature. It returns null when the counts differ or when an
   * unwrapped argument's class does not fit. An argument that is not wrapped becomes a null entry,
   * which callOperation turns into INVALID. Example: for two arguments where only the first
   * parameter type accepts OclExpression, the first argument is passed as is and the second is
   * unwrapped and then type-checked.
   */
  private static Expression[] getParams(Class<?>[] expectedParamTypes,
      OclExpression<?>[] actualParams) {
    if(expectedParamTypes.length != actualParams.length){
      return null;
    }
    Expression[] result = new Expression[expectedParamTypes.length];
    for(int i = 0;i < result.length;i++){
      // isAssignableFrom(OclExpression.class) holds for OclExpression itself and for its
      // supertypes such as Object.
      if(expectedParamTypes[i].isAssignableFrom(OclExpression.class)){
        result[i] = actualParams[i];
      }
      else if(!(actualParams[i] instanceof WrappedExpression<?, ?>)){
        // we have a @NullOrInvalidExpression as actualParam
        result[i] = null;
      }
      else{
        result[i] = (((WrappedExpression<?,?>)actualParams[i])).getBasicExpression();
        if(!expectedParamTypes[i].isAssignableFrom(result[i].getClass())){
          return null;
        }
      }
    }
    return result;
  }
  
  @Override
  public Object evaluate(Map<FreeVariable, BigInteger> assignment) {
    // A null or invalid value evaluates to Java null; otherwise the basic expression gives the
    // value.
    boolean invalidOrNull = isNull().evaluate(assignment).booleanValue() ||
      isInvalid().evaluate(assignment).booleanValue();  
    if(invalidOrNull){
      return null ;
    }
    else{
      return basicExpr.evaluate(assignment);
    }
  }

  @Override
  public T substitute(Map<FreeVariable, ? extends Diagram> assignment) {
    // The result is rebuilt through createOclExpression so that it has the concrete wrapper type
    // T.
    return basicExpr.substitute(assignment)
        .createOclExpression(
            isNull().substitute(assignment), isInvalid().substitute(assignment));
  }

  @Override
  public T addConstraint(Diagram constraint) {
    return basicExpr.addConstraint(constraint).createOclExpression(
        isNull().addConstraint(constraint), isInvalid().addConstraint(constraint));
  }

  @Override
  public T addInvalid(BooleanFundamentalExpression invalid) {
    // Only the invalid flag widens; the basic expression and the null flag are kept.
    return basicExpr.createOclExpression(isNull(), isInvalid().or(invalid));
  }

  @Override
  public Diagram getConstraint() 
  {
    // The basic expression's constraint need only hold where the value is neither null nor
    // invalid.
    Diagram defConstraint = isNull().getExpression().or(isInvalid().getExpression()).
        or(basicExpr.getConstraint());     
    return super.getConstraint().and(defConstraint);
  }

  @Override
  public E getBasicExpression() {
    return this.basicExpr;
  }

  @Override
  public Set<FreeVariable> getFreeVariables() {
    Set<FreeVariable> result = new LinkedHashSet<FreeVariable>(super.getFreeVariables());
    result.addAll(basicExpr.getFreeVariables());
    return result;
  }

}
