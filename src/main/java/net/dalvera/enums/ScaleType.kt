/*
 * Maps the integer scale codes 1 and 0 to enum values.
 */
package net.dalvera.enums

enum class ScaleType(private val type: Int) {
    CENTER_CROP(1), FIT_CENTER(0);

    fun getType(): Int {
        return type
    }

    companion object {
        /**
         * Any unknown code, e.g. 5, gives CENTER_CROP.
         */
        fun from(s: Int) = ScaleType.values().firstOrNull { it.getType() == s } ?: CENTER_CROP
    }
}
