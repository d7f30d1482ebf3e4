/*
 * Classifies OCL strings by encoding them as sequences of Unicode code points through a base
 * sequence classifier. Each string variable hands its encoding and constraints to a sequence
 * variable from that classifier. Concrete strings are assigned by first converting them to code
 * point lists.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.FreeVariable;

class StringClassifier extends Classifier<OclStringExpression> {
  
  private Classifier<? extends SequenceCollection> baseClassifier;

  public StringClassifier(Classifier<? extends SequenceCollection> baseClassifier) {
    this.baseClassifier = baseClassifier;
  }

  @Override
  public SolverVariable<? extends OclStringExpression> createVariable(
      Set<FreeVariable> qualifiers, boolean isValid) {
    return new StringEncodingValue(qualifiers, isValid);
  }

  @Override
  Conditionable<OclStringExpression> getType() {
    return OclStringExpression.BUILDERINSTANCE;
  }
  
  /**
   * Walks by code point rather than by char, so a surrogate pair counts once; e.g. a string of one
   * supplementary character gives one entry, not two. An empty string gives an empty list.
   */
  static List<Integer> toCodePoints(String str){
    List<Integer> list = new ArrayList<Integer>();
    int i = 0;
    while(i < str.length()){
      list.add(str.codePointAt(i));
      i = str.offsetByCodePoints(i, 1);
    }
    return list;
  }

  private class StringEncodingValue extends VariableBase<OclStringExpression> {
    
    private SolverVariable<? extends SequenceCollection> delegate;
    
    public StringEncodingValue(Set<FreeVariable> qualifiers, boolean isValid) {
      delegate = baseClassifier.createVariable(qualifiers, isValid);
      // The string expression is built on the delegate's sequence expression, so it draws on the
      // delegate's solver variables.
      expression = new OclStringExpression(delegate.getExpression());
    }

    @Override
    public void assignWithMap(Object str, Map<FreeVariable, BigInteger> assignment) {
      // str must be a String, or the cast throws ClassCastException.
      delegate.assignWithMap(toCodePoints((String)str), assignment);
    }

    @Override
    public void addConstraints(Problem problem) {
      delegate.addConstraints(problem);
    }    
  }
}
