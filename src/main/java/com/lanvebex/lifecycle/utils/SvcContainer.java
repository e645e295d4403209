/*
 * Registers services by class, either as ready instances or as implementation classes built on
 * demand. resolve returns the instance registered for a class. Otherwise it creates the mapped
 * implementation through its no-argument constructor and caches it, so later calls share one
 * object. create seeds a container with the Context under its own runtime class and with an
 * IContext wrapper around it.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import matrix.db.Context;

public class SvcContainer implements Cloneable
{
    Map<Class, Object> _instanceMap = new HashMap<>();
    Map<Class, Class> _typeMap = new HashMap<>();

    public static SvcContainer create(Context ctx) {
        SvcContainer cont = new SvcContainer();
        cont.registerInstance(ctx.getClass(), ctx);
        cont.registerInstance(IContext.class, new DefaultContext(ctx));
        return cont;
    }

    @Override
    public SvcContainer clone() throws CloneNotSupportedException {
        SvcContainer svcContainer = (SvcContainer)super.clone();

        // The maps are copied, so registrations on the clone do not affect this container, but the
        // registered objects themselves are shared.
        svcContainer._instanceMap = new HashMap<>(this._instanceMap);
        svcContainer._typeMap = new HashMap<>(this._typeMap);

        return svcContainer;
    }

    public void registerInstance(Class cls, Object instance) {
        _instanceMap.put(cls, instance);
    }

    public void registerType(Class cls, Class implCls) {
        _typeMap.put(cls, implCls);
    }

    public boolean isRegistered(Class cls) {
        Object instance = _instanceMap.get(cls);

        if (instance == null)
            return (_typeMap.get(cls) != null);

        return true;
    }

    public <T> T resolve(Class cls) {
        Object instance = _instanceMap.get(cls);

        if (instance == null) {
            Class implCls = _typeMap.get(cls);

            if (implCls != null) {
                try {
                    instance = Class.forName(implCls.getName()).newInstance();
                    _instanceMap.put(cls, instance);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return (T)instance;
    }

    /**
     * The supplier's result is returned but not stored, so the supplier runs on every call for a
     * class with nothing registered.
     */
    public <T> T resolve(Class cls, Supplier<T> fn) {
        Object instance = resolve(cls);

        if (instance != null)
            return (T)instance;

        return fn.get();
    }

    /**
     * Entries from cont replace any existing entries with the same key.
     */
    public void addAll(SvcContainer cont) {
        _instanceMap.putAll(cont._instanceMap);
        _typeMap.putAll(cont._typeMap);
    }
}
