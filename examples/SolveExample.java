import cyvavik.oclsolve.BooleanExpression;
import cyvavik.oclsolve.ClassTranslatorBase;
import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.ExpressionFactory;
import cyvavik.oclsolve.IntegerExpression;
import cyvavik.oclsolve.Multiplicity;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.Variable;

/**
 * Finds integers x and y with x + y = total and y at most 4, where total is a given constant, with
 * x as small as possible, and a boolean that tells whether x is greater than y.
 */
public class SolveExample {

	public static void main(String[] args) {
		// Integers of 8 bits: from -128 to 127. The translator knows no classes.
		ClassifierFactory<String> factory = new ClassTranslatorBase<String, String>().createClassifierFactory(8);

		Variable<?> x = factory.getIntegerType(Multiplicity.DEFAULT).newVariable();
		Variable<?> y = factory.getIntegerType(Multiplicity.DEFAULT).newVariable();
		Variable<?> greater = factory.getBooleanType(Multiplicity.DEFAULT).newVariable();
		Constant<?> total = factory.getIntegerType(Multiplicity.DEFAULT).newConstant();
		total.assignValue(10);

		IntegerExpression xe = (IntegerExpression) x.getExpression();
		IntegerExpression ye = (IntegerExpression) y.getExpression();
		BooleanExpression greatere = (BooleanExpression) greater.getExpression();

		Problem problem = new Problem();
		problem.addConstraint(xe.plus(ye).oclIsEqualTo((IntegerExpression) total.getExpression()));
		problem.addConstraint(ye.leq(ExpressionFactory.getIntegerConstant(4)));
		problem.addConstraint(greatere.oclIsEqualTo(xe.greaterThan(ye)));
		problem.minimize(xe);

		if (problem.solve()) {
			System.out.println("x = " + xe.evaluate() + ", y = " + ye.evaluate() + ", x > y: " + greatere.evaluate());
		} else {
			System.out.println("no solution");
		}
	}
}
