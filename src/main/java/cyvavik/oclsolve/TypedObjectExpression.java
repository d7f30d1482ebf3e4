/*
 * Encodes an object reference symbolically as a type expression plus an instance-number expression
 * for each type code. The type expression chooses which instance entry applies, and constraints,
 * equality and oclIsNew are built by a case split over the type keys through
 * ClassEncoding.ifTypeThenElse. Substitution and constraint addition apply to the type and to
 * every instance entry. The builder merges two objects under a condition by combining entries that
 * share a type key.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;
import cyvavik.ReflectionUtil;

class TypedObjectExpression extends AbstractConstrainedExpression<TypedObjectExpression>
    implements ObjectExpression<TypedObjectExpression, ClassTypeExpressionImpl>{
  

  static final Conditionable<TypedObjectExpression> BUILDERINSTANCE = new TypedObjectBuilder();
  
  private ClassEncoding classEncoding;

  private FundamentalIntegerExpression typeExpr;

  /**
   * Keys are type codes, and each value gives the instance number used when the type expression
   * takes that code.
   */
  private Map<Integer, FundamentalIntegerExpression> instanceExprs;

  public TypedObjectExpression(ClassEncoding classEncoding,
      FundamentalIntegerExpression typeExpr,
      Map<Integer, FundamentalIntegerExpression> instanceExprs) {
    this.classEncoding = classEncoding;
    this.typeExpr = typeExpr;
    this.instanceExprs = instanceExprs;
  }

  @Override
  public ClassTypeExpressionImpl createOclExpression(
      BooleanFundamentalExpression isNull, BooleanFundamentalExpression isInvalid) {
    return new ClassTypeExpressionImpl(isNull, isInvalid, this);
  }

  @Override
  public Set<FreeVariable> getFreeVariables() {
    Set<FreeVariable> result = new LinkedHashSet<FreeVariable>(typeExpr.getFreeVariables());
    for(FundamentalIntegerExpression expr : instanceExprs.values()){
      result.addAll(expr.getFreeVariables());
    }
    return result;
  }

  @Override
  public Diagram getConstraint() {
    // Only the entry chosen by the type contributes its constraint, so the constraints of
    // unselected types do not restrict the result.
    FundamentalIntegerExpression selected = ClassEncoding.ifTypeThenElse(
        FundamentalIntegerExpression.BUILDERINSTANCE, typeExpr, 
        instanceExprs.keySet(), new ReflectionUtil.Converter<FundamentalIntegerExpression, Integer>(){
          @Override
          public FundamentalIntegerExpression convert(Integer t) {
            return instanceExprs.get(t);
          }
        });
    return typeExpr.getConstraint().and(selected.getConstraint());
  }

  FundamentalIntegerExpression getTypeExpression() {
    return typeExpr;
  }

  Map<Integer, FundamentalIntegerExpression> getInstanceExpressions() {
    return instanceExprs;
  }

  @Override
  public TypedObjectExpression substitute(Map<FreeVariable, ? extends Diagram> assignment) {
    // A new map is built so the original object stays unchanged, and LinkedHashMap keeps the key
    // order.
    Map<Integer, FundamentalIntegerExpression> newInstanceExpr = 
        new LinkedHashMap<Integer, FundamentalIntegerExpression>();
    for(Map.Entry<Integer, FundamentalIntegerExpression> entry : instanceExprs.entrySet()){
      newInstanceExpr.put(entry.getKey(), entry.getValue().substitute(assignment));
    }
    return new TypedObjectExpression(classEncoding, typeExpr.substitute(assignment), newInstanceExpr);
  }

  @Override
  public TypedObjectExpression addConstraint(final Diagram constraint) {
    Map<Integer, FundamentalIntegerExpression> newInstanceExpr = 
        new LinkedHashMap<Integer, FundamentalIntegerExpression>();
    for(Map.Entry<Integer, FundamentalIntegerExpression> entry : instanceExprs.entrySet()){
      newInstanceExpr.put(entry.getKey(), entry.getValue().addConstraint(constraint));
    }
    return new TypedObjectExpression(
        classEncoding, typeExpr.addConstraint(constraint), newInstanceExpr);
  }

  @Override
  public Object evaluate(Map<FreeVariable, BigInteger> assignment) {
    // The evaluated type must be a key of instanceExprs, because its entry supplies the instance
    // number.
    int type = typeExpr.evaluate(assignment);
    int instance = instanceExprs.get(type).evaluate(assignment);
    return new ClassInstance(type, instance);
  }

  @Override
  public BooleanFundamentalExpression isEqualTo(ObjectExpression<?, ?> expr) {
    // Guarded expressions do the comparison themselves, so the call is turned around.
    if(expr instanceof GuardedBasicExpression){
      return expr.isEqualTo(this);
    }
    else if(!(expr instanceof TypedObjectExpression)){
      return BooleanFundamentalExpression.FALSE;
    }
    else{
      final TypedObjectExpression that = (TypedObjectExpression) expr;    
      BooleanFundamentalExpression instanceEq = 
          ClassEncoding.ifTypeThenElse(BooleanFundamentalExpression.BUILDERINSTANCE, 
              typeExpr, instanceExprs.keySet(), 
              new ReflectionUtil.Converter<BooleanFundamentalExpression, Integer>(){ 
                @Override
                public BooleanFundamentalExpression convert(Integer type) {
                  FundamentalIntegerExpression thatInstance = that.instanceExprs.get(type);
                  // A type for which the other object has no entry cannot match.
                  if(thatInstance == null){
                    return BooleanFundamentalExpression.FALSE;
                  }
                  else{
                    return instanceExprs.get(type).isEqualTo(thatInstance); 
                  }
                }
              });  
      // if types are unequal, all instances that are non-null are unequal
      return typeExpr.isEqualTo(that.typeExpr).and(instanceEq);
    }    
  }

  @Override
  public Conditionable<TypedObjectExpression> getBuilder() {
    return BUILDERINSTANCE;
  }
  
  @Override
  public BooleanFundamentalExpression oclIsNew() {
    // For the chosen type, the condition is classEncoding.typeCountAtMost applied to that type and
    // its instance expression.
    return ClassEncoding.ifTypeThenElse(BooleanFundamentalExpression.BUILDERINSTANCE, 
        typeExpr, instanceExprs.keySet(), 
        new ReflectionUtil.Converter<BooleanFundamentalExpression, Integer>(){ 
          @Override
          public BooleanFundamentalExpression convert(Integer type) {
            return classEncoding.typeCountAtMost(type, instanceExprs.get(type));           
          }
        });
  }

  /**
   * Builds conditional objects: the type becomes an if-then-else of both types, and instance
   * entries are merged per key.
   */
  private static class TypedObjectBuilder implements Conditionable<TypedObjectExpression>{

    @Override
    public TypedObjectExpression ifThenElse(BooleanFundamentalExpression cond,
        TypedObjectExpression thenExpr, TypedObjectExpression elseExpr) {
      FundamentalIntegerExpression type = 
          FundamentalIntegerExpression.BUILDERINSTANCE.ifThenElse(
              cond, thenExpr.typeExpr, elseExpr.typeExpr);
      // combine instances with the same type
      Map<Integer, FundamentalIntegerExpression> instances = 
          new LinkedHashMap<Integer, FundamentalIntegerExpression>();
      for(Map.Entry<Integer, FundamentalIntegerExpression> entry : thenExpr.instanceExprs.entrySet()){
        // Example: then-branch keys {1,2} and else-branch keys {2,3}. Key 1 keeps the then-entry,
        // key 2 becomes if cond then the then-entry else the else-entry, and key 3 is added by the
        // loop below.
        FundamentalIntegerExpression elseInstance = elseExpr.instanceExprs.get(entry.getKey());
        if(elseInstance == null){
          instances.put(entry.getKey(), entry.getValue());
        }
        else{
          // both instances are non-null, need to combine
          FundamentalIntegerExpression ite = FundamentalIntegerExpression.BUILDERINSTANCE
            .ifThenElse(cond, entry.getValue(), elseInstance);
          instances.put(entry.getKey(), ite);
        }
      }
      // add instances from other branch
      for(Map.Entry<Integer, FundamentalIntegerExpression> entry : elseExpr.instanceExprs.entrySet()){
        if(!thenExpr.instanceExprs.containsKey(entry.getKey())){
          instances.put(entry.getKey(), entry.getValue());
        }
      }
      // The class encoding is taken from the then-branch.
      return new TypedObjectExpression(thenExpr.classEncoding, type, instances);
    }

    @Override
    public Conditionable<? super TypedObjectExpression> commonSuperType(Conditionable<?> that) {
      // Identity with the single builder instance keeps this builder; any other builder widens to
      // the guarded builder.
      if(this == that){
        return this; // must be the same builder!
      }
      else{
        return GuardedBasicExpression.GuardedBuilder.INSTANCE;
      }
    }
    
  }

}
