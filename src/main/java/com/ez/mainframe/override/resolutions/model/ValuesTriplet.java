/*
 * Holds three values fixed at construction. equals and hashCode both go through Objects over all
 * three, so null members compare equal and triplets work as set elements, as in Resolution.values.
 */
package com.ez.mainframe.override.resolutions.model;

import java.util.Objects;

/**
 * Three values held together; two triplets are equal when their three values are.
 */
public class ValuesTriplet<A, B, C> {

	private final A first;
	private final B second;
	private final C third;

	public ValuesTriplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null; type arguments are erased and never compared.
		if (!(o instanceof ValuesTriplet)) {
			return false;
		}
		ValuesTriplet<?, ?, ?> t = (ValuesTriplet<?, ?, ?>) o;
		return Objects.equals(first, t.first) && Objects.equals(second, t.second)
				&& Objects.equals(third, t.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}
}
