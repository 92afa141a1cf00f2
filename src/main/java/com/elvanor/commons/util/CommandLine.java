package com.elvanor.commons.util;

/**
 * Reads flags from command-line arguments.
 */
public class CommandLine {

	/**
	 * Returns the argument that follows the given flag, or null when the flag is absent or is the
	 * last argument.
	 */
	public static String getParameter(String name, String[] args) {
		for (int i = 0; i < args.length - 1; i++) {
			if (name.equals(args[i])) {
				return args[i + 1];
			}
		}
		return null;
	}

}
