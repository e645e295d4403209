/*
 * A two-field value with final fields, equal to another Pair when both components are equal by
 * Objects.equals, nulls included, so it can key a HashMap.
 */
package com.lanvebex.lifecycle.utils;

import java.util.Objects;

public final class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <F, S> Pair<F, S> create(F first, S second) {
		return new Pair<>(first, second);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof Pair))
			return false;
		Pair<?, ?> pair = (Pair<?, ?>) other;
		return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
