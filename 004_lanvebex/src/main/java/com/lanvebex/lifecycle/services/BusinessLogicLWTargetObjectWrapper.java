/*
 * Wraps a KweInstanceAdapter so that attribute writes are kept in memory instead of being passed
 * to the wrapped object. setValueInternal resolves the attribute in the dictionary, first on the
 * class named by _type and then on the interfaces named by the extensions' supported types, and
 * setModifiedAttributes stores the value under a storage key. Reads look in that store first and
 * then fall back to the wrapped object. The inner extension wrapper shares the same two maps, so a
 * value written through an extension can be read back through the outer wrapper, and the reverse
 * also holds.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweInstanceExtension;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceAdapter;
import com.lanvebex.knowledge_itfs.KweInstanceExtensionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class BusinessLogicLWTargetObjectWrapper extends KweInstanceAdapter implements IKweInstance
{
	/**
	 * Presents one wrapped extension under one supported-type name. It reads and writes the outer
	 * instance's _mappedAttributesRealName and _modifiedAttributes, so pending values are shared
	 * with its owner.
	 */
	private class BusinessLogicLWTargetObjectExtensionWrapper extends KweInstanceExtensionAdapter implements IKweInstanceExtension
	{
		private IKweInstanceExtension _wrappedExtension = null;
		private BusinessLogicLWTargetObjectWrapper _owner = null;
		/**
		 * The prefix used to build "type.name" keys. It comes from the name of one supported type
		 * of the wrapped extension.
		 */
		private String _exttype = null;

		public BusinessLogicLWTargetObjectExtensionWrapper(BusinessLogicLWTargetObjectWrapper owner, 
				String extType, 
				IKweInstanceExtension extension)
		{
			super();
			_owner = owner;
			_exttype = extType;
			_wrappedExtension = extension;
		}

		@Override
		public String toString()
		{
			if (_owner != null)
			{
				return "BusinessLogicLWTargetObjectExtensionWrapper on " + _owner.toString();
			}
			else
			{
				return super.toString();
			}
		}

		@Override
		protected IKweValue getValueInternal(Object sourceChangeAction, String name)
		{
			// Pending values win over the wrapped extension. A name that already carries the
			// prefix is mapped directly; a bare name is looked up with the prefix added. For
			// example, with _exttype "XT", both "XT.Weight" and "Weight" reach the key
			// "attribute[XT.Weight]" once either has been set. A mapped name that has no stored
			// value falls through to the lookups below.
			if (name.startsWith(_exttype + ".") && 
					BusinessLogicLWTargetObjectWrapper.this._mappedAttributesRealName.containsKey(name))
			{
				String realName = BusinessLogicLWTargetObjectWrapper.this._mappedAttributesRealName.get(name);
				if (BusinessLogicLWTargetObjectWrapper.this._modifiedAttributes.containsKey(realName))
				{
					return BusinessLogicLWTargetObjectWrapper.this._modifiedAttributes.get(realName);
				}
			}
			else if (!name.startsWith(_exttype + ".") &&
					BusinessLogicLWTargetObjectWrapper.this._mappedAttributesRealName.containsKey(_exttype + "." + name))
			{
				String realName = BusinessLogicLWTargetObjectWrapper.this._mappedAttributesRealName.get(_exttype + "." + name);
				if (BusinessLogicLWTargetObjectWrapper.this._modifiedAttributes.containsKey(realName))
				{
					return BusinessLogicLWTargetObjectWrapper.this._modifiedAttributes.get(realName);
				}
			}

			// Fallback order: ask the extension with the name as given, then with the prefix
			// stripped, and finally ask the adapter base class.
			if (_wrappedExtension != null)
			{
				IKweValue xtVal = _wrappedExtension.getValue(sourceChangeAction, name);
				if (xtVal != null) return xtVal;
			}
			
			if (name.startsWith(_exttype + ".") && _wrappedExtension != null)
			{
				String pureName = name.substring((_exttype + ".").length());
				IKweValue xtVal = _wrappedExtension.getValue(sourceChangeAction, pureName);
				if (xtVal != null) return xtVal;
			}

			return super.getValueInternal(sourceChangeAction, name);
		}

		protected int setValueInternal(Object sourceChangeAction, String name, IKweValue value)
		{
			// Every write is stored under "attribute[XT.name]", whether or not the caller passed
			// the prefix. This matches the keys that getValueInternal maps. Nothing is forwarded
			// to the wrapped extension, and the result is always 0.
			if (name.startsWith(_exttype + "."))
			{
				BusinessLogicLWTargetObjectWrapper.this._mappedAttributesRealName.put(name, "attribute[" + name + "]");
				BusinessLogicLWTargetObjectWrapper.this._modifiedAttributes.put("attribute[" + name + "]", value);
			}
			else
			{
				BusinessLogicLWTargetObjectWrapper.this._mappedAttributesRealName.put(_exttype + "." + name, "attribute[" + _exttype + "." + name + "]");
				BusinessLogicLWTargetObjectWrapper.this._modifiedAttributes.put("attribute[" + _exttype + "." + name + "]", value);
			}
			return 0;
		}


		@Override
		protected IKweType[] listSupportedTypesInternal()
		{
			if (_wrappedExtension != null)
			{
				return _wrappedExtension.listSupportedTypes();
			}
			else
			{
				return super.listSupportedTypesInternal();
			}
		}

	}

	private Context _context = null;
	private IPLMDictionaryPublicItf _dictionary = null;
	private String _type = null;
	private KweInstanceAdapter _wrappedObject = null;
	/**
	 * Maps a name, as it was passed to a setter, to the key under which its value is stored in
	 * _modifiedAttributes. Entries are only ever added here, never removed.
	 */
	private Map<String, String> _mappedAttributesRealName = new HashMap<String, String>();
	/**
	 * Pending values, keyed either by the plain name or by "attribute[realName]". The inner
	 * extension wrappers write to this map too.
	 */
	private Map<String, IKweValue> _modifiedAttributes = new HashMap<String, IKweValue>();

	public BusinessLogicLWTargetObjectWrapper(Context ctx, IPLMDictionaryPublicItf itf, String type, KweInstanceAdapter adapter) throws MatrixException
	{
		super();
		_dictionary = itf;
		_type = type;
		_context = ctx;
		_wrappedObject = adapter;
	}

	@Override
	public String toString()
	{
		if (_wrappedObject != null)
		{
			return "BusinessLogicLWTargetObjectWrapper on " + _wrappedObject.toString();
		}
		else
		{
			return super.toString();
		}
	}

	/**
	 * Returns the live map, not a copy, so later writes show through it and callers can change it.
	 */
	public Map<String, IKweValue> getModifiedAttributes()
	{
		return _modifiedAttributes;
	}

	@Override
	protected IKweType getTypeInternal()
	{
		if (_wrappedObject != null)
		{
			return _wrappedObject.getType();
		}
		else
		{
			return super.getTypeInternal();
		}
	}


	@Override
	protected IKweValue getValueInternal(Object sourceChangeAction, String name)
	{
		// The name is translated through the mapping before the pending store is checked. The
		// wrapped object, however, is queried with the name exactly as the caller gave it.
		String AttrName = name;
		if (_mappedAttributesRealName.containsKey(name))
		{
			AttrName = _mappedAttributesRealName.get(name);
		}

		if (_modifiedAttributes.containsKey(AttrName))
		{
			return _modifiedAttributes.get(AttrName);
		}
		else
		{
			if (_wrappedObject != null)
			{
				IKweValue wrapVal = _wrappedObject.getValue(sourceChangeAction, name);
				if (wrapVal != null)
				{
					return wrapVal;
				}
			}

		}

		return super.getValueInternal(sourceChangeAction, name);
	}

	protected int setModifiedAttributes(Object sourceChangeAction, String name, IPLMDictionaryPublicAttributeItf attribute, IKweValue value)
	{
		// When the attribute is unknown or basic, the value is keyed by the given name and no
		// mapping is added. Otherwise it is keyed by "attribute[fullName]", and the given name is
		// mapped to that key so that reads by either form find it.
		if (attribute == null)
		{
			_modifiedAttributes.put(name, value);
		}
		else
		{
			if (attribute.isBasicAttribute())
			{
				_modifiedAttributes.put(name, value);
			}
			else
			{
				String realName = null;
				try
				{
					realName = attribute.getFullName(_context);
					// For a non-local attribute, a leading dot is dropped from the full name. For
					// example, ".Mass" becomes "Mass" and the key becomes "attribute[Mass]". If
					// getFullName throws, realName stays null and the plain name is used as the
					// key.
					if (!attribute.isLocalAttribute(_context))
					{
						if (realName.startsWith("."))
						{
							realName = realName.substring(1);
						}
					}
				} 
				catch (MatrixException e)
				{
				}
				if (realName == null)
				{
					_modifiedAttributes.put(name, value);
				}
				else
				{
					_mappedAttributesRealName.put(name, "attribute[" + realName + "]");
					_modifiedAttributes.put("attribute[" + realName + "]", value);
				}
			}
		}
		return 0;
	}

	/**
	 * Looks the attribute up on the class first. A MatrixException, or a missing class, leaves
	 * attribute null, and the search then continues in the extensions. The result is always 0,
	 * from setModifiedAttributes.
	 */
	protected int setValueInternal(Object sourceChangeAction, String name, IKweValue value)
	{

		// 1st lookup for this type if attribute exists
		IPLMDictionaryPublicAttributeItf attribute = null;
		try
		{
			IPLMDictionaryPublicClassItf clazz = _dictionary.getClass(_context, _type);
			if (clazz != null)
			{
				attribute = clazz.getAttribute(_context, name);
			}
		} 
		catch (MatrixException e)
		{
		}
		// Walks the extensions in order, skipping any null extension or null type list. The first
		// interface that defines the attribute ends both loops.
		if (attribute == null && _wrappedObject != null)
		{ 
			// 2nd lookup for extensions
			List<IKweInstanceExtension> xts = _wrappedObject.getExtensions();
			for (IKweInstanceExtension xt : xts)
			{
				if (xt == null)
				{
					continue;
				}
				IKweType[] supportedTypes = xt.listSupportedTypes();
				if (supportedTypes == null)
				{
					continue;
				}
				for (IKweType sup : supportedTypes)
				{
					String itfText = sup.getName();
					try
					{
						IPLMDictionaryPublicInterfaceItf itf = _dictionary.getInterface(_context, itfText);
						if (itf != null)
						{
							attribute = itf.getAttribute(_context, name);
						}
					}
					catch (MatrixException e)
					{
					}
					if (attribute != null)
					{
						break;
					}
				}
				if (attribute != null)
				{
					break;
				}
			}
		}

		return setModifiedAttributes(sourceChangeAction, name, attribute, value);
	}

	@Override
	protected boolean isSupportingTypeInternal(IKweType type)
	{
		if (_wrappedObject != null)
		{
			return _wrappedObject.isSupportingType(type);
		}
		else
		{
			return super.isSupportingTypeInternal(type);
		}
	}

	@Override
	protected IKweType[] listSupportedTypesInternal()
	{
		if (_wrappedObject != null)
		{
			return _wrappedObject.listSupportedTypes();
		}
		else
		{
			return super.listSupportedTypesInternal();
		}
	}


	@Override
	protected List<IKweInstanceExtension> getExtensionsInternal()
	{
		// Returns a new list each call, with one wrapper per supported type of each extension. An
		// extension that reports two types therefore appears twice, once under each prefix, and an
		// extension whose type list is null is left out.
		if (_wrappedObject != null)
		{
			List<IKweInstanceExtension> xts = _wrappedObject.getExtensions();
			List<IKweInstanceExtension> retXt = new ArrayList<IKweInstanceExtension>();
			for (IKweInstanceExtension xt : xts)
			{
				IKweType[] supportedTypes = xt.listSupportedTypes();
				if (supportedTypes == null)
				{
					continue;
				}
				for (IKweType sup : supportedTypes)
				{
					String itfText = sup.getName();
					retXt.add(new BusinessLogicLWTargetObjectExtensionWrapper(this, itfText, xt));
				}
			}
			return retXt;
		}
		else
		{
			return super.getExtensionsInternal();
		}
	}


	@Override
	public Object getRealObject()
	{
		if (_wrappedObject != null)
		{
			return _wrappedObject.getRealObject();
		}
		else
		{
			return super.getRealObject();
		}
	}

}
