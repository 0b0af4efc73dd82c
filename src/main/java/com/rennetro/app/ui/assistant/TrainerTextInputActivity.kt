/*
 * Lets the user type a body of text with an optional title and hands both back to the caller as
 * the activity result. Edits to the body are saved as a draft through the repository 2 seconds
 * after the last change and again in onStop. The draft is restored in onCreate unless it matches
 * the text last submitted, which DraftSuppressionStore keeps in SharedPreferences. Once submit
 * runs, the two flags stop any further draft saves, so the text just handed back is not written
 * again as a draft.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityTrainerTextInputBinding
import kotlin.concurrent.thread
import kotlin.math.max
import com.rennetro.app.RenneTroApp

class TrainerTextInputActivity : AppCompatActivity() {
    private lateinit var binding: ActivityTrainerTextInputBinding
    /**
     * Both flags are set together in submit and never reset; saveDraftIfNeeded does nothing once
     * either is true.
     */
    private var draftSubmitted = false
    private var isSubmitting = false
    private lateinit var repository: TrainerTextUploadRepository
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One shared instance, so removeCallbacks can cancel a pending save before a new one is
     * posted.
     */
    private val draftSaveRunnable = Runnable { saveDraftIfNeeded() }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_TEXT = "extra_text"

        /**
         * When the result is RESULT_OK, the caller reads EXTRA_TITLE and EXTRA_TEXT from the
         * returned Intent.
         */
        fun createIntent(context: Context): Intent = Intent(context, TrainerTextInputActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawing edge to edge means the system bars and keyboard overlap the layout, and
        // applyInsets pads around them by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = getColor(R.color.bg_page)
        window.navigationBarColor = getColor(R.color.bg_page)

        binding = ActivityTrainerTextInputBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = TrainerTextUploadRepository(this)

        applyInsets()
        setupViews()
        // setText in loadDraft fires the text watcher set up here, so a restored draft also
        // schedules a save.
        loadDraft()
    }

    override fun onStop() {
        super.onStop()
        saveDraftIfNeeded()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending save so the runnable cannot touch the views after destruction.
        mainHandler.removeCallbacks(draftSaveRunnable)
    }

    private fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())

            binding.topBar.updatePadding(top = systemBars.top)

            // Only the part of the keyboard above the navigation bar counts: with ime.bottom 900
            // and systemBars.bottom 120 the delta is 780, and with the keyboard hidden max(0, 0 -
            // 120) gives 0.
            val keyboardDelta = max(0, ime.bottom - systemBars.bottom)
            binding.bottomContainer.updatePadding(
                bottom = max(8.dp, systemBars.bottom)
            )
            // Shifts the bottom bar above the keyboard without a relayout, while the content
            // padding below keeps its last lines visible.
            binding.bottomContainer.translationY = -keyboardDelta.toFloat()
            binding.contentContainer.updatePadding(
                bottom = keyboardDelta + 16.dp
            )
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun setupViews() {
        binding.btnBack.setOnClickListener { finish() }

        binding.root.setOnClickListener {
            hideKeyboard()
        }

        // Returning false for other actions leaves them to the default handling.
        binding.editTitle.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                binding.editContent.requestFocus()
                true
            } else {
                false
            }
        }

        binding.editContent.apply {
            setHorizontallyScrolling(false)
            isVerticalScrollBarEnabled = true
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            isScrollbarFadingEnabled = false
        }
        binding.editContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Only body edits are counted and saved; the title is never part of the draft.
                binding.tvCharCount.text = "${s?.length ?: 0} 字"
                scheduleDraftSave()
            }
        })

        binding.btnSubmit.setOnClickListener { submit() }
    }

    private fun loadDraft() {
        thread(name = "trainer-load-text-draft") {
            val result = repository.loadDraft()
            // A failed load, a missing or blank draft, or a draft whose trimmed text equals the
            // suppressed text leaves the field empty.
            if (result.isFailure) return@thread
            val text = result.getOrThrow().takeIf { it.exists }?.text
            if (text.isNullOrBlank()) return@thread
            if (DraftSuppressionStore.suppressedText(this) == text.trim()) return@thread

            runOnUiThread {
                binding.editContent.setText(text)
                // Puts the cursor at the end of the restored text.
                binding.editContent.setSelection(binding.editContent.text?.length ?: 0)
                binding.tvCharCount.text = "${binding.editContent.text?.length ?: 0} 字"
            }
        }
    }

    private fun scheduleDraftSave() {
        // Each edit restarts the timer, so the save runs 2000 ms after the last change.
        mainHandler.removeCallbacks(draftSaveRunnable)
        mainHandler.postDelayed(draftSaveRunnable, 2000L)
    }

    private fun saveDraftIfNeeded() {
        if (draftSubmitted || isSubmitting) return
        val text = binding.editContent.text?.toString() ?: return
        if (text.isBlank()) return
        // Saving text equal to the suppressed text lifts the suppression, so that draft is
        // restored next time.
        DraftSuppressionStore.clearIfMatches(this, text)
        thread(name = "trainer-save-text-draft") {
            // Runs off the main thread, and the save result is ignored.
            repository.saveDraft(text)
        }
    }

    private fun submit() {
        val content = binding.editContent.text?.toString() ?: ""
        if (content.isBlank()) {
            showAlert("提示", "请先输入文本内容")
            return
        }
        val title = binding.editTitle.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: TrainerTextTitleHelper.generateTitle(content)

        // Setting the flags before finish makes the save in onStop a no-op.
        draftSubmitted = true
        isSubmitting = true
        mainHandler.removeCallbacks(draftSaveRunnable)
        binding.btnSubmit.isEnabled = false
        binding.btnSubmit.text = "提交中..."
        // The stored draft is not deleted here; suppression is what keeps loadDraft from restoring
        // this text.
        DraftSuppressionStore.suppress(this, content)
        // The title is the trimmed input or, if that is empty, one derived from the body; the body
        // is returned untrimmed.
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, content)
        )
        Toast.makeText(this, "已提交文本，开始处理", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java) ?: return
        // Falls back to the body field when nothing has focus, so there is still a window token to
        // pass.
        val view = currentFocus ?: binding.editContent
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        binding.editContent.clearFocus()
        binding.editTitle.clearFocus()
    }

    private fun showAlert(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .show()
    }

    // Remembers the last submitted text so that an identical saved draft is not restored again.
    private object DraftSuppressionStore {
        /**
         * There is a single key, so each suppress call replaces the previously remembered text.
         */
        private const val KEY_SUPPRESSED_TEXT = "suppressed_draft_text"
        private const val PREFS_NAME = "trainer_text_input_store"

        fun suppressedText(context: Context): String? =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SUPPRESSED_TEXT, null)

        fun suppress(context: Context, text: String) {
            val normalized = text.trim()
            // Whitespace-only text is never stored, so it can never block a draft.
            if (normalized.isEmpty()) return
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SUPPRESSED_TEXT, normalized)
                .apply()
        }

        fun clearIfMatches(context: Context, text: String) {
            val normalized = text.trim()
            if (normalized.isEmpty()) return
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The entry is removed only when the stored value equals the trimmed text exactly.
            if (prefs.getString(KEY_SUPPRESSED_TEXT, null) == normalized) {
                prefs.edit().remove(KEY_SUPPRESSED_TEXT).apply()
            }
        }
    }
}

/**
 * Multiplies by the display density and adds 0.5 to round positive values to the nearest pixel: 8
 * at density 1.33 gives 10.64 + 0.5 = 11.14, which becomes 11.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
