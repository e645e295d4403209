/*
 * Serves ICVExpand through the single CVExpandV2 runner, which is built on the stored Context for
 * each call and timed under one logger label. Multi requests take the same path as single ones.
 */
package com.lanvebex.lifecycle.expand;

import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.lifecycle.utils.IPCSLogger;
import com.lanvebex.lifecycle.utils.PCSLogger;

import java.io.InputStream;

import matrix.db.Context;

public class DefaultCVExpandV2 implements ICVExpand
{
	private IPCSLogger pcsLogger;
	private Context context;
	
	public DefaultCVExpandV2(Context context)
	{
		pcsLogger = new PCSLogger();
		this.context = context;
	}
	
	@Override
	public String expand(InputStream inputstream) throws Exception
	{
		pcsLogger.Start("CVExpandV2");
		String jsonResult = new CVExpandV2(context).runString(inputstream);
		pcsLogger.Stop();
		
		return jsonResult;
	}
	
	@Override
	public String expandMulti(InputStream inputstream) throws Exception
	{
		// Multi input gets no separate handling, so it is run and timed exactly like a single
		// expand.
		return expand(inputstream);
	}
}
