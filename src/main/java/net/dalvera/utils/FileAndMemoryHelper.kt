/*
 * Manages a media cache folder inside the app's files directory and keeps its total size within a
 * megabyte limit stored in AppPreferences. init must run before any other call, because every
 * folder operation reads the lateinit directory. Setting sizeOfMemoryToUse saves the new limit,
 * trims the folder to it and then posts events over EventBus. Each deletion method posts its own
 * event type once it finishes.
 */
package net.dalvera.utils

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.text.DecimalFormat
import net.dalvera.apimodels.ElementApi
import net.dalvera.enums.EventsType
import net.dalvera.persistence.AppPreferences
import org.greenrobot.eventbus.EventBus

object FileAndMemoryHelper {

  private val TAG: String = FileAndMemoryHelper::class.java.simpleName
  const val INTENT_ACTION = "INTENT_ACTION_UPDATE_UI"
  private lateinit var directory: File

  /**
   * Starts from the stored preference. The setter saves the value first, trims the folder to the
   * new limit, and only then posts MEMORY_TO_USE.
   */
  var sizeOfMemoryToUse: Int = AppPreferences.memoryAvailable
    set(sizeInMb: Int) {
      AppPreferences.memoryAvailable = sizeInMb
      field = sizeInMb
      deleteFilesIfNecessary(sizeInMb)
      EventBus.getDefault().post(EventsType.MEMORY_TO_USE)
    }

  fun init(context: Context) {
    directory = File(context.filesDir.toString() + "/media/")
  }

  /**
   * Reports free space on the data partition as text. For example, 3,000,000 available blocks of
   * 4096 bytes comes out as "11.4 GB".
   */
  fun memorySize(): String {
    val path = Environment.getDataDirectory().path
    val stat = StatFs(path)
    val blockSize = stat.blockSizeLong
    val availableBlocks = stat.availableBlocksLong
    return formatSize(availableBlocks * blockSize)
  }

  /**
   * Adds up the sizes of regular files directly in the folder and returns megabytes, so 3,145,728
   * bytes returns 3.0. Returns 0.0 when the folder is absent.
   */
  fun revolutionFolderSize(): Double {
    var sizeInBytes = 0.0
    if (directory.isDirectory) {
      val files = directory.listFiles().filter { it.isFile }
      files.forEach { f -> sizeInBytes += f.length() }
    }
    val kbByte = 1024
    return sizeInBytes / kbByte / kbByte
  }

  private fun deleteFilesIfNecessary(sizeInMb: Int) {
    if (directory.isDirectory) {
      val files = directory.listFiles().filter { it.isFile }
      // The folder size is measured again before each file, so files are removed in listing order
      // until the total is at or below the limit.
      files.forEach { file ->
        if (revolutionFolderSize() > sizeInMb) file.delete()
      }
      EventBus.getDefault().post(EventsType.DELETE_FILES)
    }
  }

  fun deleteAllFiles() {
    if (directory.isDirectory) {
      val files = directory.listFiles().filter { it.isFile }
      files.forEach { file -> file.delete() }
      EventBus.getDefault().post(EventsType.DELETE_ALL_FILES)
    }
  }

  fun deleteUnCommonFiles(sectionElements: List<ElementApi>) {
    if (directory.isDirectory) {
      val cachedFiles = directory.listFiles().filter { it.isFile }
      val newFiles = sectionElements.map { File(it.fileName()) }

      // A name seen only once is either a cached file no longer used or an element not cached yet
      cachedFiles
          .plus(newFiles)
          .groupBy { it.name }
          .filter { it.value.size == 1 }
          .values.flatten().forEach { it.delete() }

      EventBus.getDefault().post(EventsType.DELETE_UN_COMMON_FILES)
    }
  }

  fun getFileCached(fileName: String): File? {
    return if (directory.isDirectory) {
      val files = directory.listFiles().filter { it.isFile }
      files.find { it.name == fileName }
    } else null
  }

  /**
   * nextFileSize is in bytes. With a 100 MB limit, 99.5 MB already cached and a 1,048,576-byte
   * file, 100 < 100.5, so it returns false.
   */
  fun allowToSaveFile(nextFileSize: Double): Boolean {
    val kbByte = 1024
    val sizeInMb = revolutionFolderSize()
    val sizeFileNeedToSaveInMb = nextFileSize / kbByte / kbByte
    val sizeOfMemoryToUseInMb = AppPreferences.memoryAvailable
    return if (sizeOfMemoryToUseInMb < sizeInMb + sizeFileNeedToSaveInMb) {
      false
    } else {
      true
    }
  }

  private fun formatSize(size: Long): String {
    if (size <= 0) return "0 B"
    val units = arrayOf("B", "kB", "MB", "GB", "TB")
    val sizeDouble = size.toDouble()
    // Index of the unit: number of whole powers of 1024 in the size
    val digitGroups = (Math.log10(sizeDouble) / Math.log10(1024.0)).toInt()
    // For example, 1,572,864 bytes gives digitGroups 2, divides by 1024² and returns "1.5 MB".
    return DecimalFormat("#,##0.#").format(sizeDouble / Math.pow(1024.0, digitGroups.toDouble())) + " " + units[digitGroups]
  }
}
