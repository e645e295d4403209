package com.lanvebex.lifecycle.expand;

import java.util.Map;

class AttValueConverter implements IAttValueConverter {

	@Override
	public String convert(String sAttName, String sAttValue, Map<String, String> policyAtts) {
		// Status values are prefixed with the object's policy
		if(sAttName.equals("ds6w:status")) {
			sAttValue=policyAtts.get("policy")+"."+sAttValue;
		}
		return sAttValue;
	}

}
