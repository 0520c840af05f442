/*
 * Lists event kinds, covering a downloaded file, memory to use and file deletions.
 */
package net.dalvera.enums

enum class EventsType {
    FILE_DOWNLOADED,
    MEMORY_TO_USE,
    DELETE_FILES,
    DELETE_ALL_FILES,
    DELETE_UN_COMMON_FILES
}
