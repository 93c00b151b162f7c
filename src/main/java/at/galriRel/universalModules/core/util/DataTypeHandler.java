package at.galriRel.universalModules.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static byte, array and search helpers. The string and emptiness checks treat 0xff bytes as
 * "unset".
 */
public class DataTypeHandler {

    /**
     * Converts an int to a byte
     */
    public static byte intToByte(int value) {
        // Keeps only the low 8 bits, so 300 (0x12C) becomes 44 and 200 becomes -56.
        return (byte) value;
    }

    /**
     * Padding a binary String with leading '0' to make it the size of parameter 'length'
     *
     * @param data   - String to pad
     * @param length - size of the padded String
     * @return - padded String
     */
    public static String paddingBinary(String data, int length) {
        // only pad Strings to a smaller length
        if (data.length() > length)
            return data;

        // For example, "101" padded to length 5 gives "00101". A string already at or above the
        // length comes back unchanged.
        String result = "";
        // padding string
        for (int i = 0; i < length - data.length(); i++)
            result += "0";
        // append the data to the padding
        result += data;

        return result;
    }

    /**
     * Converts an Int to a byte array of the size 4
     *
     * @param value - value to convert
     * @return - byte array
     */
    public static byte[] intToByteArray(int value) {
        // Little endian, so 1 becomes {1, 0, 0, 0} and 0x01020304 becomes {4, 3, 2, 1}.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(value);
        return b.array();
    }

    /**
     * The byte fills the low half and the high half stays 0, so the result is always 0..255;
     * (byte) 0xff gives 255.
     */
    public static int byteToInt(byte value) {

        ByteBuffer b = ByteBuffer.allocate(2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(value);
        return b.getShort(0);

    }

    /**
     * Converts two bytes to an int
     *
     * @param low  - lower byte (least significant byte)
     * @param high - higher byte (most significant byte)
     * @return - the little endian short value of both bytes
     */
    public static int byteToInt(byte low, byte high) {
        // convert byte to int
        ByteBuffer b = ByteBuffer.allocate(2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.put(low);
        b.put(high);

        // Read as a signed short, so the range is -32768..32767. Low 0x34 with high 0x12 gives
        // 4660, but low 0xff with high 0xff gives -1.
        return b.getShort(0);
    }


    /**
     * settings transform an bytestring into some reasonable readable string
     */
    public static String byteArrayToString(byte[] bytes) {

        // determine last non '-1' value
        int last = 0;
        // last stays 0 when the array is empty or all 0xff, so then at most the first character is
        // kept.
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != (byte) 0xff) {
                last = i;
            }
        }

        // create a string from the bytes and cut it down to the last non '-1' value
        String result = new String(bytes);

        // The cut counts bytes as characters. If the platform charset decodes fewer characters
        // than last + 1, the string is returned uncut.
        if (result.length() < last + 1) {
            return result;
        }

        return result.substring(0, last + 1);
    }

    /**
     * settings copy an byte array to a new byte array of the given length and fills it with the given filler
     */
    public static byte[] copyByteArray(byte[] bytes, int length, byte filler) {
        // Shorter input is padded with filler and longer input is truncated; {1, 2} to length 4
        // with filler 0xff gives {1, 2, -1, -1}.
        byte[] newArray = new byte[length];

        for (int i = 0; i < length; i++) {
            if (i < bytes.length) {
                newArray[i] = bytes[i];
            } else {
                newArray[i] = filler;
            }
        }

        return newArray;
    }

    /**
     * Checks if a byte array only contains the byte '-1'
     */
    public static boolean isEmpty(byte[] bytes) {

        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != (byte) 0xff) return false;
        }
        // An empty array also counts as empty.
        return true;
    }

    /*
     * Gets the nearest element of an sorted array for a certain element and return it's index
     */
    public static Integer getNearestIndex(Integer[] list, Integer key) {

        // Convert to array (the working type)
        List<Double> doubleArrayAsList = new ArrayList<>();
        for (Integer intVal : list) {
            doubleArrayAsList.add((double) intVal);
        }

        // A null element or a null key fails on unboxing.
        return getNearestIndex(doubleArrayAsList.toArray(new Double[doubleArrayAsList.size()]), (double) key);
    }

    /*
     *  Gets the nearest element of an sorted array for a certain element and return it's index
     */
    public static Integer getNearestIndex(Double[] a, Double key) {
        // Stays null when the key lies outside the array ends.
        Integer nearestIndex = null;

        int index = binarySearch(a, key);

        if (index >= 0) {
            // exact element found
            nearestIndex = index;
        } else {
            // not found, but determine the nearest element
            index = -index - 1;

            // Insertion point 0 or a.length means the key is beyond an end, and null is returned
            // rather than the end element.
            if (index != 0 && index < a.length) {
                double bestBeforeDistance = Math.abs(a[index - 1] - key);
                double bestFollowingDistance = Math.abs(a[index] - key);

                // Ties go to the lower index: in {10, 20, 30}, key 15 yields index 0.
                if (bestBeforeDistance <= bestFollowingDistance) {
                    nearestIndex = index - 1;
                } else {
                    nearestIndex = index;
                }
            }
        }

        return nearestIndex;
    }

    /*
     * Implementation of [java.util.Arrays].binarySearch(a, key) but as port for an asc/desc sorted array
     */
    private static int binarySearch(Double[] a, Double key) {
        int result = -1;

        // Direction is judged from the first two elements only, so the array needs at least two.
        // Equal first elements are searched as descending.
        if (a[0] < a[1]) {
            // use default implementation
            result = Arrays.binarySearch(a, key);
        } else {
            // make it compareable to the default implementation
            result = binarySearch(a, key, 0, a.length - 1);
        }

        return result;
    }

    /*
     * Binary search on a descending sorted array between fromIndex and toIndex (both inclusive),
     * returning results in the same form as Arrays.binarySearch
     */
    private static int binarySearch(Double[] a, Double key, Integer fromIndex, Integer toIndex) {
        Integer low = fromIndex;
        Integer high = toIndex;

        while (low <= high) {
            Integer mid = (low + high) >> 1;
            double midVal = a[mid];

            int cmp;
            // Comparisons are inverted against ascending order: a larger midVal means the key lies
            // further right.
            if (midVal > key)
                cmp = -1;
            else if (midVal < key)
                cmp = 1;
            else {
                long midBits = Double.doubleToLongBits(midVal);
                long keyBits = Double.doubleToLongBits(key);
                cmp = (midBits == keyBits ? 0 :   // Values are equal
                        (midBits < keyBits ? -1 :  // (-0.0, 0.0) or (!NaN, NaN)
                                1));                     // (0.0, -0.0) or (NaN, !NaN)
            }

            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        // Same encoding as Arrays.binarySearch, -(insertion point + 1), which the caller undoes
        // with -index - 1.
        return -(low + 1);  // key not found.
    }


    /*
     * Implementation of a deep clone by serialization.
     * Note: Each References to other settings has to implement the java Serializable interface. 
     */
    public static Object deepClone(Object object) {
        // Every object in the graph must be Serializable. Any failure is logged and yields null,
        // and a null input also clones to null.
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput);
            objectOutput.writeObject(object);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(byteOutput.toByteArray());
            ObjectInputStream objectInput = new ObjectInputStream(byteInput);

            return objectInput.readObject();
        } catch (Exception e) {
            ErrorHandler.logStackTrace(e);
            return null;
        }
    }
}
