/*
 * Converts between short orientation codes and rotation angles in degrees; from and to both fall
 * back to LANDSCAPE, which is code "l0" and 0 degrees.
 */
package net.dalvera.enums

enum class ScreenOrientation(private val value: String) {
    PORTRAIT("p90"), PORTRAIT_REVERSE("p270"), LANDSCAPE("l0"), LANDSCAPE_REVERSE("l180");

    fun getValue(): String {
        return value
    }

    /**
     * Returns the rotation in degrees, e.g. PORTRAIT gives 90f.
     */
    fun getOrientation(): Float {
        return when (this) {
            PORTRAIT -> 90f
            PORTRAIT_REVERSE -> 270f
            LANDSCAPE -> 0f
            LANDSCAPE_REVERSE -> 180f
        }
    }

    companion object {
        fun from(s: String) = ScreenOrientation.values().firstOrNull { it.getValue() == s } ?: LANDSCAPE

        /**
         * Uses exact float equality with no normalising, so 89.9f or 450f matches no case and
         * yields "l0".
         */
        fun to(orientation: Float): String = when {
            orientation.equals(90f) -> PORTRAIT.getValue()
            orientation.equals(270f) -> PORTRAIT_REVERSE.getValue()
            orientation.equals(0f) -> LANDSCAPE.getValue()
            orientation.equals(180f) -> LANDSCAPE_REVERSE.getValue()
            else -> LANDSCAPE.getValue()
        }
    }
}
