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

/**
 * Wrapper class on top of KweTarget in order to implement special attributes
 * visibility features in BusinessLogic dialog This wrapper mostly forwards to
 * the wrapped object but can also:
 * - change the value of one attribute returned by the wrapped object
 * - return a value for an attribute not managed by the wrapped object.
 *
 * This class essentially enables to modify value retrieved by core on top of server.
 */
public class BusinessLogicLWTargetObjectWrapper extends KweInstanceAdapter implements IKweInstance
{
	/**
	 * Wrapper on extensions of KweTarget
	 */
	private class BusinessLogicLWTargetObjectExtensionWrapper extends KweInstanceExtensionAdapter implements IKweInstanceExtension
	{
		/**
		 * Extension to wrap
		 */
		private IKweInstanceExtension _wrappedExtension = null;

		/**
		 * The owning BusinessLogicLWTargetObjectWrapper that hosts the extension
		 */
		private BusinessLogicLWTargetObjectWrapper _owner = null;

		/**
		 * Type of extension
		 */
		private String _exttype = null;

		/**
		 * Constructor
		 * @param owner Our owing server Wrapper on KweTarget
		 * @param exttype type of extension
		 * @param extension the wrapped extension
		 */
		public BusinessLogicLWTargetObjectExtensionWrapper(BusinessLogicLWTargetObjectWrapper owner, String exttype,
				                                           IKweInstanceExtension extension) {
			this._owner = owner;
			this._exttype = exttype;
			this._wrappedExtension = extension;
		}

		/**
		 * To String.
		 */
		@Override
		public String toString() {
			if (this._owner != null)
			{
				return "BusinessLogicLWTargetObjectExtensionWrapper on "
						+ _owner.toString();
			}
			return super.toString();
		}

		/**
		 * get values.
		 */
		@Override
		protected IKweValue getValueInternal(Object realObject, String attributeName)
		{
			// 1st: return modified value if any (modified even if same
			// extension): very specific scenario, but has to be checked first.
			if (attributeName.startsWith(_exttype + ".")
				&& _mappedAttributesRealName
				.containsKey(attributeName))
			{
				// A qualified name such as "Ext.Weight" maps to the key its value is stored under
				// in the owner's _modifiedAttributes, e.g. "attribute[Ext.Weight]". A stored value
				// wins over anything the wrapped extension would return.
				String mapped_name = _mappedAttributesRealName
						.get(attributeName);

				if (_modifiedAttributes.containsKey(mapped_name))
				{
					return _modifiedAttributes.get(mapped_name);
				}
			}
			else
			{
				if (!attributeName.startsWith(_exttype + ".")
					&& _mappedAttributesRealName.containsKey(_exttype
							+ "." + attributeName))
				{
					// A short name is qualified with this wrapper's extension type before the
					// lookup. So "Weight" read through the "Ext" wrapper finds the value stored
					// for "Ext.Weight".
					String mapped_name = _mappedAttributesRealName
							.get(_exttype + "."
									+ attributeName);

					if (_modifiedAttributes.containsKey(mapped_name))
					{
						return _modifiedAttributes.get(mapped_name);
					}
				}
			}

			//2nd: try to get original value with same attribute name one one hand,
			// and with short name for attribute when original one has type as prefix.
			if (this._wrappedExtension != null)
			{
				// The wrapped extension is asked first with the name as given. A null result falls
				// through to the next attempt.
				IKweValue returnV = this._wrappedExtension.getValue(
						realObject, attributeName);

				if (returnV != null) {
					return returnV;
				}
			}
			if (attributeName.startsWith(this._exttype + ".")
					&& this._wrappedExtension != null)
			{
				// The "exttype." prefix is stripped and the wrapped extension is asked again, e.g.
				// "Ext.Weight" becomes "Weight".
				String shortAttName = attributeName
						.substring((this._exttype + ".").length());

				IKweValue returnV = this._wrappedExtension.getValue(
						realObject, shortAttName);

				if (returnV != null) {
					return returnV;
				}
			}

			// 3rd: return not modified value
			return super.getValueInternal(realObject, attributeName);
		}

