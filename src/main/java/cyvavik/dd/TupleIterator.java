package cyvavik.dd;

import java.util.SortedSet;

/**
 * Used to iterate over the diagram nodes necessary to construct a complete boolean
 * expression for free variables.
 */
final class TupleIterator {
	private int[] idx, radids;
	private int[][] mult;
	private int[] offset;

	private int sz;

	/**
	 * Walks all tuples of the variable levels in appl as a mixed-radix counter, lowest level
	 * fastest, and keeps each argument's index into its own array in offset.
	 */
	TupleIterator(BoundsVisitor depInfo, Diagram appl, Diagram... argList) {
		final SortedSet<Integer> totalIds = appl.variableLevels();
		int[] varSz;
		int varsSeen, valCtr, uVarCtr, varId;

		// Record the size of every variable used in the entries
		idx = new int[totalIds.size()+1];
		// Levels are 1-based, so level n uses slot n - 1.
		varSz = new int[totalIds.isEmpty() ? 0 : totalIds.last()];
		valCtr = uVarCtr = 0;

		for (IntVariable var : appl.variables()) {
			int size = var.evaluate(depInfo);

			varSz[var.level() - 1] = size;
		}

		// Radix of each variable level
		radids = new int[idx.length];
		varsSeen = 1;
		uVarCtr = 0;
		sz = 1;

		for (Integer id : totalIds) {
			radids[uVarCtr] = varSz[id - 1];
			varsSeen *= radids[uVarCtr];

			uVarCtr++;
		}

		// Sentinel radix so that the last counter never wraps around
		radids[uVarCtr] = Integer.MAX_VALUE;
		
		// The number of tuples is the product of the level sizes; with no levels it is 1.
		sz = varsSeen;

		// Construct the array index -> memory index multipliers 
		mult = new int[idx.length][argList.length];
		for (int ctr = 0; ctr < argList.length; ctr++) {
			int multBase = 1;
			varId = 0;
			valCtr = 0;

			// Compute the multiplier for each memory slot
			int[] memDim = new int[varSz.length];
			for (Integer id : argList[ctr].variableLevels()) {
				memDim[id - 1] = multBase;
				multBase *= varSz[id - 1];
			}

			// Compute the stride across each dimension
			for (Integer id : totalIds) {
				int blockSz = memDim[id - 1];
				// mult[level][arg] is how far the argument's index moves when this level's digit
				// rises and all lower digits wrap to 0. For levels of size 2 and 3 and an argument
				// over both, index = i0 + 2*i1, so mult is 1 for level 0 and 2 - 1 = 1 for level
				// 1.
				int strideLen = blockSz - varId;

				mult[valCtr][ctr] = strideLen;

				varId += blockSz * (radids[valCtr] - 1);
				valCtr++;
			}
		}

		// Offsets start at 0 for the all-zero tuple.
		offset = new int[argList.length];
	}

	public void advance() {
		int updIndex = 0;

		// Increase the current element by one but check for index exhaustion
		do {
			idx[updIndex]++;
			if (idx[updIndex] == radids[updIndex]) {
				idx[updIndex] = 0;
				updIndex++;
			} else {
				break;
			}
		} while (true);

		// The sentinel row of mult is never filled and stays zero, so advancing past the last
		// tuple leaves the offsets unchanged.
		int[] stride = mult[updIndex];
		for (int ctr = 0; ctr < offset.length; ctr++) {
			offset[ctr] += stride[ctr];
		}
	}

	public int offsetOf(int id) {
		return offset[id];
	}

	public int size() {
		return sz;
	}
}
