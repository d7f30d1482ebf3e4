package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * Class for execution of string valued OCL expressions. Java does not allow
 * multiple inheritance, therefore we have to delegate
 * collection operations to a SequenceCollection class.
 */
class OclStringExpression extends AbstractConstrainedExpression<OclStringExpression>
        implements ObjectExpression<OclStringExpression, StringExpressionImpl> {

    /**
     * Handles the two cases (then and else) for ifThenElse.
     * Reuses definitions from SequenceCollection.
     */
    static final StringExpressionBuilder BUILDERINSTANCE = new StringExpressionBuilder();

    /**
     * A sequence of integer values representing the Unicode code points
     * of the characters in this string. Using Unicode codepoints instead
     * of UTF16 strings allows adding arbitrary constraints on every
     * character in the string.
     */
    private SequenceCollection rep;

    /**
     * Create new expression backed by rep. There must be guaranteed that
     * it is consistent, no additional checks are done.
     */
    public OclStringExpression(SequenceCollection rep) {
        this.rep = rep;
    }

    @Override
    public StringExpressionImpl createOclExpression(
            BooleanFundamentalExpression record,
            BooleanFundamentalExpression definedness) {
        return new StringExpressionImpl(record, definedness, this);
    }

    @Override
    public Set<FreeVariable> getFreeVariables() {
        return rep.getFreeVariables();
    }

    @Override
    public Diagram getConstraint() {
        return rep.getConstraint();
    }

    @Override
    public OclStringExpression substitute(Map<FreeVariable, ? extends Diagram> substitutions) {
        // A new expression is returned, and this one keeps its old constraint.
        return new OclStringExpression(rep.substitute(substitutions));
    }

    @Override
    public OclStringExpression addConstraint(Diagram constraint) {
        return new OclStringExpression(rep.addConstraint(constraint));
    }

    @Override
    public Object evaluate(Map<FreeVariable, BigInteger> env) {
        // Each element of the evaluated sequence is one Unicode code point, not a UTF-16 unit, so
        // a supplementary character becomes a surrogate pair and the returned String can be longer
        // than s.size(). A value outside the code point range makes the String constructor throw
        // IllegalArgumentException. An empty sequence yields "".
        Collection<Integer> s = (Collection<Integer>) rep.evaluate(env);
        int[] codepoints = new int[s.size()];
        int i = 0;
        for (Integer c : s) {
            codepoints[i++] = c;
        }
        return new String(codepoints, 0, s.size());
    }

    @Override
    public BooleanFundamentalExpression isEqualTo(ObjectExpression<?, ?> f) {
        if (f instanceof GuardedBasicExpression) {
            // ...swap operands to use implementation from that class.
            return f.isEqualTo(this);
        }
        // Any other expression type is never equal to a string, so the result is the constant
        // FALSE rather than an undefined value.
        if (!(f instanceof OclStringExpression)) {
            return BooleanFundamentalExpression.FALSE;
        }
        OclStringExpression mf = (OclStringExpression) f;
        return rep.isEqualTo(mf.rep);
    }

    public static OclStringExpression getConstant(String value) {
        // Appending starts from the shared empty base, and each append returns a new sequence, so
        // the base is never changed. For example, "Hi" gives Seq{72, 105}, and an empty string
        // gives the empty sequence.
        SequenceCollection res = ExpressionFactory.emptyCollectionBase;
        for (int code : StringClassifier.toCodePoints(value)) {
            res = res.append(ExpressionFactory.getIntegerConstant(code));
        }
        return new OclStringExpression(res);
    }

    @Override
    public Conditionable<OclStringExpression> getBuilder() {
        return BUILDERINSTANCE;
    }

    /**
     * Return true iff expression is new object.
     * Translation of oclIsNew() operation.
     * Strings are simple datatypes and cannot be new objects.
     * @return expression expressing newness.
     */
    @Override
    public BooleanFundamentalExpression oclIsNew() {
        return BooleanFundamentalExpression.FALSE;
    }

    /**
     * Determine an OCL expression representing the concatenation
     * of this string and the argument in that order.
     * Translation of concat() operation.
     * @param arg another non-null OCL string argument,
     * <code>arg = {x1 , x2 ,..., x_m }.</code>
     * @return <code>Seq{x_1, .., x_n, x1,..., x_m}</code>
     */
    public OclStringExpression concat(OclStringExpression arg) {
        // The order matters: the characters of arg follow those of this string, so concat is not
        // commutative.
        return new OclStringExpression(rep.union(arg.rep));
    }

    /**
     * Size of string expression.
     * Translation of size() operation.
     * pre: <code>self</code> is defined.
     * @return size the number of characters in the
     * <code>self</code> string expression.
     */
    public FundamentalIntegerExpression size() {
        return rep.size();
    }

    /**
     * Translation of substring() operation.
     * Linear index!
     * pre: <code>0 &lt;= lb &lt; ub &lt; rep.size().</code>
     *
     * @param lb lower bound of substring interval
     * @param ub inclusive upper bound of substring interval
     * @return substring within interval <code>[lb, ub]</code>.
     */
    public OclStringExpression substring(FundamentalIntegerExpression lb,
            FundamentalIntegerExpression ub) {
        return new OclStringExpression(rep.subSequence(lb, ub));
    }

    /**
     * Character at specified position.
     * Translation of at() operation.
     * Returns a string expression holding the single character at that position.
     * pre: <code>0 &lt;= idx &lt; rep.size().</code>
     *
     * @param idx index of character to access
     * @return string expression of the character at index.
     */
    public OclStringExpression at(FundamentalIntegerExpression idx) {
        // Get unicode code point for character and convert it to a string
        // expression. Use sequence interface to make Iterable available.
        SequenceCollection s = ExpressionFactory.singletonBase(rep.at(idx)).asSequence();
        // The result is always a string of exactly one character.
        return new OclStringExpression(s);
    }

    static class StringExpressionBuilder implements Conditionable<OclStringExpression> {

        /**
         * The private constructor keeps BUILDERINSTANCE as the only instance, which lets
         * commonSuperType compare builders by identity.
         */
        private StringExpressionBuilder() {
        }

        /**
         * Selects between two string expressions depending on a condition.
         * @param c condition.
         * @param t expression evaluated in case c is true.
         * @param f expression evaluated in case c is false.
         * @return resulting string expression.
         */
        @Override
        public OclStringExpression ifThenElse(BooleanFundamentalExpression c, OclStringExpression t,
                OclStringExpression f) {
            SequenceCollection rep =
                    SequenceCollection.BUILDERINSTANCE.ifThenElse(c, t.rep, f.rep);
            return new OclStringExpression(rep);
        }

        @Override
        public Conditionable<? super OclStringExpression> commonSuperType(
                Conditionable<?> e) {
            // Two string builders combine to this builder. Any other builder widens to the guarded
            // builder, so mixed branches of ifThenElse fall back to GuardedBasicExpression.
            if (this == e) {
                return this;
            }
            return GuardedBasicExpression.GuardedBuilder.INSTANCE;
        }
    }
}