		/**
		 * The value is never passed to the wrapped extension. It is recorded in the owner's maps,
		 * which all extension wrappers of one owner share, under the type-qualified name. Reads by
		 * short or qualified name then both find it. This method always returns 0.
		 */
		protected int setValueInternal(Object realObject, String attributeName, IKweValue value) {
			if (attributeName.startsWith(this._exttype + "."))
			{
				_mappedAttributesRealName.put(attributeName, "attribute["
						+ attributeName + "]");

				_modifiedAttributes.put("attribute[" + attributeName
						+ "]", value);

			}
			else
			{
				_mappedAttributesRealName.put(this._exttype + "."
						+ attributeName, "attribute[" + this._exttype + "."
								+ attributeName + "]");

				_modifiedAttributes.put("attribute[" + this._exttype + "."
						+ attributeName + "]", value);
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
			return super.listSupportedTypesInternal();
		}
	}

	/**
	 * Context.
	 */
	private Context _context = null;

	/**
	 * dictionary.
	 */
	private IPLMDictionaryPublicItf _dictionary = null;

	/**
	 * Type.
	 */
	private String _type = null;

	/**
	 * Wrapped object.
	 */
	private KweInstanceAdapter _wrappedObject = null;

	/**
	 * mapping between short name to wrapped object used with actual name found server side.
	 */
	private Map<String, String> _mappedAttributesRealName = new HashMap<>();

	/**
	 * map values.
	 * Key is real name (as expected server side to call setAttribute).
	 * value is the value.
	 */
	private Map<String, IKweValue> _modifiedAttributes = new HashMap<>();

	/**
	 * Constructor.
	 * @param context
	 * @param dictionary
	 * @param type to wrap
	 * @param wrappedObject
	 * @throws MatrixException
	 */
	public BusinessLogicLWTargetObjectWrapper(Context context, IPLMDictionaryPublicItf dictionary, String type,
			                                 KweInstanceAdapter wrappedObject) throws MatrixException {
		this._dictionary = dictionary;
		this._type = type;

		this._context = context;
		this._wrappedObject = wrappedObject;
	}

	@Override
	public String toString()
	{
		if (this._wrappedObject != null)
		{
			return "BusinessLogicLWTargetObjectWrapper on "
					+ _wrappedObject.toString();
		}
		return super.toString();
	}

	/**
	 * Returns the live map, not a copy. Keys are either "attribute[fullName]" for resolved
	 * non-basic attributes or the name exactly as it was set.
	 */
	public Map<String, IKweValue> getModifiedAttributes()
	{
		return this._modifiedAttributes;
	}

	@Override
	protected IKweType getTypeInternal()
	{
		if (this._wrappedObject != null)
		{
			return this._wrappedObject.getType();
		}
		return super.getTypeInternal();
	}

	@Override
	protected IKweValue getValueInternal(Object realObject, String attributeName)
	{

		// 1st: return modified value if any
		String real_attribute_name = attributeName;

		// Set-time lookups may have mapped the caller's name to a real-name key. Names that were
		// never mapped are looked up as given, which matches basic or unresolved attributes stored
		// under their plain name.
		if (this._mappedAttributesRealName.containsKey(attributeName))
		{
			real_attribute_name = this._mappedAttributesRealName.get(attributeName);
		}
		if (_modifiedAttributes.containsKey(real_attribute_name))
		{
			return _modifiedAttributes.get(real_attribute_name);
		}

		// 2nd: try to get original value with same attribute name
		if (this._wrappedObject != null)
		{
			// Only when nothing was set locally is the wrapped object consulted. A null from it
			// falls back to the adapter default.
			IKweValue returnV = this._wrappedObject.getValue(
					realObject, attributeName);

			if (returnV != null)
			{
				return returnV;
			}
		}

		// 3rd: return not modified value
		return super.getValueInternal(realObject, attributeName);
	}

	/**
	 * Storage key rule: with no descriptor, or with a basic attribute, the value goes under the
	 * name as given. Otherwise it goes under "attribute[fullName]" and the given name is mapped to
	 * that key. For a non-local attribute a leading "." is dropped, e.g. ".Weight" gives
	 * "attribute[Weight]". If getFullName throws, the plain name is used. If only isLocalAttribute
	 * throws, the full name is kept unstripped. Always returns 0.
	 */
	protected int setModifiedAttributes(Object realObject, String attributeName,
			                            IPLMDictionaryPublicAttributeItf attInterface, IKweValue value) {
		if (attInterface == null)
		{
			_modifiedAttributes.put(attributeName, value);
		}
		else if (attInterface.isBasicAttribute())
		{
			_modifiedAttributes.put(attributeName, value);
		}
		else
		{
			String attFullName = null;
			try
			{
				attFullName = attInterface.getFullName(_context);
				if ((!attInterface.isLocalAttribute(_context))
					  && attFullName.startsWith("."))
				{
					attFullName = attFullName.substring(1);
				}
			}
			catch (MatrixException e)
			{

			}

			if (attFullName == null)
			{
				_modifiedAttributes.put(attributeName, value);
			}
			else
			{
				_mappedAttributesRealName.put(attributeName, "attribute["
						+ attFullName + "]");

				_modifiedAttributes.put("attribute[" + attFullName + "]", value);
			}
		}

		return 0;
	}

