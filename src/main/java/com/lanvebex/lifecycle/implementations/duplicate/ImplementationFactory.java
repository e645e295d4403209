/*
 * Resolves which classes implement duplication for the objects in a request. It filters the
 * request under the Duplicate command and pairs each report entry with null. It then instantiates
 * each listed implementation class by name and pairs the instance with its JSON entry. All
 * instances built in one call share a single NLSHelper.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IImplementationFactory;
import com.lanvebex.lifecycle.itf.ENOLifecycleDuplicateItf;
import com.lanvebex.lifecycle.services.IGetImplementation;
import com.lanvebex.lifecycle.services.LifecycleCommandManager;
import com.lanvebex.lifecycle.services.NLSHelper;
import com.lanvebex.lifecycle.utils.Pair;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class ImplementationFactory implements IImplementationFactory {

  @Override
  public List<Pair<Object, JSONObject>> get(Context ctx, JSONObject json) throws Exception {
    // Delegates with a null implementation lookup.
    return this.get(ctx, json, null);
  }

  @Override
  public List<Pair<Object, JSONObject>> get(Context ctx, JSONObject json, IGetImplementation getImplementation) throws Exception {

    List<Pair<Object, JSONObject>> list = new ArrayList<Pair<Object, JSONObject>>();

    JSONObject out = LifecycleCommandManager.FilterObjectsByImplementation(ctx, json, "Duplicate", getImplementation);

    JSONArray ja = out.getJSONArray("report");
    for (int i = 0; i < ja.length(); i++) {
      // Report entries come first in the list, each paired with a null object, so callers must
      // check the first element of a pair before using it.
      list.add(new Pair<Object, JSONObject>(null, ja.getJSONObject(i)));
    }

    JSONArray jobj = (JSONArray)out.get("results");
    NLSHelper helper = new NLSHelper();

    for (int i = 0, l = jobj.length(); i < l; i++) {
      JSONObject jimpl = jobj.getJSONObject(i);

      String impl = jimpl.getString("implementation");
      ENOLifecycleDuplicateItf duplicateObject = null;

      // An unknown class name throws ClassNotFoundException, which ends the whole call and
      // discards the pairs built so far.
      Class<?> clazz = Class.forName(impl);

      // The (Context, NLSHelper) constructor is tried first. Any failure there, including one
      // thrown inside that constructor, falls back to the no-argument constructor. If that also
      // fails, its exception is rethrown.
      try {
        Constructor<?> ctor = clazz.getConstructor(Context.class, NLSHelper.class);
        duplicateObject = (ENOLifecycleDuplicateItf)ctor.newInstance(ctx, helper);
      } catch (Exception e) {
        
        try {
          Constructor<?> ctor = clazz.getConstructor();
          duplicateObject = (ENOLifecycleDuplicateItf)ctor.newInstance();
        } catch (Exception e2) {
          System.out.println("ERROR : failed to instanciate " + impl);
          throw e2;
        }
        
        
      }

      list.add(new Pair<Object, JSONObject>(duplicateObject, jimpl));
    }

    return list;
  }

}
