/*
 * Serves ICVExpand by passing the request stream to a query runner built fresh on the stored
 * Context and returning its string result. expand uses CVExpand and expandMulti uses
 * CVMultiExpand.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.cv.query.expand.CVExpand;
import com.lanvebex.cv.query.multiexpand.CVMultiExpand;
import com.lanvebex.lifecycle.utils.IPCSLogger;
import com.lanvebex.lifecycle.utils.PCSLogger;

import java.io.InputStream;

import matrix.db.Context;

public class DefaultCVExpand implements ICVExpand
{
	private Context context;
	
	private IPCSLogger pcsLogger = new PCSLogger();
	
	public DefaultCVExpand(Context c)
	{
		context = c;
	}
	
	@Override
	public String expand(final InputStream inputstream) throws Exception
	{
		// Start and Stop share one logger field, so the label given here names the runner being
		// timed.
		pcsLogger.Start("CVExpand");
		CVExpand cvexpand = new CVExpand(context);
		String jsonResult = cvexpand.runString(inputstream);
		pcsLogger.Stop();
		
		return jsonResult;
	}
	
	@Override
	public String expandMulti(final InputStream inputstream) throws Exception
	{
		pcsLogger.Start("CVMultiExpand");
		CVMultiExpand cvexpand = new CVMultiExpand(context);
		String jsonResult = cvexpand.runString(inputstream);
		pcsLogger.Stop();
		
		return jsonResult;
	}
}
