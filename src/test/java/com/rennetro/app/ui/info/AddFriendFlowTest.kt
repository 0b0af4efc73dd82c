/*
 * Tests adding friends by phone search and by scanned QR codes, with the signed-in user acting as
 * `me` and other users created by phone. The search flow sends a request, then saves the other
 * user's session to accept it from their requests screen. The QR tests read a user's generated
 * code bitmap back into text, as the scanner would, and start the scan result screen with it. They
 * check that the screen offers to add a stranger, refuses your own code, and opens the chat for a
 * friend. Outcomes are checked on the server through ContactsRepository.
 */
package com.rennetro.app.ui.info

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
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
import com.rennetro.app.ui.contacts.ContactsRepository
import com.rennetro.app.ui.contacts.NewFriendRequestsActivity
import com.rennetro.app.ui.contacts.RequesterDetailActivity
import com.rennetro.app.ui.profile.MyQrCodeCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
class AddFriendFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The ids in the user's contact list as the server returns them.
     */
    private fun friendIds(user: TestUsers.User) =
        ContactsRepository(TestUsers.baseUrl).fetchContacts(user.token, user.id).getOrThrow().map { it.id }

    /**
     * Opens the add-friend screen, goes to phone search, enters `keyword` and submits it with the
     * keyboard's Go action.
     */
    private fun searchPhone(keyword: String): SearchPhoneActivity {
        val addFriend = Screens.start(AddFriendActivity::class.java)
        addFriend.findViewById<View>(R.id.itemSearchFriend).performClick()
        val search = Screens.follow(addFriend, SearchPhoneActivity::class.java)
        val field = search.findViewById<EditText>(R.id.etSearch)
        field.setText(keyword)
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        return search
    }

    @Test
    fun requestSentByPhoneSearchIsAcceptedFromTheRequestsScreen() {
        val me = TestUsers.signIn()
        val other = TestUsers.byPhone()

        val search = searchPhone(other.address)
        val title = search.findViewById<TextView>(R.id.tvResultTitle)
        Screens.waitUntil("the found user") { title.text.toString() == "Test User" }
        search.findViewById<View>(R.id.resultRow).performClick()
        // Confirming sends the request, and the next dialog reports the result.
        assertEquals("好友申请已发送", Screens.dialogAfter(Screens.confirmDialog()))

        // Saving the other user's session makes the following screens act as that user, so their
        // incoming requests are shown.
        AuthSessionStore.save(app, other.token, other.id)
        val requests = Screens.start(NewFriendRequestsActivity::class.java)
        val list = requests.findViewById<RecyclerView>(R.id.rvRequests)
        Screens.waitUntil("the pending request") { Screens.rows(list).size == 1 }
        Screens.rows(list)[0].performClick()
        val detail = Screens.follow(requests, RequesterDetailActivity::class.java)
        // The detail screen shows the requester's phone.
        assertTrue(detail.findViewById<TextView>(R.id.tvDetail).text.contains(me.address))
        detail.findViewById<View>(R.id.btnAccept).performClick()
        assertEquals("已同意好友申请", Screens.dialogAfter(Screens.confirmDialog()))

        // Acceptance links both users, so each one appears in the other's list.
        assertEquals(listOf(me.id), friendIds(other))
        assertEquals(listOf(other.id), friendIds(me))
    }

    @Test
    fun unknownPhoneIsReportedNotFoundAndABlankSearchDoesNothing() {
        TestUsers.signIn()
        val blank = searchPhone("   ")
        // A keyword of only spaces runs no lookup, and the result row stays hidden.
        assertEquals(View.GONE, blank.findViewById<View>(R.id.resultRow).visibility)

        // A fresh, unregistered number still gets a result row offering a request; the server
        // reports the user as missing only on tap.
        val search = searchPhone(TestUsers.uniquePhone())
        val subtitle = search.findViewById<TextView>(R.id.tvResultSubtitle)
        Screens.waitUntil("the lookup") { subtitle.text.toString() == "点击发送好友申请" }
        search.findViewById<View>(R.id.resultRow).performClick()
        assertEquals("用户不存在", Screens.dialogAfter(Screens.confirmDialog()))
    }

    /**
     * NATIVE graphics mode makes bitmaps hold real pixels, which decoding the generated QR code
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scannedMyQrCodeLeadsToASentRequestAndOwnCodeIsRefused() {
        val me = TestUsers.signIn()
        val other = TestUsers.byPhone()
        // Camera permission is granted up front, so the screen tries to open the camera instead of
        // asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Screens.start(ScanQrActivity::class.java)
        // This machine has no camera: the screen says so and the scanner's text is handed on below.
        Screens.waitUntil("the camera state") { scanner.findViewById<TextView>(R.id.tvCameraStatus).text.toString() == "无法打开相机" }

        // The other user's code is generated, read back to its text and handed to the result
        // screen, as if it had been scanned.
        val result = scanResult(decode(MyQrCodeCoordinator.loadOrGenerate(app, other.id)!!))
        val action = result.findViewById<TextView>(R.id.btnAction)
        Screens.waitUntil("the scanned user") { action.text.toString() == "添加好友" }
        assertEquals("Test User", result.findViewById<TextView>(R.id.tvUserName).text.toString())
        action.performClick()
        Screens.confirmDialog()
        Screens.waitUntil("the request") { pendingRequesters(other).isNotEmpty() }
        assertEquals(listOf(me.id), pendingRequesters(other))

        val own = scanResult(decode(MyQrCodeCoordinator.loadOrGenerate(app, me.id)!!))
        // Scanning your own code shows a refusal and disables adding.
        assertEquals("不能添加自己为好友", own.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("无法添加", own.findViewById<TextView>(R.id.btnAction).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scannedFriendsCodeOpensTheChatWithThem() {
        val me = TestUsers.signIn()
        val friend = TestUsers.byPhone()
        TestUsers.befriend(me, friend)
        val result = scanResult(decode(MyQrCodeCoordinator.loadOrGenerate(app, friend.id)!!))
        val action = result.findViewById<TextView>(R.id.btnAction)
        // The action label switches to opening a chat once the scanned user is already a friend.
        Screens.waitUntil("the scanned friend") { action.text.toString() == "去聊天" }
        action.performClick()
        val chat = Screens.follow(result, FriendChatActivity::class.java)
        // The chat is opened for the scanned friend's id.
        assertEquals(friend.id, chat.intent.getStringExtra("extra_friend_id"))
        assertEquals("Test User", chat.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    /**
     * Starts the scan result screen with `code` as the scanned text.
     */
    private fun scanResult(code: String) = Screens.start(
        ScanResultPlaceholderActivity::class.java,
        Intent().putExtra(ScanResultPlaceholderActivity.EXTRA_SCANNED_CODE, code)
    )

    /** Reads a QR bitmap as the scanner does; its transparent frame reads as white paper. */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // `it ushr 24` is the alpha byte. Fully transparent pixels become -1, which is opaque
        // white (0xFFFFFFFF), and all other pixels are left as they are.
        val opaque = pixels.map { if (it ushr 24 == 0) -1 else it }.toIntArray()
        // HybridBinarizer turns luminance into black and white, and QRCodeReader decodes the
        // result. It throws if no code is found.
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, opaque)))
        return QRCodeReader().decode(image).text
    }

    /**
     * The ids of users who have sent `user` a request that is still pending.
     */
    private fun pendingRequesters(user: TestUsers.User) =
        ContactsRepository(TestUsers.baseUrl).fetchIncomingRequests(user.token, user.id).getOrThrow().map { it.requesterId }
}
