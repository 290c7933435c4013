package com.ez.mainframe.override.resolutions.model;

/**
 * A resolution found by the compiler, solved or not.
 */
public class CompilerResolution extends Resolution {

	private final boolean solved;

	public CompilerResolution(boolean solved) {
		// Fixed at construction; unlike a user-assisted resolution, this one may be unsolved.
		this.solved = solved;
	}

	@Override
	public boolean isManual() {
		return false;
	}

	@Override
	public boolean isSolved() {
		return solved;
	}
}
