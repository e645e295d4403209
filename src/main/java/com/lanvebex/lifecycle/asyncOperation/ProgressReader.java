/*
 * Reads a progress record by key and classifies it as a final result, an error or ongoing
 * progress.
 */
package com.lanvebex.lifecycle.asyncOperation;

import com.lanvebex.lifecycle.asyncOperation.implementations.DefaultProgressDb;
import com.lanvebex.lifecycle.asyncOperation.interfaces.IProgressDb;
import com.lanvebex.lifecycle.services.IContext;
import com.lanvebex.lifecycle.utils.ILogger;
import com.lanvebex.lifecycle.utils.Logger;
import com.lanvebex.lifecycle.utils.SvcContainer;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;

import matrix.db.Context;

public class ProgressReader {
	private ILogger logger = new Logger();
	private SvcContainer container;
	private Context context;
	
	public ProgressReader(Context context) {
		this.container = new SvcContainer();
		this.context = context;
	}
	
	/**
	 * The context comes from an IContext registered in the container; without one it stays null.
	 */
	public ProgressReader(SvcContainer container) {
		this.container = container;
		IContext icontext = this.container.resolve(IContext.class);
		if(null != icontext)
			this.context = icontext.get();
	}
	
	/**
	 * Parses the stored text as a JSON object; the result and error branches delete the record, so
	 * a finished outcome can be read only once.
	 */
	public ProgressReaderData read(String key) throws FrameworkException {
		
		IProgressDb progressDb = this.container.resolve(IProgressDb.class, () -> {return new DefaultProgressDb(this.context);});
		
		ProgressReaderData progressData = new ProgressReaderData();
		String strData = progressDb.read(key);

		JsonReader jrdr = Json.createReader(new StringReader(strData)); 
		JsonObject contJson = jrdr.readObject();
		jrdr.close();
		
		JsonString  jsonStr = contJson.getJsonString("result");
		JsonString  jsonError = contJson.getJsonString("error");
		if(jsonStr != null) { 
			progressData.result = jsonStr.getString();
			this.logger.Log("ProgressReader - Result - Deleting progress with key:%s", key);
			progressDb.delete(key);
		}
		else if(jsonError != null) {
			progressData.isError = true;
			progressData.errorMessage =  jsonError.getString();
			this.logger.Log("ProgressReader - Error - Deleting progress with key:%s", key);
			progressDb.delete(key);				
		}
		else 
		{							
			progressData.isProgress = true;
			JsonNumber  total = contJson.getJsonNumber("total");
			JsonNumber  current = contJson.getJsonNumber("current");
			JsonNumber  totalObjects = contJson.getJsonNumber("totalObjects");
			JsonString  message = contJson.getJsonString("message");
			JsonString  currentMessage = contJson.getJsonString("currentMessage");
			
			progressData.progressData = new ProgressData();
			progressData.progressData.total = total.intValue();
			progressData.progressData.current = current.intValue();
			progressData.progressData.totalObjects = totalObjects.intValue();
			progressData.progressData.message = 	message.getString();
			progressData.progressData.currentMessage = currentMessage.getString();	
		}	
	
		
		return progressData;
	}
}
