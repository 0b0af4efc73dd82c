/*
 * Shows a top bar above a two-column grid of five gradient cards, each of which opens a training
 * screen. onCreate turns on edge-to-edge drawing, inflates the binding, registers an insets
 * listener that sizes the top bar and pads the bottom of the list, and then wires the back button
 * and the grid. The fixed card list goes to TrainingAssistantAdapter, and clicks come back here to
 * be routed by card title, so each title in cardItems must exactly match a branch in setupGrid.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ActivityTrainingAssistantBinding
import com.rennetro.app.ui.profile.GridSpacingDecoration

/**
 * 顶栏 + 2 列网格卡片（五项功能）。
 */
class TrainingAssistantActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any helper runs, so applyInsets, setupTopBar and setupGrid must
     * all be called after inflation.
     */
    private lateinit var binding: ActivityTrainingAssistantBinding

    /**
     * The list order is the grid order: with two columns, the five cards fill rows of 2, 2 and 1.
     * Each title also serves as the routing key in setupGrid.
     */
    private val cardItems = listOf(
        TrainingAssistantCard(
            "上传文件",
            "PDF、Word、PPT 等文档",
            "doc.fill",
            R.raw.training_doc_fill,
            Color.parseColor("#5994FF"),
            Color.parseColor("#386BEA")
        ),
        TrainingAssistantCard(
            "上传文本",
            "手动输入或粘贴文本",
            "text.alignleft",
            R.raw.training_text_alignleft,
            Color.parseColor("#8CC740"),
            Color.parseColor("#61A529")
        ),
        TrainingAssistantCard(
            "上传网址",
            "从网页抓取内容",
            "link",
            R.raw.training_link,
            Color.parseColor("#FF9E40"),
            Color.parseColor("#EB731F")
        ),
        TrainingAssistantCard(
            "我的知识库",
            "查看和管理已有知识",
            "books.vertical.fill",
            R.raw.training_books_vertical_fill,
            Color.parseColor("#AE6BFF"),
            Color.parseColor("#8547EB")
        ),
        TrainingAssistantCard(
            "知识库测试",
            "测试 AI 是否学会知识",
            "bubble.left.and.bubble.right.fill",
            R.raw.training_bubble_left_and_bubble_right_fill,
            Color.parseColor("#FF6B8C"),
            Color.parseColor("#E14A6B")
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content now draws behind the status and navigation bars, which is why the insets
        // listener has to add the bar sizes back as height and padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_page)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        // isNavigationBarContrastEnforced exists only from API 29 (Q), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityTrainingAssistantBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyInsets()
        setupTopBar()
        setupGrid()
    }

    private fun applyInsets() {
        // Runs on every insets dispatch and returns the insets unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            applyTopBarInsets(systemBars)
            applyListInsets(systemBars)
            insets
        }
    }

    private fun applyTopBarInsets(systemBars: Insets) {
        val bar = binding.topBar
        // Computed from scratch on each dispatch, so repeated calls do not accumulate. For
        // example, a 24 px status bar plus 48dp at density 3 (144 px) gives a 168 px bar with 24
        // px of top padding, which keeps the bar's content below the status bar.
        val heightPx = systemBars.top + 48.dp
        bar.layoutParams = bar.layoutParams.apply { height = heightPx }
        bar.setPadding(bar.paddingLeft, systemBars.top, bar.paddingRight, bar.paddingBottom)
    }

    private fun applyListInsets(systemBars: Insets) {
        // Only the bottom padding changes, and the other sides are passed through. The bottom
        // becomes the navigation bar height plus 16dp, so the last row can scroll clear of the
        // navigation bar. Because the value is absolute, repeated dispatches do not stack.
        binding.recyclerView.updatePadding(
            top = binding.recyclerView.paddingTop,
            left = binding.recyclerView.paddingLeft,
            right = binding.recyclerView.paddingRight,
            bottom = systemBars.bottom + 16.dp
        )
    }

    private fun setupTopBar() {
        binding.btnBack.setOnClickListener { finish() }
        binding.tvTitle.setText(R.string.ai_assistant_training_assistant)
    }

    private fun setupGrid() {
        // The span count of 2 must match the first argument given to GridSpacingDecoration below.
        binding.recyclerView.layoutManager = GridLayoutManager(this, 2)
        // A title that matches none of the five branches shows a short toast made of the title
        // followed by the coming-soon string. Every title in the current cardItems matches a
        // branch.
        binding.recyclerView.adapter = TrainingAssistantAdapter(cardItems) { card ->
            // 仅对已实现功能跳转，其余提示。
            when (card.title) {
                "我的知识库" -> startActivity(TrainerKnowledgeBaseActivity.createIntent(this))
                "知识库测试" -> startActivity(TrainerKnowledgeTestActivity.createIntent(this))
                "上传文件" -> startActivity(TrainerFileUploadActivity.createIntent(this))
                "上传文本" -> startActivity(TrainerTextUploadActivity.createIntent(this))
                "上传网址" -> startActivity(TrainerUrlUploadActivity.createIntent(this))
                else -> Toast.makeText(
                    this,
                    card.title + getString(R.string.ai_assistant_coming_soon),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Adds 12dp spacing for a grid of 2 columns, which matches the layout manager's span
        // count.
        binding.recyclerView.addItemDecoration(
            GridSpacingDecoration(2, 12.dp)
        )
    }

    companion object {
        /**
         * Targets this activity only and puts no extras on the intent.
         */
        fun createIntent(context: Context): Intent =
            Intent(context, TrainingAssistantActivity::class.java)
    }
}

/**
 * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 12 at density 2.625
 * gives 31.5 + 0.5, which is 32 px. It reads the application's resources, so RenneTroApp.instance
 * must be set before first use.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
