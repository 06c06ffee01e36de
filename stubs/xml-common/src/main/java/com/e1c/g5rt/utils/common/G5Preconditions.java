// Stand-in for the runtime's argument checks.
package com.e1c.g5rt.utils.common;

import com.google.common.base.Preconditions;

public final class G5Preconditions {

	private G5Preconditions() {
	}

	/**
	 * Rejects a null argument with an IllegalArgumentException.
	 */
	public static void checkArgumentNotNull(Object argument) {
		Preconditions.checkArgument(argument != null, "argument must not be null");
	}

	public static void checkArgumentsNotNull(Object... arguments) {
		for (Object argument : arguments) {
			checkArgumentNotNull(argument);
		}
	}

}
