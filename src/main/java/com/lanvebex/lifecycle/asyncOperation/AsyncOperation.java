/*
 * Runs a long operation on a pool thread and tracks it through a progress record keyed by a
 * generated identifier. start writes an initial entry, gives a cloned context to the worker, which
 * calls the supplied function inside a transaction, and returns the key at once so callers can
 * poll for it. When the function ends, its outcome is stored in the progress record, unless the
 * record has metadata, which the code logs as a switch to background; then a notification is sent
 * and the record is deleted. The logger and the progress helpers are resolved from the service
 * container, with lambdas that build default implementations.
 */
package com.lanvebex.lifecycle.asyncOperation;

import com.lanvebex.lifecycle.asyncOperation.implementations.DefaultProgessIdGen;
import com.lanvebex.lifecycle.asyncOperation.implementations.DefaultProgress;
import com.lanvebex.lifecycle.asyncOperation.implementations.DefaultProgressDb;
import com.lanvebex.lifecycle.asyncOperation.interfaces.AsyncOperationFunction;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgessIdGen;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgress;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgressDb;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.services.NotificationServices;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.lanvebex.lifecycle.utils.ThreadPoolWithContextClassLoader;
import com.lanvebex.lifecycle.utils.Transaction;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;

public class  AsyncOperation {	
	SvcContainer svcContainer;
	ILogger logger;	
	/**
	 * Used by sendNotif as the notification command; every instance reports as the duplicate
	 * command.
	 */
	NotificationServices.BackgroundNotificationCommand command = NotificationServices.BackgroundNotificationCommand.Duplicate;
	
	public AsyncOperation() {	
		svcContainer = new SvcContainer();
		init();
	}
	
	public AsyncOperation(SvcContainer svcContainer) {	
		this.svcContainer = svcContainer;
		init();
	}
	
	public String start(IContext context, String payload, AsyncOperationFunction function) throws FrameworkException {
		String resultIdentifier = this.svcContainer.resolve(IProgessIdGen.class, () -> {return new DefaultProgessIdGen();}).generate();
		this.logger.Log("Asyncop start, key=%s", resultIdentifier);
	
		// A short-lived clone writes the first entry and is shut down in the finally block even
		// when the write throws, so it never outlives this call.
		IContext progressContext = context.clone();
		IProgress progress = createProgressWriter(progressContext, resultIdentifier);
		ProgressData data = new ProgressData();
		data.message = "Initializing...";
		try {
			progress.update(data);
		}
		finally {
			try {
				progressContext.shutdown();
			} catch (MatrixException e) {
				logger.catching(e);
			}
		}
		
		//separate context for the worker thread, shut down when it ends
		IContext bcgContext = context.clone();
		ThreadPoolWithContextClassLoader.create().submit(() -> {
			logger.Log("Asyncop - thread entry ");
			// Progress writes go through their own clone, apart from bcgContext, which the
			// transaction and the function use.
			IContext bcgProgressContext = bcgContext.clone();
			IProgress progressBackground = createProgressWriter(bcgProgressContext.get(), resultIdentifier);
			try(Transaction transaction = new Transaction(bcgContext, true, true)) {
				
				//start function
				AsyncOperationResult opResult =  function.start(bcgContext, payload, progressBackground);
				boolean isOpSuccess = opResult.success;
				
				logger.Log("Asyncop - function completed %s", isOpSuccess ? "sucessfully" : "with faiure");
				
				// On success the transaction has to commit before completion is reported; a failed
				// commit is reported as a failure instead.
				if(isOpSuccess)
				{	
					progressBackground.updateMessage("Updating database");
					
					// When the commit fails, a backgrounded operation gets a failure notification
					// and its record is deleted, otherwise the commit error is stored for the
					// poller; the return skips the success path below.
					if(!transaction.Commit()) {
						String commitError = "Operation reported success but transaction could NOT be committed!";
						logger.Log(commitError);
					
						if(this.completeInBackground(bcgContext, resultIdentifier)) {
							this.sendNotif(bcgContext, false);
							this.deleteProgressDb(bcgContext, resultIdentifier);
						}
						else {
							progressBackground.setError(commitError);
						}
						return;
					}
					
					// Success path: a backgrounded operation is notified and its record removed,
					// otherwise the function's payload is stored as the result for the poller to
					// read.
					if(this.completeInBackground(bcgContext, resultIdentifier)) {
						this.sendNotif(bcgContext, true);
						this.deleteProgressDb(bcgContext, resultIdentifier);
					}
					else {
						progressBackground.setResult(opResult.payload);
					}
				} 				
				else {
					// A function failure stores its payload as the error text, and no commit is
					// attempted.
					progressBackground.setError(opResult.payload);
				}
			}
			catch(Exception e) {
				System.out.println("Asyncop worker thread exception:");
				System.out.println(e.getMessage());
				logger.catching(e);	
				try {
					// Falls back to toString when the exception has no message, so the stored
					// error text is not null; a failure while writing it is only logged.
					progressBackground.setError(e.getMessage() != null ? e.getMessage() : e.toString());
				} catch (Exception ex) {
					logger.catching(ex);
				}
			}		
			finally {
				// Both worker contexts are shut down whatever the outcome, each in its own try so
				// that one failure does not skip the other.
				try {
					bcgContext.shutdown();
				} catch (MatrixException e) {
					logger.catching(e);
				}
				try {
					bcgProgressContext.shutdown();
				} catch (MatrixException e) {
					logger.catching(e);
				}
			}
		});
		// Returned while the worker may still be running; callers pass this key to
		// ProgressReader.read.
		return resultIdentifier;
	}
	
