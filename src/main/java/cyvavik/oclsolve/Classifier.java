package cyvavik.oclsolve;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import cyvavik.dd.FreeVariable;

/**
 * The base class of all types from which variables and constants can be created.
 */
abstract public class Classifier<T extends Expression> implements Serializable {
	
	/**
	 * The constructor is package-private, so only classes in this package can define new
	 * classifiers.
	 */
	Classifier() {}
	
	/**
	 * Creates a non-constant variable from this type.
	 */
	public Variable<? extends T> newVariable() {
		// With an empty set of free variables, the new variable depends on no other solver
		// variable.
		return createVariable(Collections.<FreeVariable>emptySet(), false);
	}
	
	/**
	 * Creates a constant from this type.
	 */
	public Constant<? extends T> newConstant() {
		// This is the same call as newVariable except that isConstant is true.
		return createVariable(Collections.<FreeVariable>emptySet(), true);
	}
	
	/**
	 * Creates a variable or constant of this type.
	 * @param freeVariables the variables the created object may depend on.
	 * @param isConstant indicates whether the created object is a variable or constant.
	 */
	abstract SolverVariable<? extends T> createVariable(Set<FreeVariable> freeVariables, boolean isConstant);
	
	/**
	 * Returns the type used for choosing between expressions of this classifier.
	 */
	abstract Conditionable<T> getType();
	
}
