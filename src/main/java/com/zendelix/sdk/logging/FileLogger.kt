/*
 * Appends log entries to text files in a "logs" folder under the app's external files directory,
 * without blocking the caller. Each logging call starts its own IO coroutine, which checks
 * shouldLog and hands a FileLog to a channel. One long-running consumer started in init takes
 * entries one at a time and appends a timestamped line to the named file. Because each call gets
 * its own coroutine on a multi-threaded dispatcher, entries may reach the channel in a different
 * order than the calls were made. Init also starts a one-off cleanup of old monthly files. The
 * companion looks up the folder or a file, returning null when it is absent.
 */
package com.zendelix.sdk.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class FileLogger(context: Context, val logFileName: String): Logger() {

    private val context = context.applicationContext
    /**
     * This is a rendezvous channel with no buffer, so each send suspends until the consumer loop
     * receives it.
     */
    private val channel = Channel<FileLog>()
    private var coroutineContext: CoroutineContext = Dispatchers.IO + CoroutineName("fileLogger") + CoroutineExceptionHandler { _, exception ->
        Log.e("FILE_LOGGER", "Exception thrown while Logging into file \"$logFileName.txt\"", exception)
    }

    private var job: Job

    /**
     * Calendar.MONTH is zero-based, hence the +1; month index 2 gives a name like
     * fileLogger_3_<year>.
     */
    public constructor(context: Context) : this(context, "$DEFAULT_FILE_NAME" +
	    "_${Calendar.getInstance().get(Calendar.MONTH) + 1}" +
	    "_${Calendar.getInstance().get(Calendar.YEAR)}"
    )

    init {
	val cleanUpScope = CoroutineScope(Dispatchers.IO + CoroutineExceptionHandler { _, exception ->
	    Log.e("FILE_LOGGER", "Exception thrown while deleting old Log-Files", exception)
	})

	// Deletes the monthly log files from 3 to 12 months ago
	cleanUpScope.launch {
	    val logFolder = File(context.getExternalFilesDir(null), "logs")
	    if (!logFolder.exists()) this.cancel("Log-Dir does not exist")

	    // Builds the default names for 3 to 12 months back. Files from the current month and the
	    // two before it are kept, and files older than 12 months are never matched.
	    val filesToDeleteName: List<String> = (3..12).map {
		val cal = Calendar.getInstance()
		cal.add(Calendar.MONTH, -it)
		"$DEFAULT_FILE_NAME" + "_${cal.get(Calendar.MONTH) + 1}" + "_${cal.get(Calendar.YEAR)}"
	    }
	    // listFiles returns null when the folder is missing, and the safe call then skips the
	    // loop.
	    logFolder.listFiles { _, name ->
		name.split(".").lastOrNull() == FILE_EXTENSION && name.startsWith("${DEFAULT_FILE_NAME}_")
	    }?.forEach {
		// Only exact matches on the name without its extension are deleted; other logFileName
		// values are never touched.
		if (filesToDeleteName.contains(it.nameWithoutExtension)) {
		    Log.d("FILE_LOGGER", "Removing Logfile ${it.absolutePath}")
		    if (!it.delete()) Log.e("FILE_LOGGER", "Old Logfile ${it.absoluteFile} can not be deleted.")
		}
	    }
	}

	// This single consumer serialises all file writes; exceptions from one entry are caught below
	// so the loop keeps running.
	job = CoroutineScope(coroutineContext).launch {
	    while(true) {
		val fileLog = channel.receive()
		val logFile = createFile(fileLog.fileName)

		// An entry is dropped when createFile cannot make the folder.
		if(logFile != null) {
		    val logFileExisted = logFile.exists()
		    try {
			// Append mode creates the file, so existence must be read before opening it to know
			// whether to write the header.
			val currentHeader = !logFileExisted
			val fileChannel = FileOutputStream(logFile, true).channel
			val dateString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
			    .format(Date(System.currentTimeMillis()))

			val logLine = "$dateString ${fileLog.logType}/${fileLog.tag} ${fileLog.message}"
			fileChannel.use {
			    // The lock is released when use closes the channel.
			    it.lock()
			    if(currentHeader) {
				val fileHeader = "Start writing to Logfile ${logFile.name} at $dateString"
				it.write(ByteBuffer.wrap(fileHeader.toByteArray(StandardCharsets.UTF_8)))
			    }
			    // A newline goes before each entry rather than after it. A new file reads header,
			    // newline, line, and every later entry starts on a fresh line.
			    it.write(ByteBuffer.wrap("\n".toByteArray(StandardCharsets.UTF_8)))
			    it.write(ByteBuffer.wrap(logLine.toByteArray(StandardCharsets.UTF_8)))
			}
		    } catch (e: Exception) {
			Log.e("FILE_LOGGER", "Error while Logging to File ${fileLog.fileName}.$FILE_EXTENSION", e)
		    }
		}
	    }
	}
    }

    /**
     * Returns null only when the folder is missing and mkdirs fails.
     */
    private fun createFile(fileName: String = logFileName) : File? {
	val logFolder = File(context.getExternalFilesDir(null), "logs")
	if(!logFolder.exists()) {
	    if(!logFolder.mkdirs()) return null
	}
	return File(logFolder,"${fileName}.$FILE_EXTENSION")
    }

    private suspend fun write(fileName: String, logType: String, tag: String, priority: Int, message: String) {
	// Filtering by priority happens before sending, so entries below the threshold never reach the
	// channel.
	if(shouldLog(priority)) channel.send(FileLog(message, tag, priority, logType, fileName))
    }

    /**
     * Priorities used across the class are I=0, D=1, W=2, E=3. A throwable adds its message and
     * stack trace on extra lines.
     */
    fun e(tag: String, message: String, throwable: Throwable? = null, fileName: String) {
	val printMessage =  if(throwable != null) {
	    "$message\n${throwable.message}\n${Log.getStackTraceString(throwable)}"
	}
	else message

	CoroutineScope(coroutineContext).launch {
	    write(fileName, "E", tag, 3, printMessage)
	}
    }

    fun e(tag: String, message: String, fileName: String) {
	e(tag, message, null, fileName)
    }

    override fun e(tag: String, message: String) {
	e(tag, message, null, logFileName)
    }

    override fun e(tag: String, message: String, throwable: Throwable) {
	e(tag, message, throwable, logFileName)
    }

    override fun d(tag: String, message: String) {
	d(tag, message, logFileName)
    }

    fun d(tag: String, message: String, fileName: String) {
	CoroutineScope(coroutineContext).launch {
	    write(fileName, "D", tag, 1, message)
	}
    }

    fun w(tag: String, message: String, fileName: String) {
	CoroutineScope(coroutineContext).launch {
	    write(fileName, "W", tag, 2, message)
	}
    }

    override fun w(tag: String, message: String) {
	w(tag, message, logFileName)
    }

    fun i(tag: String, message: String, fileName: String) {
	CoroutineScope(coroutineContext).launch {
	    write(fileName, "I", tag, 0, message)
	}
    }

    override fun i(tag: String, message: String) {
	i(tag, message, logFileName)
    }

    private data class FileLog(
	val message: String,
	val tag: String,
	val priority: Int,
	val logType: String,
	val fileName: String
    )

    companion object {
	private const val FILE_EXTENSION = "txt"
	private const val DEFAULT_FILE_NAME = "fileLogger"

	@JvmStatic
	fun getLogFolder(context: Context) = File(context.getExternalFilesDir(null), "logs").takeIf { it.exists() }

	@JvmStatic
	@JvmOverloads
	fun getLogFile(context: Context, fileName: String = DEFAULT_FILE_NAME) =
	    getLogFolder(context)?.let { File(it, "$fileName.$FILE_EXTENSION") }?.takeIf { it.exists() }

    }
}
