/*
 * Adapts clone initialization to list and AttributeList types. It copies the PID list into an
 * array, runs BusinessLogic.initializeClones_2, and converts each clone's rule-modified values
 * into an AttributeList stored under its PID. PIDs whose rules changed nothing get no entry in
 * modifiedAttrsByPid.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.lanvebex.lifecycle.itf.ENOLifecycleBusinessLogicServicesAtCloningItf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessLogicExposedServices implements
		ENOLifecycleBusinessLogicServicesAtCloningItf {
	@Override
	public void initializeClones(Context context, String idCloningString,
			String moce, List<String> pidsOfClones,
			Map<String, AttributeList> modifiedAttrsByPid) throws Exception {

		// moce is passed on as the operation detail.
		BusinessLogic blServices = new BusinessLogic(context);

		String[] pids = new String[pidsOfClones.size()];
		for (int i = 0; i < pidsOfClones.size(); i++)
			pids[i] = pidsOfClones.get(i);

		Map<String, Map<String, IKweValue>> modifiedAttrsByPidConv = new HashMap<String, Map<String, IKweValue>>();
		blServices.initializeClones_2(context, idCloningString, moce, pids,
				modifiedAttrsByPidConv);

		for (Map.Entry<String, Map<String, IKweValue>> entry : modifiedAttrsByPidConv
				.entrySet()) {
			String objPid = entry.getKey();
			Map<String, IKweValue> map = entry.getValue();

			// Skipped so that only clones with at least one changed attribute are added to the
			// caller's map.
			if (map.size() == 0)
				continue;

			AttributeList atList = new AttributeList();
			modifiedAttrsByPid.put(objPid, atList);

			for (Map.Entry<String, IKweValue> entry2 : map.entrySet()) {
				String attName = entry2.getKey();
				// Keys of the form attribute[X] are reduced to X, so "attribute[Weight]" becomes
				// "Weight"; other keys are used unchanged.
				if (attName.startsWith("attribute["))
					attName = attName.substring("attribute[".length(),
							attName.length() - 1);
				Attribute att = null;
				IKweValue val = entry2.getValue();
				
				IKweType val_type = val.getType();
				
				
				// A list value becomes a multi-value attribute. Knowledge lists are indexed from
				// 1, so items 1 through GetSize are converted.
				if (val_type.isaKindOf("List"))
				{
					
					Object val_value = val.instanceValue();
					IKweList kweList = (IKweList)val_value;
					StringList listString = new StringList();
					for (int kwe_list_index = 1; kwe_list_index <= kweList.GetSize(); kwe_list_index++)
					{
						String strOut = convertToString(context, kweList.GetItem(kwe_list_index));
						listString.add(strOut);
					}
					att = new Attribute(new AttributeType(attName), listString);
				}
				else
				{
					String attValue = convertToString(context, val);
					att = new Attribute(new AttributeType(attName), attValue);
				}
				atList.add(att);
			}
		}

	}

	/**
	 * Uses the first matching kind in the order shown. Boolean gives "true" or "false", Integer
	 * and Enumere give the integer, and Real uses Double.toString, so 2.5 gives "2.5". String
	 * gives its value and Date uses the US-locale date format, with a null date yielding null. Any
	 * other kind falls back to stringValue.
	 */
	private String convertToString(Context context, IKweValue val) throws KweValueException, MatrixException
	{
		String attValue = null;
			
		com.lanvebex.knowledge_itfs.IKweType val_type = val.getType();
		
		if(val_type.isaKindOf("Boolean")){
			attValue = Boolean.toString(val.booleanValue());
		} else if(val_type.isaKindOf("Integer")){
			attValue = Integer.toString(val.intValue());
		} else if (val_type.isaKindOf("Enumere")){
			attValue = Integer.toString(val.intValue());
		} else if(val_type.isaKindOf("Real")){
			attValue = Double.toString(val.realValue());
		} else if(val_type.isaKindOf("String")){
			attValue = val.stringValue();
		}else if (val_type.isaKindOf("Date")){
			Date dateOut = val.dateValue();
			if(null != dateOut){
				SimpleDateFormat cal = (SimpleDateFormat)DateFormatUtil.initDateFormat(context, Locale.US).clone(); 
				attValue = cal.format(dateOut);
			}
		} else {
			attValue = val.stringValue();
		}
		return attValue;
	}
	
}
