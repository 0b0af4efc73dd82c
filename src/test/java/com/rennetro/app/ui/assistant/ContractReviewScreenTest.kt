/*
 * Runs a whole contract review on ContractReviewActivity. It picks a file, sets a stance and an
 * instruction, and then stands in for the editor page's script, which Robolectric does not run.
 * The test reads what the screen loads and evaluates through the WebView's shadow, and answers
 * through the screen's contractReviewBridge as the page would: it sends a request message, waits
 * for the native side's resolve call, and then posts a reviewCompleted event. The test then checks
 * the result sheet's HTML and the single record listed in the drawer.
 */
package com.rennetro.app.ui.assistant

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.ui.info.Screens
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class ContractReviewScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun reviewStartedWithAStanceSendsItThroughTheBridgeShowsTheResultAndIsListedInTheDrawer() {
        val me = TestUsers.signIn()
        val screen = Screens.start(ContractReviewActivity::class.java)
        // The shadow records the WebView's last loadDataWithBaseURL and evaluateJavascript calls,
        // which the waits below poll.
        val page = shadowOf(screen.findViewById<WebView>(R.id.webView))
        // Pages loaded in this WebView finish loading, as on a device.
        page.performSuccessfulPageLoadClientCallbacks()
        screen.findViewById<View>(R.id.cardNewReview).performClick()
        // Tapping the new-review card opens the file picker, and pick answers it with this text
        // file.
        AssistantViews.pick(screen, File(app.cacheDir, "采购合同.txt").apply { writeText("甲方应在收货后三十日内付款。\n乙方逾期交货应支付违约金。") })
        val setup = AssistantViews.latestDialog()
        // Choosing the party-A segment is what later shows up as the stance "party_a" and as the
        // label 甲方.
        setup.findViewById<View>(R.id.tvContractReviewSegmentPartyA).performClick()
        setup.findViewById<EditText>(R.id.etContractReviewInstruction).setText("关注付款期限")
        setup.findViewById<View>(R.id.btnContractReviewStart).performClick()

        Screens.waitUntil("the editor page") { page.lastLoadDataWithBaseURL != null }
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("window.startContractReview = function"))
        Screens.waitUntil("the review asked of the page") { page.lastEvaluatedJavascript != null }
        // Robolectric's WebView runs no script: the test does what the page's startContractReview
        // does with the options the screen hands it, through the screen's bridge.
        val options = page.lastEvaluatedJavascript.substringAfter("startContractReview(").substringBeforeLast(");")
        assertEquals("party_a", JSONObject(options).getString("stance"))
        val bridge = page.getJavascriptInterface("contractReviewBridge")
        // postMessage is looked up by reflection and made accessible, so the test can call it on
        // the bridge object without depending on the bridge's declared type.
        fun post(name: String, payload: JSONObject) =
            bridge.javaClass.getMethod("postMessage", String::class.java, String::class.java).apply { isAccessible = true }
                .invoke(bridge, name, payload.toString())
        // The request message asks the native side to send this HTTP POST with the user's bearer
        // token, using the screen's options as the body. The request id "r1" is how the answer is
        // matched.
        post(
            "contractReviewRequest",
            JSONObject().put("requestId", "r1").put("url", TestUsers.baseUrl + "/api/review/start").put("method", "POST")
                .put("headers", JSONObject().put("Authorization", "Bearer ${me.token}").put("Content-Type", "application/json"))
                .put("body", options)
        )
        // The native side answers by evaluating __contractReviewNativeResolve with the request id,
        // the HTTP status and then the response body.
        Screens.waitUntil("the bridge's answer") { page.lastEvaluatedJavascript.startsWith("window.__contractReviewNativeResolve(\"r1\", 200,") }
        // The text after "200, " up to the final ");" is the response JSON, and its "review"
        // object is used below.
        val review = JSONObject(page.lastEvaluatedJavascript.substringAfter("200, ").substringBeforeLast(");")).getJSONObject("review")
        assertEquals("party_a", review.getString("stance"))
        // Posting reviewCompleted with the review makes the screen show its result sheet.
        post("contractReviewEvent", JSONObject().put("name", "reviewCompleted").put("payload", JSONObject().put("review", review)))

        val result = screen.findViewById<TextView>(R.id.tvResultDocumentTitle)
        Screens.waitUntil("the result sheet") { result.text.toString() == "采购合同.txt" }
        val resultHtml = shadowOf(screen.findViewById<WebView>(R.id.wvReviewSheet)).lastLoadDataWithBaseURL.data
        // The result HTML must show both the chosen stance and the instruction that was typed.
        assertTrue(resultHtml, resultHtml.contains("审查立场：甲方") && resultHtml.contains("审查要求：关注付款期限"))

        screen.findViewById<View>(R.id.btnDrawer).performClick()
        val records = screen.findViewById<ViewGroup>(R.id.drawerRecordsContainer)
        // A new user's drawer lists only this review.
        Screens.waitUntil("the listed review") { records.childCount == 1 }
        val row = AssistantViews.texts(records)
        // The row must hold the file name and a text that starts with the stance label followed by
        // " · ".
        assertTrue(row.toString(), "采购合同.txt" in row && row.any { it.startsWith("甲方 · ") })
    }
}
