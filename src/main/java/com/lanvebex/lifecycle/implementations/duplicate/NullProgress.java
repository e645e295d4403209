/*
 * Progress tracker that discards every report. All update, result and error methods are empty.
 * getCurrent returns the single ProgressData built in the constructor, so callers always see the
 * same object, with whatever values a fresh ProgressData has.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.asyncOperation.ProgressData;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgress;
import com.matrixone.apps.domain.util.FrameworkException;

public class NullProgress implements IProgress{
	/**
	 * Created once and never replaced or changed by this class.
	 */
	private ProgressData progressData;
	
	public NullProgress() {
		progressData = new ProgressData();
	}
	
	@Override
	public void update(ProgressData progressData) throws FrameworkException {
		
	}
	
	@Override
	public void setResult(String result) throws FrameworkException {
	
	}
	
	@Override
	public void setError(String error) throws FrameworkException {
	
	}
	
	@Override
	public void updateMessage(String message) throws FrameworkException {
	
	}
	
	@Override
	public void updateProgress(int processedObjects, int totalObjects) throws FrameworkException {
	
	}
	
	@Override
	public void updateTotalObjects(int totalObjects) throws FrameworkException {
	
	}
	
	@Override
	public ProgressData getCurrent() throws FrameworkException {
		return progressData;
	}
	
}
