/*
 * Maps element type strings to enum values.
 */
package net.dalvera.enums

enum class ElementType(private val type: String) {
    IMAGE("image"), VIDEO("video"), WEB("web");

    fun getType(): String {
        return type
    }

    companion object {
        /**
         * Unknown strings fall back to IMAGE, so the result is never null.
         */
        fun from(s: String) = ElementType.values().firstOrNull { it.getType() == s } ?: IMAGE
    }
}
