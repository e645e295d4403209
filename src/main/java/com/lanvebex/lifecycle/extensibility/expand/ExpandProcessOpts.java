package com.lanvebex.lifecycle.extensibility.expand;

/**
 * All fields are public.  You can override the default values via a constructor instance.  Alternatively it can be set at runtime via this object.
 *
 */
public class ExpandProcessOpts {
	/**
	 * Defaults: chunks of 2500, sequential expand, at most 4 threads. No field is range-checked
	 * here.
	 */
	public int chunkSize = 2500;
	public boolean concurrentExpand = false;
	public int maxThreads = 4;

	public ExpandProcessOpts() {}

	public ExpandProcessOpts(int chunkSize, boolean concurrentExpand, int maxThreads) {
		this.chunkSize = chunkSize;
		this.concurrentExpand = concurrentExpand;
		this.maxThreads = maxThreads;
	}
}
