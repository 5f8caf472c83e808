/*
 * Looks up a declared static method by name through reflection and invokes it, turning every
 * failure into a logged warning and a null result.
 */
package com.android.comment.util;

import java.lang.reflect.Method;

/**
 * Calls methods that the SDK cannot link against, such as hidden platform API.
 */
public class ReflectHelper {

	/**
	 * Calls the static method className.methodName(paramTypes) with args and returns its result,
	 * or null on any failure (class or method missing, not accessible, or the method threw).
	 */
	public static Object invokeStaticMethod(String className, String methodName,
			Class<?>[] paramTypes, Object[] args) {
		try {
			Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
			method.setAccessible(true);
			// A void method, or one that returns null, also yields null, so callers cannot tell
			// that result from a failure.
			return method.invoke(null, args);
		} catch (Throwable e) {
			Logger.w("ReflectHelper", "invokeStaticMethod " + className + "." + methodName
					+ " failed: " + e);
			return null;
		}
	}
}
