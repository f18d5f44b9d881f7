@file:JvmName("f")

package d.j.c

import java.util.Arrays

/**
 * One shared empty array is returned for every empty collection.
 */
private val a = arrayOfNulls<Any>(0)

/**
 * 返回一个包含此集合所有元素的数组
 */
fun a(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        return a
    }
    val it = collection.iterator()

    // The iterator is checked as well, because it may yield fewer elements than size reported.
    if (!it.hasNext()) {
        return a
    }

    var result = arrayOfNulls<Any>(size)

    var index = 0
    while (true) {

        val newSize = index + 1
        result[index] = it.next()

        if (newSize >= result.size) {
            if (!it.hasNext()) {
                return result
            }
            // Grows to about 1.5 times the count: 10 gives (31 >>> 1) = 15. If that overflows, the
            // length is capped at Integer.MAX_VALUE - 2.
            var newLength = newSize * 3 + 1 ushr 1

            if (newLength <= newSize) {
                if (newSize >= Integer.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newLength = Integer.MAX_VALUE - 2
            }

            result = Arrays.copyOf(result, newLength)
        } else if (!it.hasNext()) {
            // The iterator ended early, so the array is trimmed to the number of elements read.
            result = Arrays.copyOf(result, newSize)
            return result
        }
        index = newSize
    }
}

/**
 * 返回一个包含此集合所有元素的数组。如果此集合适合指定的数组，则返回此数组。否则，将使用相同的运行时类型分配一个新数组，其大小为此集合的大小。
 */
fun b(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) {
        throw NullPointerException()
    }
    val size = collection.size
    var result: Array<Any?> = array
    // An empty collection marks the end by nulling array[0] and returns the caller's array.
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }

        return array
    }

    // When the array is too small, a new one is allocated with the same component type.
    if (size > array.size) {
        @Suppress("UNCHECKED_CAST")
        result =
            java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }

    var index = 0
    while (true) {

        val newSize = index + 1

        result[index] = it.next()
        if (newSize >= result.size) {
            if (!it.hasNext()) {
                return result
            }
            var newLength = newSize * 3 + 1 ushr 1

            if (newLength <= newSize) {
                if (newSize >= Integer.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newLength = Integer.MAX_VALUE - 2
            }

            result = Arrays.copyOf(result, newLength)
        } else if (!it.hasNext()) {
            // When writing into the caller's array, a null is placed after the last element.
            // newSize < result.size keeps that index in range.
            if (result !== array) {
                return Arrays.copyOf(result, newSize)
            }
            result[newSize] = null // null-terminate
            return result

        }
        index = newSize
    }
}
