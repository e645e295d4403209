/*
 * Looks up the parent of a type in the core dictionary, which is obtained from the factory at
 * construction.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;

import java.util.Optional;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DefaultEnoviaDerivedTypeInfo implements IEnoviaDerivedTypeInfo
{
	private Context context;
	IPLMDictionaryCoreItf dic;

	public DefaultEnoviaDerivedTypeInfo(Context context)
	{
		this.context = context;
		this.dic = new IPLMDictionaryCoreFactory().getDictionary();
	}

	@Override
	public Optional<String> GetParentType(String typeName) throws MatrixException
	{
		// A null class or a null parent gives an empty Optional, and otherwise the parent's name
		// is returned. Callers can therefore walk upward until the result is empty.
		IPLMDictionaryCoreEntityItf typeClass = dic.getClass(context, typeName);
		IPLMDictionaryCoreEntityItf parentClass = null;
		if (typeClass != null)
			parentClass = typeClass.getParent(context);

		return parentClass == null ? Optional.empty() : Optional.of(parentClass.getName());
	}
}
