package com.fenvetra.eclipse.MEET.utilities;

import java.lang.reflect.Array;

/**
 * Helpers for arrays used as small sets. The result has the component type of the given array, so
 * a String[] stays a String[] and can be cast back.
 */
public class ArrayUtilities {

	/**
	 * Returns a new array with elem appended, or the array itself when it already holds an equal
	 * element.
	 */
	public static Object[] addToArray(Object[] array, Object elem) {
		for (int i = 0; i < array.length; i++) {
			// Equality is null-safe: a null element matches only a null elem.
			if (array[i] == null ? elem == null : array[i].equals(elem))
				return array;
		}
		// The runtime component type is kept so callers can cast back, e.g. String[]{"a","b"} plus
		// "c" gives a String[] of length 3.
		Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
		System.arraycopy(array, 0, result, 0, array.length);
		result[array.length] = elem;
		return result;
	}

	/**
	 * Returns a new array without any element equal to elem; the order of the others is kept.
	 */
	public static Object[] removeFromArray(Object[] array, Object elem) {
		// The first pass counts the kept elements to size the result exactly, e.g. [a,b,a] without
		// a gives [b].
		int count = 0;
		for (int i = 0; i < array.length; i++) {
			if (!(array[i] == null ? elem == null : array[i].equals(elem)))
				count++;
		}
		// A new array is returned even when nothing matched, so callers never get the original
		// back.
		Object[] result = (Object[]) Array.newInstance(array.getClass().getComponentType(), count);
		int j = 0;
		for (int i = 0; i < array.length; i++) {
			if (!(array[i] == null ? elem == null : array[i].equals(elem)))
				result[j++] = array[i];
		}
		return result;
	}
}
