package com.lanvebex.lifecycle.utils;

import java.util.function.Supplier;

/**
 * A value computed by its supplier on the first get(), then kept.
 */
public class Lazy<T> {
	private Supplier<? extends T> supplier;
	private T value;
	private volatile boolean computed = false;

	public Lazy(Supplier<? extends T> supplier) {
		this.supplier = supplier;
	}

	public T get() {
		// The volatile write of computed after value publishes value to threads that skip the
		// lock. Dropping the supplier releases whatever it captured.
		if (!computed) {
			synchronized (this) {
				if (!computed) {
					value = supplier.get();
					supplier = null;
					computed = true;
				}
			}
		}
		return value;
	}
}
