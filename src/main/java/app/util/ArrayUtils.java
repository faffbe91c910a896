/*
 * Finds an element in an object array by equals, returning its index or -1.
 */
package app.util;

public class ArrayUtils {
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    public static int indexOf(Object[] arr, Object object) {
        return indexOfFrom(arr, object, 0);
    }

    /**
     * A null array gives -1 and a negative start counts as 0. A null object matches the first null
     * element; a non-null one is searched only if it is an instance of the array's element type,
     * so an Integer in a String[] gives -1 with no scan.
     */
    public static int indexOfFrom(Object[] arr, Object object, int startIndex) {
        if (arr == null) {
            return -1;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (object == null) {
            for (int i = startIndex; i < arr.length; i++) {
                if (arr[i] == null) {
                    return i;
                }
            }
        } else if (arr.getClass().getComponentType().isInstance(object)) {
            for (int i = startIndex; i < arr.length; i++) {
                if (object.equals(arr[i])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
