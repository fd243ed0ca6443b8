// Stand-in for com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder (AWS Mobile
// SDK for Android, aws-android-sdk-kinesis). That artifact is not served on Maven Central, and
// submitting needs AWS credentials and Amazon's servers. This one keeps each record on disk in its
// folder, as the real recorder does, and "submits" by handing the records to the log (Logcat, tag
// KinesisRecorder) and deleting them.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder

import android.util.Log

import java.io.File
import java.util.Locale

/**
 * Records kept in [directory], one file per record under a folder per stream, named so that they
 * list in the order saved. Like the real one, its methods do disk work: call them off the main
 * thread where that matters.
 */
class KinesisRecorder(private val directory: File) {

    /** A record waiting to be submitted. */
    data class Record(val streamName: String, val data: String)

    private var sequence = 0L

    /** Keeps [data] for [streamName] until the next submitAllRecords. */
    @Synchronized
    fun saveRecord(data: String, streamName: String) {
        val streamDirectory = File(directory, streamName)
        streamDirectory.mkdirs()
        val name = String.format(Locale.ROOT, "%013d-%06d.record", System.currentTimeMillis(), sequence++)
        File(streamDirectory, name).writeText(data)
    }

    /** Hands every kept record to the log, oldest first per stream, and deletes it. */
    @Synchronized
    fun submitAllRecords() {
        for (file in recordFiles()) {
            val streamName = file.parentFile!!.name
            Log.i(TAG, "$streamName: ${file.readText()}")
            file.delete()
        }
    }

    /** The records kept now, oldest first per stream. */
    @Synchronized
    fun savedRecords(): List<Record> = recordFiles().map { Record(it.parentFile!!.name, it.readText()) }

    private fun recordFiles(): List<File> =
        (directory.listFiles() ?: emptyArray()).filter { it.isDirectory }.sortedBy { it.name }.flatMap { stream ->
            (stream.listFiles() ?: emptyArray()).filter { it.name.endsWith(".record") }.sortedBy { it.name }
        }

    companion object {
        private const val TAG = "KinesisRecorder"
    }
}
