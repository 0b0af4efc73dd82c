/*
 * Shows the text of one law: it reads a law name and an optional article string from the launching
 * Intent, fetches the law from the backend on a background thread using the saved access token,
 * and renders it in a WebView. createIntent builds the Intent. onCreate checks the name, then sets
 * up insets, the top bar and the WebView before loadLawDetail starts the request.
 * makeLawHtmlDocument wraps the returned HTML, source and official URL in a full page whose script
 * highlights the requested article and scrolls to it. Loading, success and failure each switch
 * visibility among the progress bar, status label and WebView.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ActivityModelLawDetailBinding
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class ModelLawDetailActivity : AppCompatActivity() {

    /**
     * lawName and article are assigned in onCreate before any setup method reads them; after the
     * blank check lawName is never blank, while article may be empty.
     */
    private lateinit var binding: ActivityModelLawDetailBinding
    private lateinit var lawName: String
    private lateinit var article: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 透明状态栏，内容延伸到系统栏下方
        val window = window
        // Lets content draw under the system bars, so setupInsets has to offset views to keep them
        // out from behind the bars; dark status icons are requested because the bar is transparent
        // over a light page.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = true

        binding = ActivityModelLawDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras become empty strings and whitespace is trimmed, so a name made only of
        // spaces counts as blank.
        lawName = intent.getStringExtra(EXTRA_LAW_NAME).orEmpty().trim()
        article = intent.getStringExtra(EXTRA_ARTICLE).orEmpty().trim()

        if (lawName.isBlank()) {
            Toast.makeText(this, "缺少法规名称", Toast.LENGTH_SHORT).show()
            // finish plus return skips all setup, so no request is ever made without a law name.
            finish()
            return
        }

        setupInsets()
        setupTopBar()
        setupWebView()
        loadLawDetail()
    }

    // ── 状态栏 ──────────────────
    private fun setupInsets() {
        // The top bar gets the status-bar height as its top margin and the WebView gets the bottom
        // inset as padding; insets is returned unconsumed so other views still receive it.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = systemBars.top
            }
            binding.webView.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }
    }

    private fun setupTopBar() {
        binding.tvTitle.text = lawName
        binding.btnClose.setOnClickListener { finish() }
    }

    // ── WebView ──────────────────
    private fun setupWebView() {
        binding.webView.apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            // Any link the page opens, including the source-card link, is handed to an external
            // ACTION_VIEW activity, so the WebView itself never navigates away; a null request is
            // simply swallowed.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val uri = request?.url ?: return true
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return true
                }
            }
        }
    }

    // ── 加载法规正文 ──────────────────
    private fun loadLawDetail() {
        setLoading("法规内容加载中...")
        // Network work runs on a plain background thread and every view change is posted back with
        // runOnUiThread. Any exception inside runCatching, including a missing token or a network
        // error, ends in onFailure, which shows its message.
        thread {
            runCatching {
                val accessToken = AuthSessionStore.currentAccessToken(this)
                if (accessToken.isBlank()) {
                    throw IllegalStateException("未登录或会话失效")
                }

                // The law name is URL-encoded into the query, so names with spaces or non-ASCII
                // characters pass intact.
                val endpoint = URL(
                    "${AuthBackendConfig.baseUrl(this)}/api/laws?name=${Uri.encode(lawName)}"
                )
                // The token is sent twice, as a Bearer header and as the lc_session cookie; both
                // timeouts are 20 seconds.
                val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 20000
                    readTimeout = 20000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Authorization", "Bearer $accessToken")
                    setRequestProperty("Cookie", "lc_session=${Uri.encode(accessToken)}")
                }

                val status = connection.responseCode
                // Non-2xx responses are read from errorStream so the server's error JSON can still
                // be shown; a null stream yields an empty string.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // An unparseable body becomes an empty object, so optBoolean("ok") is false and
                // the request fails. Example: a 200 with a plain-text body throws with 加载失败（HTTP
                // 200）, while a 403 whose JSON sets error shows that error text instead.
                val payload = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())

                if (status !in 200..299 || !payload.optBoolean("ok")) {
                    throw IllegalStateException(
                        payload.optString("error").ifBlank { "加载失败（HTTP $status）" }
                    )
                }

                // A missing data object gives empty htmlContent and officialDetailUrl; source is
                // read from the payload's top level and defaults to public.
                val data = payload.optJSONObject("data") ?: JSONObject()
                Triple(
                    data.optString("htmlContent"),
                    payload.optString("source", "public"),
                    data.optString("officialDetailUrl").trim()
                )
            }.onSuccess { (html, source, officialUrl) ->
                runOnUiThread {
                    binding.progressBar.isVisible = false
                    binding.statusLabel.isVisible = false
                    binding.webView.isVisible = true
                    // Using the backend base URL as the page base lets relative links and images
                    // in the law HTML resolve against the server.
                    binding.webView.loadDataWithBaseURL(
                        AuthBackendConfig.baseUrl(this),
                        makeLawHtmlDocument(html, source, officialUrl),
                        "text/html", "utf-8", null
                    )
                }
            }.onFailure { error ->
                runOnUiThread {
                    binding.progressBar.isVisible = false
                    binding.webView.isVisible = false
                    binding.statusLabel.isVisible = true
                    binding.statusLabel.text = error.message ?: "加载失败"
                }
            }
        }
    }

    /**
     * Hides the WebView while loading; onSuccess and onFailure each set all three views again
     * afterwards.
     */
    private fun setLoading(message: String) {
        binding.webView.isVisible = false
        binding.progressBar.isVisible = true
        binding.statusLabel.isVisible = true
        binding.statusLabel.text = message
    }

    // ── HTML 生成 ──────────────────
    private fun makeLawHtmlDocument(htmlContent: String, source: String, officialUrl: String): String {
        // Plain text is escaped and keeps its line breaks, while HTML is inserted into law-root
        // unchanged.
        val normalizedHtml = normalizeLawHtmlContent(htmlContent)
        // The source card only appears when an official URL is present; its href and text are
        // escaped so quotes or angle brackets in the URL cannot break the markup.
        val sourceCard = if (officialUrl.isBlank()) "" else """
            <div class="source-card">
              <div class="source-kicker">来源</div>
              <a class="source-link" href="${escapeHtmlAttribute(officialUrl)}">${escapeHtml(officialUrl)}</a>
            </div>
            """.trimIndent()
        // Both values become quoted string literals, so they can be placed straight into the
        // script as JS constants.
        val sourceJson = jsonString(source)
        // scrollToHighlight runs 120 ms after highlighting and centres the first law-hl-first,
        // law-hl or law-hl-title element. In the script, ${'$'} keeps JS template placeholders
        // from being read as Kotlin interpolation.
        val articleJson = jsonString(article)

        // A private source highlights every separator-split piece of at least two characters
        // wherever it occurs in text nodes, and the first match also gets law-hl-first. Any other
        // source uses parseArticles, which splits on 、，,；; 和 and 及 and keeps each 第…条 part; for
        // example, 民法典第十条和第十二条 gives 第十条 and 第十二条. highlightArticles wraps the first article found
        // by anchor id or paragraph start, together with the siblings that follow it up to the
        // next 第…条 block, in one highlight div and then stops. Only if none is found does it fall
        // back to keywords from the first article.
        return """
        <!doctype html>
        <html>
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
          <style>
            * { box-sizing: border-box; -webkit-text-size-adjust: none; }
            html, body { margin: 0; padding: 0; background: #f6f8fb; color: #1f2937; }
            body { font-family: -apple-system, BlinkMacSystemFont, "SF Pro Text", "Helvetica Neue", sans-serif; }
            .page { padding: 14px 14px 28px; }
            .source-card { margin-bottom: 12px; padding: 12px 14px; border-radius: 14px; border: 1px solid #dbeafe; background: #eff6ff; }
            .source-kicker { margin-bottom: 6px; font-size: 11px; font-weight: 700; color: #2563eb; letter-spacing: 0.04em; }
            .source-link { color: #1d4ed8; text-decoration: none; word-break: break-all; font-size: 13px; line-height: 1.5; }
            .law-card { padding: 16px; border-radius: 18px; border: 1px solid #e5e7eb; background: #ffffff; box-shadow: 0 1px 2px rgba(15,23,42,0.04); }
            .law-content { font-size: 16px; line-height: 1.85; word-break: break-word; overflow-wrap: anywhere; }
            .law-content p, .law-content div { margin: 0 0 10px; }
            .law-content p:last-child, .law-content div:last-child { margin-bottom: 0; }
            .law-content a { color: #2563eb; }
            .law-hl { background: #fef3c7; border-radius: 8px; }
            .law-hl-title { background: #fef3c7; padding: 2px 6px; border-radius: 6px; font-weight: 600; }
            .law-hl-block { background: #fef3c7; border-left: 4px solid #f59e0b; padding: 8px 10px; margin: 10px 0; border-radius: 10px; }
          </style>
        </head>
        <body>
          <div class="page">
            ${sourceCard}
            <div class="law-card">
              <div id="law-root" class="law-content">${normalizedHtml}</div>
            </div>
          </div>
          <script>
            const lawSource = ${sourceJson};
            const articleText = ${articleJson};

            function escapeRegExp(s) {
              return s.replace(/[.*+?^$()|[\]\\]/g, '\\$&');
            }

            function escapeText(s) {
              return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
            }

            function parseArticles(articleStr) {
              if (!articleStr) return [];
              return articleStr
                .split(/[、，,；;]|和|及/g)
                .map(s => s.trim())
                .filter(Boolean)
                .map(item => {
                  const match = item.match(/第[^条]+条/);
                  return match ? match[0] : item;
                });
            }

            function highlightKeywords(root, articleStr) {
              const keywords = (articleStr || '')
                .split(/[、，,；;]|和|及/g)
                .map(s => s.trim())
                .filter(s => s.length >= 2);
              if (keywords.length === 0) return;

              const walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT);
              let first = true;
              const nodes = [];
              while (walker.nextNode()) nodes.push(walker.currentNode);

              for (const node of nodes) {
                let html = escapeText(node.nodeValue || '');
                let changed = false;
                for (const kw of keywords) {
                  const re = new RegExp(escapeRegExp(escapeText(kw)), 'g');
                  html = html.replace(re, match => {
                    changed = true;
                    const cls = first ? 'law-hl law-hl-first' : 'law-hl';
                    first = false;
                    return `<mark class="${'$'}{cls}" style="background:#fef3c7;padding:2px 4px;border-radius:4px;font-weight:600;">${'$'}{match}</mark>`;
                  });
                }
                if (!changed) continue;
                const span = document.createElement('span');
                span.innerHTML = html;
                node.parentNode.replaceChild(span, node);
              }
            }

            function isNewArticleNode(el) {
              const anchor = el.querySelector('a[id]');
              if (anchor && /^第.+条$/.test((anchor.id || '').trim())) return true;
              const text = (el.textContent || '').trim();
              return /^第[^条]+条/.test(text);
            }

            function highlightArticles(root, articles) {
              if (!articles || articles.length === 0) return;
              const unique = Array.from(new Set(articles.map(s => (s || '').trim()).filter(Boolean)));

              for (const article of unique) {
                let startEl = root.querySelector(`a[id="${'$'}{article.replace(/"/g, '\\"')}"]`);
                if (startEl) startEl = startEl.closest('p, div');

                if (!startEl) {
                  const candidates = Array.from(root.querySelectorAll('p, div'));
                  startEl = candidates.find(el => ((el.textContent || '').trim().startsWith(article))) || null;
                }

                if (startEl) {
                  const blocks = [];
                  let cur = startEl;
                  while (cur) {
                    if (cur !== startEl && isNewArticleNode(cur)) break;
                    blocks.push(cur);
                    cur = cur.nextElementSibling;
                  }
                  if (blocks.length === 0) continue;

                  const wrap = document.createElement('div');
                  wrap.className = 'law-hl-block law-hl-first';
                  blocks[0].parentNode.insertBefore(wrap, blocks[0]);
                  blocks.forEach(node => wrap.appendChild(node));
                  return;
                }
              }

              const firstArticle = unique[0];
              if (firstArticle) {
                highlightKeywords(root, firstArticle);
              }
            }

            function scrollToHighlight() {
              const first =
                document.querySelector('.law-hl-first') ||
                document.querySelector('.law-hl') ||
                document.querySelector('.law-hl-title');
              if (first) {
                first.scrollIntoView({ behavior: 'smooth', block: 'center' });
              }
            }

            function runHighlighting() {
              const root = document.getElementById('law-root');
              if (!root) return;

              if (lawSource === 'private') {
                highlightKeywords(root, articleText);
              } else {
                highlightArticles(root, parseArticles(articleText));
              }

              setTimeout(scrollToHighlight, 120);
            }

            if (document.readyState === 'loading') {
              document.addEventListener('DOMContentLoaded', runHighlighting);
            } else {
              runHighlighting();
            }
          </script>
        </body>
        </html>
        """.trimIndent()
    }

    // ── HTML 工具方法 ──────────────────
    private fun normalizeLawHtmlContent(htmlContent: String): String {
        // Content counts as HTML if it contains anything tag-like: a < followed by a letter or /,
        // then a >. Example: 第一条\n第二条 has no such sequence, so it becomes 第一条<br>第二条, and a<b with
        // no closing > is escaped as text.
        return if (htmlContent.contains(Regex("""<[a-zA-Z/][^>]*>"""))) {
            htmlContent
        } else {
            escapeHtml(htmlContent).replace("\n", "<br>")
        }
    }

    /**
     * & is replaced first so the entities produced by the later replacements are not escaped
     * again; double quotes are escaped too, so the result also works inside attribute values.
     */
    private fun escapeHtml(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun escapeHtmlAttribute(text: String): String =
        escapeHtml(text)

    /**
     * JSONObject.quote returns the string wrapped in double quotes, with quotes, backslashes and
     * control characters escaped.
     */
    private fun jsonString(value: String): String = JSONObject.quote(value)

    // ── 启动入口 ──────────────────
    companion object {
        // These keys are shared by createIntent and onCreate, so the extras written and read
        // always match.
        private const val EXTRA_LAW_NAME = "law_name"
        private const val EXTRA_ARTICLE = "article"

        // Builds the launch Intent. The law name must be non-blank or the screen closes at once;
        // an empty article string gives the script nothing to highlight, so the page just shows
        // the law from the top.
        fun createIntent(context: Context, lawName: String, article: String): Intent {
            return Intent(context, ModelLawDetailActivity::class.java)
                .putExtra(EXTRA_LAW_NAME, lawName)
                .putExtra(EXTRA_ARTICLE, article)
        }
    }
}
