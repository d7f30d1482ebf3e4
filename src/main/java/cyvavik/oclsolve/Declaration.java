/*
 * Something that adds its definitions to a Problem, and can be serialized.
 */
package cyvavik.oclsolve;

import java.io.Serializable;

public interface Declaration extends Serializable {

	public void addToProblem(Problem problem);

}
