/*
 * Routes the app's first screen. When a session is stored, it forwards to the signed-in screen and
 * finishes before any layout is inflated. Otherwise it shows the welcome screen, where the
 * checkbox and its prefix text flip `isAgreed`. Login and registration both go through
 * `afterAgreement`, so neither screen opens until the agreement has been accepted, either by
 * ticking the box or through the dialog.
 */
package com.rennetro.app.ui.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.rennetro.app.R
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.legal.LegalDocumentActivity
import com.rennetro.app.ui.login.LoginSuccessPlaceholderActivity
import com.rennetro.app.ui.login.PasswordSignInActivity
import com.rennetro.app.ui.signup.PhoneSignUpActivity

/**
 * The launcher. A stored session goes straight to home; otherwise the welcome screen offers
 * account login and registration once the agreement is accepted. The app has no WeChat or Alipay
 * login, so those buttons only say so.
 */
class IntroActivity : AppCompatActivity() {
    /**
     * A plain field not kept in the saved state, so a recreated screen starts unticked.
     */
    private var isAgreed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here means Back from the home screen doesn't return to this one.
        if (AuthSessionStore.hasActiveSession(this)) {
            startActivity(Intent(this, LoginSuccessPlaceholderActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_intro)
        findViewById<ImageView>(R.id.ivCheckbox).setOnClickListener { setAgreed(!isAgreed) }
        // The prefix text works as a second tap target for the same checkbox.
        findViewById<View>(R.id.tvAgreementPrefix).setOnClickListener { setAgreed(!isAgreed) }
        findViewById<View>(R.id.tvUserAgreement).setOnClickListener { openLegal("user_agreement") }
        findViewById<View>(R.id.tvPrivacyPolicy).setOnClickListener { openLegal("privacy_policy") }
        findViewById<View>(R.id.btnAccountLogin).setOnClickListener {
            afterAgreement { startActivity(Intent(this, PasswordSignInActivity::class.java)) }
        }
        findViewById<View>(R.id.btnRegister).setOnClickListener {
            afterAgreement { startActivity(Intent(this, PhoneSignUpActivity::class.java)) }
        }
        findViewById<View>(R.id.btnWechatLogin).setOnClickListener { showNotAvailable() }
        findViewById<View>(R.id.btnAlipayLogin).setOnClickListener { showNotAvailable() }
    }

    private fun setAgreed(agreed: Boolean) {
        isAgreed = agreed
        // The icon is the only visible sign of the flag, so it is updated with every change.
        findViewById<ImageView>(R.id.ivCheckbox).setImageResource(
            if (agreed) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
        )
    }

    /** Runs the action at once when the agreement is ticked, else after the user accepts it. */
    private fun afterAgreement(action: () -> Unit) {
        if (isAgreed) {
            action()
            return
        }
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RenneTro_MaterialAlertDialog)
            .setMessage(getString(R.string.agreement_prefix) + getString(R.string.user_agreement) + "和" + getString(R.string.privacy_policy))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.agree_and_continue) { _, _ ->
                setAgreed(true)
                // Accepting also ticks the box, so later taps skip the dialog. Cancel leaves the
                // flag unchanged and does not run the action.
                action()
            }
            .show()
    }

    private fun openLegal(documentType: String) {
        // LegalDocumentActivity reads this key; any value other than "privacy_policy" shows the
        // user agreement.
        startActivity(Intent(this, LegalDocumentActivity::class.java).putExtra("document_type", documentType))
    }

    private fun showNotAvailable() {
        Toast.makeText(this, R.string.feature_not_available, Toast.LENGTH_SHORT).show()
    }
}
