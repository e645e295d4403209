package com.lanvebex.lifecycle.utils;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import matrix.util.MatrixException;

/**
 * <pre>
 * JSON parser that can pull fields from JSON having prior knowledge of the structure of the json string
 * Reflects on class, reads @JSONPath annotation of each field and then automatically sets the value of field
 * based on extracted value
 * 
 * Missing optional properties (see @JSONPath annotation) do not throw;
 * the field is then left unchanged
 * </pre>
 *
 */
public class JSONPathParser {

	/**
	 * Parses the given JSON string and sets the values from JSON path
	 */
	public static <T> T parse(String json, Class<T> klass)
			throws InstantiationException, IllegalAccessException, MatrixException {
		JSONObject root = new JSONObject(json);

		return parse(root, klass);
	}

	public static <T> T parse(JSONObject root, Class<T> klass)
			throws InstantiationException, IllegalAccessException, MatrixException {
		// klass needs an accessible no-argument constructor, and fields without a matching value
		// keep their initial value.
		T classInstance = klass.newInstance();
		parse2(root, classInstance);

		return classInstance;
	}

	/**
	 * Recursively pulls values from JSON and sets them to `classInstance` fields
	 */
	private static <T> void parse2(JSONObject currentJson, T classInstance)
			throws MatrixException, IllegalAccessException, InstantiationException {
		// Only public fields are considered, inherited ones included.
		Class c = classInstance.getClass();

		JSONObject root = currentJson;

		// Iterate over all the fields of the instance
		for (Field f : c.getFields()) {

			// Get interested in just the ones that have JSONPath annotations
			if (!f.isAnnotationPresent(JSONPath.class))
				continue;

			JSONPath ann = f.getAnnotation(JSONPath.class);
			// A path like "a.b.c" walks objects a and b, then reads leaf c and converts it by the
			// annotation's type. Types other than string, id, bool, boolean, int and array leave
			// the field unset.
			String[] segments = ann.path().split("\\.");
			String type = ann.type();
			Class arrType = ann.arrayType();
			boolean optional = ann.optional();
			JSONObject tmp;
			int i = 0;
			tmp = root;
			for (String path : segments) {
				String[] pathParts = path.split("\\[");
				// With "items[2].id", "id" is collected from every element of "items" and the one
				// at index 2 is stored. The array segment must not be the last one, and segments
				// after the following one are ignored.
				if (pathParts.length > 1) { // Array element: name[index] followed by the sub path
					int index = Integer.parseInt(pathParts[1].replaceAll("\\]", ""), 10);
					f.set(classInstance, parseDynamicArray(tmp.getJSONArray(pathParts[0]), segments[i + 1], type)[index]);
					break;
				}
				if (i + 1 < segments.length) { // Non leaf
					// A missing optional branch stops the walk and leaves the field unchanged.
					if (!tmp.contains(path) && optional) {
						break;
					}
					tmp = tmp.getJSONObject(path);
				} else { // leaf
					if (!tmp.contains(path) && optional) {
						continue;
					}
					if (type.equals("string")) {
						f.set(classInstance, tmp.get(path).toString());
					} else if (type.equals("id")) { // An Enovia ID is a special type of string
						String strValue = (String) tmp.get(path);
						EnoviaID value = EnoviaID.parse(strValue);
						f.set(classInstance, value);
					} else if (type.equals("bool") || type.equals("boolean")) {
						boolean value = Boolean.parseBoolean(tmp.get(path).toString());
						f.set(classInstance, value);
					} else if (type.equals("int")) {
						f.set(classInstance, Integer.parseInt(tmp.get(path).toString()));
					} else if (type.equals("array")) {
						JSONArray a = tmp.getJSONArray(path);
						Object value = parseArray(a, arrType);
						f.set(classInstance, value);
					}
				}

				i = i + 1;
			}
		}
	}

	/**
	 * Parses a JSONArray into a Java array of given klass
	 * <pre>
	 * @param arr JSON source array
	 * @param klass Target array's element class
	 * </pre>
	 */
	private static Object parseArray(JSONArray arr, Class klass)
			throws InstantiationException, IllegalAccessException, MatrixException {
		Object out = Array.newInstance(klass, arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			// Element classes also need a no-argument constructor. For String, the empty instance
			// is replaced by the element's text.
			Object o = klass.newInstance();
			Array.set(out, i, o);

			if (klass.getName().equals("java.lang.String"))
				((String[]) out)[i] = arr.get(i).toString();
			else
				parse2(arr.getJSONObject(i), o);
		}

		return out;
	}

	private static <T> T[] parseDynamicArray(JSONArray arr, String subPath, String subPathType)
			throws InstantiationException, IllegalAccessException, MatrixException {
		Object[] out = (Object[]) Array.newInstance(Object.class, arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			String ID = arr.getJSONObject(i).getString(subPath);
			Object val;
			if (subPathType.equals("id"))
				val = EnoviaID.parse(ID);
			else
				val = ID;
			Array.set(out, i, val);
		}

		return (T[]) out;
	}
}