	/**
	 * Attribute lookup order: first the class of _type, then the interface named by each supported
	 * type of each wrapped extension, with the first hit winning. Dictionary errors count as not
	 * found, and the value is still recorded under its plain name.
	 */
	protected int setValueInternal(Object realObject, String attributeName, IKweValue value) {
		IPLMDictionaryPublicAttributeItf att = null;
		try
		{
			IPLMDictionaryPublicClassItf classItf = _dictionary.getClass(_context, _type);

			if (classItf != null)
			{
				att = classItf.getAttribute(_context, attributeName);
			}
		} catch (MatrixException e) {
		}

		if (att == null)
		{
			if (_wrappedObject != null)
			{
				List<IKweInstanceExtension> list_extensions = _wrappedObject
						.getExtensions();

				for (IKweInstanceExtension obj_extension : list_extensions)
				{
					if (obj_extension == null)
					{
						continue;
					}

					IKweType[] list_extension_types = obj_extension.listSupportedTypes();

					if (list_extension_types == null)
					{
						continue;
					}

					for (IKweType type : list_extension_types)
					{
						String extension_type_name = type.getName();

						try
						{
							IPLMDictionaryPublicInterfaceItf intf = _dictionary.getInterface(_context, extension_type_name);

							if (intf != null)
							{
								att = intf.getAttribute(_context, attributeName);
							}
						} catch (MatrixException e) {
						}

						if (att != null)
						{
							break;
						}
					}

					if (att != null)
					{
						break;
					}
				}
			}
		}
		return setModifiedAttributes(realObject, attributeName, att, value);
 	}

	@Override
	protected boolean isSupportingTypeInternal(IKweType type)
	{
		if (this._wrappedObject != null)
		{
			return this._wrappedObject.isSupportingType(type);
		}
		return super.isSupportingTypeInternal(type);
	}

	@Override
	protected IKweType[] listSupportedTypesInternal()
	{
		if (this._wrappedObject != null)
		{
			return this._wrappedObject.listSupportedTypes();
		}
		return super.listSupportedTypesInternal();
	}

	@Override
	protected List<IKweInstanceExtension> getExtensionsInternal()
	{
		if (this._wrappedObject != null)
		{
			List<IKweInstanceExtension> list_extension_wrappeds = this._wrappedObject.getExtensions();
			List<IKweInstanceExtension> list_extension_rets = new ArrayList<>();

			for (IKweInstanceExtension obj_extension_wrapped : list_extension_wrappeds)
			{
				IKweType[] list_extension_types = obj_extension_wrapped
						.listSupportedTypes();

				if (list_extension_types == null)
				{
					continue;
				}

				for (IKweType type : list_extension_types)
				{
					String extension_type_name = type.getName();

					// One wrapper is created per supported type of each extension, so an extension
					// with two types appears twice, each with its own prefix. Extensions with no
					// type list are dropped. New wrappers are built on every call but all share
					// this owner's maps.
					BusinessLogicLWTargetObjectExtensionWrapper obj_extension_ret = new BusinessLogicLWTargetObjectExtensionWrapper(this, extension_type_name, obj_extension_wrapped);

					list_extension_rets.add(obj_extension_ret);
				}
			}

			return list_extension_rets;
		}

		return super.getExtensionsInternal();
	}

	@Override
	public Object getRealObject()
	{
		if (this._wrappedObject != null)
		{
			return this._wrappedObject.getRealObject();
		}

		return super.getRealObject();
	}

	/**
	 * Public access to setValueInternal with the same storage rules. Always returns 0.
	 */
	public int setValueExternal(Object realObject, String attributeName, IKweValue value) {
		return setValueInternal(realObject, attributeName, value);
	}
}
