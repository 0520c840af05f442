/*
 * Maps socket message type strings to enum values, from screen data and schedule jobs to pings.
 */
package net.dalvera.enums

enum class SocketDataType(private val value: String) {
    ORIENTATION_CHANGE("orientation_change"), SCREEN_DATA("screen_data"),  CHANGE_PLAYING("change_playing"), DELETE_SCREEN("delete_screen"), SCREEN_FORCE_RESTART("screen_force_restart"), PLAYLIST_FORCE_RESTART("playlist_force_restart"), SCREEN_NO_ACTIVE("screen_no_active"), SCHEDULE_JOB("schedule_job"), SECTION_ENDED("section_ended"), NEW_SCHEDULE_ELEMENTS("new_schedule_elements"), PING("ping");

    fun getValue(): String {
        return value
    }

    companion object {
        /**
         * Unlike the lookups of the other enums, this returns null for an unknown string, so
         * callers must handle unmatched types.
         */
        fun from(s: String) = SocketDataType.values().firstOrNull { it.getValue() == s }
    }
}
