/*
 * Wraps Gson to turn JSON text or UTF-8 bytes into a model object, a list or a string-to-string
 * map. It also provides a helper that captures a generic type argument as a Class. Each parse
 * creates its own Gson instance, and every parse error is printed and returned as null instead of
 * thrown, so callers must check results for null.
 */
package com.im.imlogic;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonIOException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMJsonHelper {

    /**
     * Returns null for empty input, a null class, or JSON that Gson rejects; otherwise it returns
     * the model that Gson builds for clazz.
     */
    public static <T> T modelFromJson(final String json, final Class<T> clazz) {
        if(json == null || json.isEmpty())
            return null;
        if(clazz == null)
            return null;

        T model = null;
        try {
            Gson gson  = new Gson();
            model   = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return model;
    }

    public static <T> List<T> listFromJson(final String json) {
        if(json == null || json.isEmpty())
            return null;

        List<T> models = null;
        try {
            Gson gson = new Gson();
            models  = gson.fromJson(json, new TypeToken<List<T>>(){}.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Expects a JSON object with string values; for example {"a":"1"} yields a map holding key a
     * with value 1. Empty input or a parse error gives null.
     */
    public static Map<String, String> toStringKVMap(final String body) {
        if(body == null || body.isEmpty())
            return null;

        Map<String, String> map		= null;
        try {
            Gson gson	= new Gson();
            map							= gson.fromJson(body, new TypeToken<HashMap<String, String>>(){}.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return map;
    }

    public static Map<String, String> toStringKVMap(final byte[] body) {
        if(body == null || body.length <= 0)
            return null;

        String jsonstr 		= null;
        try {
            // If decoding fails, jsonstr stays null, and the String overload then returns null as
            // well.
            jsonstr			= new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return toStringKVMap(jsonstr);
    }
    
    /**
     * The type is taken from the generic superclass, so a plain new IMClassMakeSure<Foo>() with no
     * subclass body leaves entityClass null.
     */
    public static class IMClassMakeSure<T> {

        public Class<T> entityClass;

        @SuppressWarnings("unchecked")
        public IMClassMakeSure() {
            // type argument of an anonymous subclass, e.g. new IMClassMakeSure<Foo>(){}
            final Type superclazztype	= getClass().getGenericSuperclass();
            if(!(superclazztype instanceof ParameterizedType))
                return;
            ParameterizedType tp		= (ParameterizedType)superclazztype;
            final Type []     types		= tp.getActualTypeArguments();
            if(types == null || types.length <= 0)
                return;
            // Only the first type argument is read, and it must be a plain class; a parameterized
            // argument such as List<Foo> is not a Class and fails this cast.
            entityClass	= (Class<T>)types[0];
        }
        public Class<T> getTargetClass() {
            return entityClass;
        }
        public T getTargetObject() {
            T target	= null;
            try {
                // Needs an accessible no-argument constructor. Any failure, including a null
                // entityClass, is printed and the method returns null.
                target	= entityClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return target;
        }

    }
}
