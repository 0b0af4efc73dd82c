package com.rennetro.app.ui.info

import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AppCompatActivity

/**
 * Implements OnInitListener so a TextToSpeech engine can report, through onInit, whether it is
 * ready.
 */
class ModelChatActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    private data class UploadedModelFile(
        val fileName: String,
        val fileExtension: String,
        val docId: String,
        val mime: String,
        val size: Long
    )

    private data class PreparedModelChatFile(
        val name: String,
        val ext: String,
        val size: Long,
        val docId: String
    )

    private data class PendingInputFile(
        val fileName: String,
        val fileSizeBytes: Long,
        val mimeType: String,
        val fileExtension: String,
        val docId: String,
        val localPath: String
    )

    /**
     * Data-class equality compares the ByteArray by reference, so copies with identical bytes are
     * unequal.
     */
    private data class PendingExportFile(
        val bytes: ByteArray,
        val fileName: String,
        val mimeType: String
    )

}
