/*
 * Outcome of one progress read: running progress, an error, or a final result.
 */
package com.lanvebex.lifecycle.asyncOperation;

public class ProgressReaderData {
	public boolean isProgress;
	public boolean isError;
	public ProgressData progressData;
	public String result;
	public String errorMessage;
	}
