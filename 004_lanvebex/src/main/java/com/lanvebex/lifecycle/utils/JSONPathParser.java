/*
 * Fills objects from JSON by reflection, driven by JSONPath annotations on public fields. parse
 * creates the target through its no-argument constructor and hands it to parse2. parse2 walks the
 * dotted path of each annotated field through nested objects and converts the leaf by the
 * annotation's type. parseArray builds typed arrays and recurses into parse2 for each element that
 * is not a String. parseDynamicArray serves bracketed path segments by collecting one key from
 * every array element.
 */
package com.lanvebex.lifecycle.utils;

import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import matrix.util.MatrixException;

public class JSONPathParser {

    public static <T extends Object> T parse(String json, Class<T> type) throws InstantiationException, IllegalAccessException, MatrixException {
        return parse(new JSONObject(json), type);
    }

    public static <T extends Object> T parse(JSONObject json, Class<T> type) throws InstantiationException, IllegalAccessException, MatrixException {
        // The target type needs an accessible no-argument constructor; only its public fields,
        // inherited ones included, are filled.
        T instance = type.newInstance();
        parse2(json, instance);
        return instance;
    }

    private static <T extends Object> void parse2(JSONObject json, T object) throws MatrixException, IllegalAccessException, InstantiationException {

        for(Field field : object.getClass().getFields()) {
            if(field .isAnnotationPresent(JSONPath.class)) {
                JSONPath annotation = field.getAnnotation(JSONPath.class);

                String path = annotation.path();
                String type = annotation.type();
                Class elementType = annotation.arrayType();
                boolean optional = annotation.optional();

                // Path example: a.b.c descends into a, then into b, and reads c as the leaf.
                String[] components = path.split("\\."); //$NON-NLS-1$

                int currentIndex = 0;
                JSONObject currentObject = json;

                for(String component : components) {

                    String[] parts = component.split("\\["); //$NON-NLS-1$

                    // A bracket segment such as items[1] in items[1].id collects the id value of
                    // every element in items, assigns the one at index 1 and stops the walk, so it
                    // needs a following segment.
                    if(parts.length > 1) {

                        int index = Integer.parseInt(parts[1].replaceAll("\\]", ""), 10); //$NON-NLS-1$ //$NON-NLS-2$

                        Object[] dynamic = parseDynamicArray(currentObject.getJSONArray(parts[0]), components[currentIndex + 1], type);

                        field.set(object, dynamic[index]);
                        break;

                    } else {

                        if(currentIndex + 1 < components.length) {

                            // A missing intermediate object on an optional path ends the walk and
                            // leaves the field at the value the constructor gave it.
                            if(!currentObject.contains(component) && optional) {
                                break;
                            }
                            currentObject = currentObject.getJSONObject(component);

                        } else {

                            // Handle optional nodes not being present
                            if(currentObject.contains(component) || !optional) {

                                // Converts the leaf by the annotation type; a missing optional
                                // leaf is skipped, and a type other than string, id, bool, boolean
                                // or array assigns nothing.
                                if(type.equals("string")) { //$NON-NLS-1$
                                    field.set(object, currentObject.get(component).toString());
                                } else if(type.equals("id")) { //$NON-NLS-1$
                                    field.set(object, EnoviaID.parse((String)currentObject.get(component)));
                                } else if(type.equals("bool") || type.equals("boolean")) { //$NON-NLS-1$ //$NON-NLS-2$
                                    field.set(object, Boolean.parseBoolean(currentObject.get(component).toString()));
                                } else if(type.equals("array")) { //$NON-NLS-1$
                                    field.set(object, parseArray(currentObject.getJSONArray(component), elementType));
                                }
                            }
                        }
                    }

                    // Keeps currentIndex on the segment being processed, so that a bracket segment
                    // can read the next one.
                    currentIndex++;
                }
            }
        }
    }

    private static Object parseArray(JSONArray json, Class elementType) throws InstantiationException, IllegalAccessException, MatrixException {

        // Creates an array of the annotated element type with one slot per JSON element; each slot
        // first receives a new instance, so the element type needs a no-argument constructor.
        Object array = (Object)Array.newInstance(elementType, json.length());

        for(int i=0; i<json.length(); i++) {
            Object object = elementType.newInstance();
            Array.set(array, i, object);

            // String elements take the text of the JSON element; any other type is filled by
            // recursing into parse2 with the matching JSON object.
            if(elementType.getName().equals("java.lang.String")) { //$NON-NLS-1$
                ((String[])array)[i] = json.get(i).toString();
            } else {
                parse2(json.getJSONObject(i), object);
            }
        }

        return array;
    }

    private static <T extends Object> T[] parseDynamicArray(JSONArray json, String key, String type) throws InstantiationException, IllegalAccessException, MatrixException {

        // The runtime type is Object[] whatever T is; the values are the key's strings, converted
        // through EnoviaID.parse when the type is id.
        Object array = Array.newInstance(Object.class, json.length());

        for(int i=0; i<json.length(); i++) {
            String value = json.getJSONObject(i).getString(key);
            Object convertedValue;

            if(type.equals("id")) {
                convertedValue = EnoviaID.parse(value);
            } else {
                convertedValue = value;
            }

            Array.set(array, i, convertedValue);
        }

        return (T[])array;
    }
}
