package com.rennetro.app.ui.legal

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rennetro.app.R

/**
 * Shows the user agreement, or the privacy policy when the extra "document_type" is
 * "privacy_policy", from the app's raw text files.
 */
class LegalDocumentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_document)
        val isPrivacy = intent.getStringExtra("document_type") == "privacy_policy"
        findViewById<TextView>(R.id.tvTitle).setText(
            if (isPrivacy) R.string.privacy_policy_title else R.string.user_agreement_title
        )
        val raw = if (isPrivacy) R.raw.privacy_policy else R.raw.user_agreement
        findViewById<TextView>(R.id.tvContent).text =
            resources.openRawResource(raw).bufferedReader(Charsets.UTF_8).use { it.readText() }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }
}
