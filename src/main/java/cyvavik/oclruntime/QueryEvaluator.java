package cyvavik.oclruntime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.Variable;

/**
 * Represents the symbolic evaluator for queries.
 * 
 * 
 * @param <K> Type of keys for entries in the returned results.
 */
public class QueryEvaluator<K> extends ModelBridge {	
	private Map<K, ? extends Expression> expressions;
	private Map<K, Object> results;

	public QueryEvaluator(ClassifierFactory<String> factory, PropertyContainer<PropertyID, String> container,
	                      Constant<?> constant, List<Constant<? extends Expression>> arguments,
			Variable<? extends Expression> result, Problem problem, Map<K, ? extends Expression> expressions) {
		// With no property ids, only fields that have a property are converted.
		super(factory, container, Collections.<PropertyID>emptySet(), constant, arguments, result, problem);
		this.expressions = expressions;
	}

	/**
	 * Solves the query for the given call and stores the value of each expression.
	 * 
	 * @param self
	 *            target of the call
	 * @param arguments
	 *            the values of the call's arguments
	 */
	public void evaluate(Object self, Object... arguments) {
		// The solve must come before the loop, since each expression is evaluated against the
		// solved model.
		evaluateWith(self, arguments);
		
		// A fresh map per call drops the results of an earlier call; entries keep the order of
		// expressions.
		results = new LinkedHashMap<>();
		for (Map.Entry<K, ? extends Expression> e : expressions.entrySet()) {
			K key = e.getKey();
			Expression expr = e.getValue();
			Object value = toJava(expr.evaluate());
			results.put(key, value);
		}
	}
	
	public Object getResult(K key) {
		// Unknown keys give null; before the first evaluate the map itself is null and this throws
		// NullPointerException.
		return results.get(key);
	}

	/**
	 * Returning false sends every collected field value to the output property as well.
	 */
	@Override
	boolean matchesResult(PropertyID propertyId, Object object) {
		// All properties are output of the query evaluator.
		return false;
	}	
}
