/*
 * Drives the profile screens against the shared test backend: the QR screen, the business card and
 * its edit dialogs, phone binding with SMS codes, and the billing centre with its payment QR
 * screen. Screens are started directly and their background results are awaited with
 * Screens.waitUntil. Each outcome is checked both on screen and by fetching the profile or the
 * sent codes from the backend. NATIVE graphics mode gives bitmaps real pixels, so QR images can be
 * decoded back to their text. Payment is completed by editing the backend's order records through
 * reflection.
 */
package com.rennetro.app.ui.profile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.rennetro.app.AppTestRunner
import com.rennetro.app.R
import com.rennetro.app.TestUsers
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.info.Screens
import com.rennetro.stub.BackendServer
import com.rennetro.stub.ProfileEndpoints
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val accounts get() = BackendServer.startShared().accounts

    /**
     * Fetches the user's current profile straight from the backend, to check what was stored.
     */
    private fun profile(user: TestUsers.User) = CurrentProfileRepository(TestUsers.baseUrl).fetchCurrentUserProfile(user.token).getOrThrow()

    /**
     * The app's toasts carry their text in a custom view, so it is read from tvToastMessage; the
     * result is null when there is no toast or no such view.
     */
    private fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tvToastMessage)?.text?.toString()

    private fun waitForToast(text: String) = Screens.waitUntil("the toast $text") { lastToast() == text }

    /** Lets the main looper's clock run on, for debounces and polls. */
    private fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Searches depth-first, in child order, for the first EditText under the view, or returns null
     * if there is none.
     */
    private fun firstEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstEditText(group.getChildAt(it)) } }

    /** Types into the field of the edit dialog just shown. */
    private fun typeInDialog(text: String) {
        Screens.waitUntil("the edit dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The field is found by walking the dialog window's view tree; the !! fails if the dialog
        // has no field.
        firstEditText(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText(text)
    }

    /** Reads a QR image as a scanner does. */
    private fun decode(view: ImageView): String {
        val bitmap: Bitmap = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Transparent pixels (alpha 0, read with ushr 24) are made white (-1) so the frame reads
        // as paper.
        val opaque = pixels.map { if (it ushr 24 == 0) -1 else it }.toIntArray()
        // With no hints, the reader locates the code within the image.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, opaque)))).text
    }

    /** Test code only: marks the user's orders paid in the billing stand-in, as a payment would. */
    private fun markOrdersPaid(user: TestUsers.User) {
        // Reads the private static ORDERS map of ProfileEndpoints by reflection and calls
        // put("status", "paid") on each order of this user; the cast to List throws if the user
        // has no orders.
        val field = ProfileEndpoints::class.java.getDeclaredField("ORDERS").apply { isAccessible = true }
        (field.get(null) as Map<*, *>)[user.id].let { it as List<*> }.forEach { order ->
            order!!.javaClass.getMethod("put", String::class.java, Any::class.java).invoke(order, "status", "paid")
        }
    }

    private fun cardRows(card: PersonBusinessCardActivity) = Screens.rows(card.findViewById<RecyclerView>(R.id.rvBusinessCard))

    private fun cardRow(card: PersonBusinessCardActivity, position: Int) = Screens.text(cardRows(card)[position], R.id.tvTitle)

    @Test
    fun myQrScreenShowsMyNameAndACodeOfMyAddFriendLink() {
        val me = TestUsers.signIn()
        val screen = Screens.start(MyQrActivity::class.java, MyQrActivity.createIntent(app))
        val qr = screen.findViewById<ImageView>(R.id.ivQrCode)
        // The code is drawn in the background, and the image has no drawable until then.
        Screens.waitUntil("the QR code") { qr.drawable != null }
        assertEquals("Test User", screen.findViewById<TextView>(R.id.tvUserName).text.toString())
        // The avatar shows the name's first letter, T for Test User.
        assertEquals("T", screen.findViewById<TextView>(R.id.tvAvatarInitial).text.toString())
        assertEquals("came://add-friend?userId=${me.id}", decode(qr))
    }

    @Test
    fun companyEditedOnTheCardIsStoredAndShownInItsRow() {
        val me = TestUsers.signIn()
        val card = Screens.start(PersonBusinessCardActivity::class.java, PersonBusinessCardActivity.createIntent(app))
        // Six rows, and the first must carry the loaded nickname before the list is read.
        Screens.waitUntil("the six rows") { cardRows(card).size == 6 && cardRow(card, 0) == "昵称：Test User" }
        // Rows with a value show label and value; email, company, job title and address have no
        // value yet and show only the label.
        assertEquals(listOf("昵称：Test User", "手机号：${me.address}", "邮箱", "公司", "职务", "地址"), (0..5).map { cardRow(card, it) })

        cardRows(card)[3].performClick()
        typeInDialog(" Rennetro Ltd ")
        Screens.confirmDialog()
        // The spaces around the typed company are trimmed before it is stored and shown.
        Screens.waitUntil("the company row") { cardRow(card, 3) == "公司：Rennetro Ltd" }
        assertEquals("Rennetro Ltd", profile(me).company)
    }

    @Test
    fun emptyNicknameIsNotSaved() {
        val me = TestUsers.signIn()
        val card = Screens.start(PersonBusinessCardActivity::class.java, PersonBusinessCardActivity.createIntent(app))
        Screens.waitUntil("the nickname row") { cardRows(card).size == 6 }
        cardRows(card)[0].performClick()
        typeInDialog("  ")
        // confirmDialog taps OK on the edit dialog and returns it; dialogAfter then reads the next
        // dialog, which carries the error.
        assertEquals("昵称不能为空", Screens.dialogAfter(Screens.confirmDialog()))
        assertEquals("Test User", profile(me).displayName)
        // Neither the backend nor the row changes.
        assertEquals("昵称：Test User", cardRow(card, 0))
    }

    @Test
    fun boundPhoneIsChangedWithTheOldThenTheNewCodeAndAWrongCodeIsRefused() {
        val oldPhone = TestUsers.uniquePhone()
        val me = TestUsers.signIn(oldPhone)
        val card = Screens.start(PersonBusinessCardActivity::class.java, PersonBusinessCardActivity.createIntent(app))
        Screens.waitUntil("the phone row") { cardRows(card).size == 6 }
        cardRows(card)[1].performClick()
        // Tapping the phone row opens phone binding, filled in with the bound phone.
        val screen = Screens.follow(card, BindingPhoneActivity::class.java)
        val phone = screen.findViewById<EditText>(R.id.etPhone)
        val code = screen.findViewById<EditText>(R.id.etVerificationCode)
        val getCode = screen.findViewById<TextView>(R.id.btnGetCode)
        val complete = screen.findViewById<View>(R.id.btnComplete)
        assertEquals(oldPhone, phone.text.toString())

        getCode.performClick()
        waitForToast("验证码已发送")
        // Resending waits for the countdown.
        assertFalse(getCode.isEnabled)
        // Right after a send, the countdown reads 40 s.
        assertEquals("40 秒后重发", getCode.text.toString())
        val oldCode = accounts.lastCode("sms", oldPhone, "change_phone_old")
        // Picks a code that cannot match: 111111 if the real code is 000000, otherwise 000000.
        code.setText(if (oldCode == "000000") "111111" else "000000")
        complete.performClick()
        waitForToast("验证码错误")
        // A wrong code keeps the step on the old phone.
        assertEquals(oldPhone, phone.text.toString())

        // The correct old-phone code moves on to the new phone.
        code.setText(oldCode)
        complete.performClick()
        waitForToast("原手机号验证通过，请验证新手机号")
        val newPhone = TestUsers.uniquePhone()
        phone.setText(newPhone)
        getCode.performClick()
        waitForToast("验证码已发送")
        // The new phone's code is logged under its own scene, change_phone_new.
        code.setText(accounts.lastCode("sms", newPhone, "change_phone_new"))
        complete.performClick()
        // The screen finishes once the change is stored, with a success toast.
        Screens.waitUntil("the change to be stored") { screen.isFinishing }
        assertEquals("更新成功", lastToast())
        assertEquals(newPhone, profile(me).phone)
    }

    @Test
    fun malformedPhoneIsRefusedBeforeACodeIsSentThenAPhoneIsAdded() {
        val me = TestUsers.byEmail()
        AuthSessionStore.save(app, me.token, me.id)
        // An e-mail user has no phone, so the screen opens to bind one.
        val screen = Screens.start(BindingPhoneActivity::class.java, BindingPhoneActivity.createPhoneIntent(app, false, ""))
        val phone = screen.findViewById<EditText>(R.id.etPhone)
        val getCode = screen.findViewById<TextView>(R.id.btnGetCode)
        assertEquals("绑定手机号", screen.findViewById<TextView>(R.id.tvTitle).text.toString())

        phone.setText("138-0000-abcd")
        getCode.performClick()
        waitForToast("手机号格式不正确")
        // No code was sent, checked under the form with separators removed, and the button stays
        // enabled with no countdown.
        assertNull(accounts.lastCode("sms", "13800000abcd", "change_phone_new"))
        assertTrue(getCode.isEnabled)

        val newPhone = TestUsers.uniquePhone()
        // A +86 prefix and a space are accepted: the code is logged, and the phone stored, under
        // the bare number.
        phone.setText("+86 $newPhone")
        getCode.performClick()
        waitForToast("验证码已发送")
        screen.findViewById<EditText>(R.id.etVerificationCode).setText(accounts.lastCode("sms", newPhone, "change_phone_new"))
        screen.findViewById<View>(R.id.btnComplete).performClick()
        Screens.waitUntil("the phone to be stored") { screen.isFinishing }
        assertEquals(newPhone, profile(me).phone)
    }

    @Test
    fun billingCentreShowsTheStandInsBalanceAndRecordsAndRefusesAPromoCode() {
        val me = TestUsers.signIn()
        var order: FriendAPIService.WechatNativePaymentOrder? = null
        // Creates an order for 200 through the app's API; its callback sets order, which the wait
        // polls.
        FriendAPIService(TestUsers.baseUrl).createWechatNativePayment(me.token, 200, null) { order = it.getOrThrow() }
        Screens.waitUntil("an order") { order != null }
        // Until this step the order is unpaid, so the balance would stay at zero.
        markOrdersPaid(me)

        val billing = Screens.start(BillingCenterActivity::class.java, BillingCenterActivity.createIntent(app))
        val balance = billing.findViewById<TextView>(R.id.tvBalanceAmount)
        // 200 paid shows as 2000 credits, and the single record shows the amount and credited
        // status.
        Screens.waitUntil("the balance") { balance.text.toString() == "2000" }
        assertEquals("共 1 条", billing.findViewById<TextView>(R.id.tvRecordCount).text.toString())
        val record = Screens.rows(billing.findViewById(R.id.rvRecords)).single()
        assertEquals("¥200.00", Screens.text(record, R.id.tvAmount))
        assertEquals("2000 Credits · 已到账", Screens.text(record, R.id.tvCreditsStatus))
        val packages = Screens.rows(billing.findViewById(R.id.rvPackages))
        assertEquals(listOf("入门方案", "进阶方案", "专业方案", "企业方案"), packages.map { Screens.text(it, R.id.tvTitle) })

        // The third package opens a sheet whose total is 20000 credits.
        packages[2].performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("20000 Credits", sheet.findViewById<TextView>(R.id.tvTotalCreditsValue).text.toString())
        sheet.findViewById<EditText>(R.id.etPromoCode).setText("nope")
        // The promo field upper-cases what is typed.
        assertEquals("NOPE", sheet.findViewById<EditText>(R.id.etPromoCode).text.toString())
        // Moves the clock 600 ms so the delayed promo check can run.
        elapse(600)
        val status = sheet.findViewById<TextView>(R.id.tvPromoStatus)
        Screens.waitUntil("the promo check") { status.isShown && status.text.toString() == "优惠码无效" }
        // The refused code leaves the total unchanged.
        assertEquals("20000 Credits", sheet.findViewById<TextView>(R.id.tvTotalCreditsValue).text.toString())
    }

    @Test
    fun payScreenStaysUnpaidUntilTheOrderIsPaidThenTheBillingCentreReloads() {
        val me = TestUsers.signIn()
        val billing = Screens.start(BillingCenterActivity::class.java, BillingCenterActivity.createIntent(app))
        val balance = billing.findViewById<TextView>(R.id.tvBalanceAmount)
        // A new user starts with no records and a balance of 0.
        Screens.waitUntil("the empty records") { billing.findViewById<View>(R.id.tvEmptyRecords).isShown }
        assertEquals("0", balance.text.toString())
        Screens.rows(billing.findViewById(R.id.rvPackages))[1].performClick()
        // Recharge starts the pay screen for a result; the test builds that screen itself from the
        // request intent.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnRecharge).performClick()
        Screens.waitUntil("the pay screen") { shadowOf(billing).peekNextStartedActivityForResult() != null }
        val request = shadowOf(billing).nextStartedActivityForResult.intent
        val pay = Screens.start(WechatPaymentQrActivity::class.java, request)

        // The second package costs 500 for 5000 credits.
        assertEquals("¥500", pay.findViewById<TextView>(R.id.tvAmount).text.toString())
        assertEquals("5000 Credits", pay.findViewById<TextView>(R.id.tvCredits).text.toString())
        // The order number is taken from its label, so the QR link can be checked against it.
        val orderNo = pay.findViewById<TextView>(R.id.tvOrderNo).text.toString().removePrefix("订单号：")
        val qr = pay.findViewById<ImageView>(R.id.ivQrCode)
        Screens.waitUntil("the QR code") { qr.drawable != null }
        // The QR code holds the WeChat pay link for this order.
        assertEquals("weixin://wxpay/bizpayurl?pr=$orderNo", decode(qr))
        val status = pay.findViewById<TextView>(R.id.tvStatus)
        Screens.waitUntil("the first poll") { status.text.toString() == "等待支付，请使用微信扫码" }
        // While the order is unpaid, the pay screen stays open.
        assertFalse(pay.isFinishing)

        markOrdersPaid(me)
        // Moves the clock 3 s so the next status poll runs and sees the paid order.
        elapse(3_000)
        Screens.waitUntil("the paid order") { pay.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
        // Robolectric does not pass one built activity's result to another, so the pay screen's
        // result is handed to billing here, which then reloads.
        shadowOf(billing).receiveResult(request, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        Screens.waitUntil("the reloaded balance") { balance.text.toString() == "5000" }
        // The new record shows 5000 credits as credited.
        assertEquals("5000 Credits · 已到账", Screens.text(Screens.rows(billing.findViewById(R.id.rvRecords)).single(), R.id.tvCreditsStatus))
    }
}