	private IProgress createProgressWriter(IContext cxt, String id) {
		return createProgressWriter(cxt.get(), id);
	}
	
	private IProgressDb createProgressDb(Context cxt) {
		IProgressDb progressDb = this.svcContainer.resolve(IProgressDb.class, () -> {return new DefaultProgressDb(cxt);});
		return progressDb;
	}
 	
	/**
	 * Wraps a progress database on the given context in a writer bound to the key IDAsync.
	 */
	private IProgress createProgressWriter(Context cxt, String IDAsync) {
		IProgress progressWriter = this.svcContainer.resolve(IProgress.class,  () -> {return new DefaultProgress(createProgressDb(cxt), IDAsync);});
		return progressWriter;
	}
	
	private void deleteProgressDb(IContext bcgCxt, String keyCurrent) {
		IProgressDb progressDb = this.createProgressDb(bcgCxt.get());
		
		//delete result db
		try {
			progressDb.delete(keyCurrent);
		} catch (FrameworkException e) {
			logger.catching(e);
		}
	}
	
	/**
	 * True only when readMeta returns a non-empty string for the key; a read error is logged and
	 * counts as false, so the outcome is then written to the progress record.
	 */
	private boolean completeInBackground(IContext bcgCxt, String keyCurrent) {
		IProgressDb progressDb = this.createProgressDb(bcgCxt.get());
		
		boolean bRet = false;
		try {
			bRet = progressDb.readMeta(keyCurrent).length() > 0;
			if(bRet)
				logger.Log("Progress for %s switched to background.", keyCurrent);
		} catch (FrameworkException e) {
			logger.catching(e);
		}			
		
		return bRet;
	}	
	
	private void sendNotif(IContext bcgCxt, boolean bSuccess) {
		logger.Log("Sending notification for \"%s\"", bSuccess ? "success" : "failure");
		try {
			NotificationServices.sendBackgroundNotification(bcgCxt.get(), command, bSuccess ? NotificationServices.BackgroundNotificationStatus.Success : NotificationServices.BackgroundNotificationStatus.Failure);	
		} catch (Exception e) {
			logger.catching(e);
		}	
	}	
		
	private void init() {
		this.logger = svcContainer.resolve(ILogger.class, () -> { return new Logger(); });
	}
}
