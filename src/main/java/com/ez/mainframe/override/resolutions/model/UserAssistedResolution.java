package com.ez.mainframe.override.resolutions.model;

/**
 * A resolution given by a user, always solved.
 */
public class UserAssistedResolution extends Resolution {

	@Override
	public boolean isManual() {
		return true;
	}

	/**
	 * Also solved: test isManual first to tell it from a compiler resolution.
	 */
	@Override
	public boolean isSolved() {
		return true;
	}
}
