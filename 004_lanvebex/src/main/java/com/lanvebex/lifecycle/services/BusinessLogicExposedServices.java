/*
 * Runs the business-logic engine on a cloned lifecycle and turns the values it returns into Matrix
 * attributes. Both initializeClones overloads build a BusinessLogic on the caller's context and
 * pass it the clone ids. The list overload then reads back a map of typed values keyed by physical
 * id and fills the caller's newLifecycleAttributes map. convertToString renders each scalar value,
 * and each item of a list value, as text.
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
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessLogicExposedServices implements ENOLifecycleBusinessLogicServicesAtCloningItf {

	/**
	 * Each map key becomes the first BLInput argument and its value the second, in the map's
	 * iteration order; null is passed where the new lifecycle id would go.
	 */
	public void initializeClones(Context context, String orignalLifecycleLogicalId, String newLifecycleLogicalId, Map<String, String> newLifecycleParentChildLogicalIds) throws Exception {
		IBusinessLogic businessLogic = new BusinessLogic(context);
		BLInput[] input  = new BLInput[newLifecycleParentChildLogicalIds.size()];
		int i=0;
		for ( Map.Entry<String, String> entry : newLifecycleParentChildLogicalIds.entrySet() ) {
			input[i++] = new BLInput(entry.getKey(), entry.getValue());
		}
		businessLogic.initializeClones_2( context, orignalLifecycleLogicalId, null, input);
	}


	@Override
	/*
	 *  (non-Javadoc)
	 * @see com.lanvebex.lifecycle.itf.ENOLifecycleBusinessLogicServicesAtCloningItf#initializeClones(matrix.db.Context, java.lang.String, java.lang.String, java.util.List, java.util.Map)
	 */
	public void initializeClones(Context context, String orignalLifecycleLogicalId,
			String newLifecycleLogicalId, List<String> newLifecycleParentChildLogicalIds,
			Map<String, AttributeList> newLifecycleAttributes) throws Exception {

		BusinessLogic businessLogic = new BusinessLogic(context);
		// Copies the ids into an array in list order, since initializeClones_2 takes an array
		// here.
		String[] keys = new String[newLifecycleParentChildLogicalIds.size()];
		for (int i  =0; i < newLifecycleParentChildLogicalIds.size(); i++)
		{
			keys[i] = newLifecycleParentChildLogicalIds.get(i);
		}
		// Passed in empty and read after the call as the engine's output, keyed by physical id and
		// then by attribute name.
		Map<String, Map<String, IKweValue>> knewAttsMap = new HashMap<String, Map<String, IKweValue>>();
		businessLogic.initializeClones_2( context, orignalLifecycleLogicalId, newLifecycleLogicalId, keys, knewAttsMap);
		
		// Convert knewAtts in Matrix attribute list 
		Set<Entry<String, Map<String, IKweValue>>> knewAttributesList = knewAttsMap.entrySet();
		for ( Entry<String, Map<String, IKweValue> > entry : knewAttributesList ) {
			String physicalid = entry.getKey();
			Map<String, IKweValue> curAtts = entry.getValue();
			// An id whose map is empty gets no entry at all in newLifecycleAttributes, not an
			// empty AttributeList.
			if ( curAtts.size() == 0 ) {
				//No attributes => No returns
				continue;
			}
			
			// Create new attributes for current Physical ID.
			AttributeList curNewAtts = new AttributeList();
			// The list is stored before it is filled; the loop below adds to this same object, so
			// the stored entry ends up holding every attribute.
			newLifecycleAttributes.put(physicalid, curNewAtts);
			Set<Entry<String, IKweValue> > attributeList = curAtts.entrySet();
			for( Entry<String, IKweValue> attribute : attributeList){
				String pureAttName =  attribute.getKey();
				// Strips the select wrapper, so "attribute[X]" becomes "X"; names without the
				// prefix are used unchanged.
				if ( pureAttName.startsWith("attribute[")) {
					pureAttName = pureAttName.substring("attribute[".length(), pureAttName.length()-1); 
				}
	    		IKweValue value = attribute.getValue();
	    		IKweType type = value.getType();
	    		Attribute oneAtt=null;
	    		
	    		if ( type.isaKindOf("List")) { 
	    			// remember of type  value is encapsulate in case of list 
	    			IKweList list = (IKweList)(value.instanceValue());
	    			StringList strList = new StringList( );
	    			// List items are read from index 1 up to GetSize inclusive; an empty list
	    			// gives an attribute with an empty StringList.
	    			for ( int j=1 ; j<=list.GetSize(); j++)
	    			{
		    			String tempValue = convertToString(context, list.GetItem(j));
		    			strList.add(tempValue);
	    			}
	    			oneAtt = new  Attribute( new AttributeType( pureAttName), strList);	    			
	    		}
	    		else {
	    			String strAttValue = convertToString(context, value);
	    			oneAtt = new  Attribute( new AttributeType( pureAttName), strAttValue);
	    		}
	    		
	    		curNewAtts.add( oneAtt);
			}
		}
	}

	/**
	 * Conversion Value type to String in order to populate Matrix attribute
	 * @param context the context
	 * @param value element to convert
	 * @return String representation of the input 
	 * @throws KweValueException exception with BusinessLogic Engine
	 * @throws MatrixException exception in case format problem
	 */
	private String convertToString(Context context, IKweValue value) throws KweValueException, MatrixException {
		IKweType type = value.getType();
		String result = null;
		// Kinds are tested in this order and the first match wins; an "Enumere" value is written
		// as its integer, and any unmatched kind falls back to stringValue.
		if (type.isaKindOf("Boolean")) {
			result = Boolean.toString( value.booleanValue());
		}
		else if (type.isaKindOf("Integer")) {
			result = Integer.toString( value.intValue());
		} else if (type.isaKindOf("Enumere")) {
			result = Integer.toString( value.intValue());
		} else if (type.isaKindOf("Real")) {
			result = Double.toString( value.realValue());
		} else if (type.isaKindOf("String")) {
			result = value.stringValue();
		} else if (type.isaKindOf("Date")) {
			Date date = value.dateValue();
			if ( null != date ) {
				// Formats with a copy of the context's US-locale date format, so the object the
				// utility returns is not used directly; a null date leaves the result null.
				result = ((SimpleDateFormat) DateFormatUtil.initDateFormat(context, Locale.US).clone()).format(date);
			}
		}
		else {
			result = value.stringValue();
		}
		return result;
	}
}
