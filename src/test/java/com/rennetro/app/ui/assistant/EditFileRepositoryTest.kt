package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.AppTestRunner
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.auth.PhoneAuthRepository
import com.rennetro.app.ui.assistant.EditFileRepository.DatabaseAssetKind
import com.rennetro.stub.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Signs a fresh phone user up through the app's own auth repository and stores the session. */
internal fun signInNewUser(): Context {
    val context = RuntimeEnvironment.getApplication()
    val phone = "137" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
    val repo = PhoneAuthRepository(AuthBackendConfig.baseUrl(context))
    repo.sendSignupCode(phone).getOrThrow()
    val code = BackendServer.startShared().accounts.lastCode("sms", phone, "signup")
    val signup = repo.signUpByPhone(repo.verifySignupCode(phone, code).getOrThrow(), "Passw0rd!", "Trainer").getOrThrow()
    AuthSessionStore.save(context, signup.accessToken, signup.userId)
    return context
}

@RunWith(AppTestRunner::class)
class EditFileRepositoryTest {
    @Test
    fun uploadedFilesAreListedNewestFirstRenamedAndDeleted() {
        val repo = EditFileRepository(signInNewUser())
        val first = repo.uploadMyFile("draft".toByteArray(), "a.docx", repo.mimeTypeFor("docx")).getOrThrow()
        val second = repo.uploadMyFile("notes".toByteArray(), "b.txt", repo.mimeTypeFor("txt")).getOrThrow()
        assertEquals(listOf(second.docId, first.docId), repo.fetchMyFiles().getOrThrow().map { it.id })

        repo.renameDatabaseItem(DatabaseAssetKind.DOCUMENT, first.docId!!, "合同.docx").getOrThrow()
        val renamed = repo.fetchMyFiles().getOrThrow()
        assertEquals(listOf("合同.docx", "b.txt"), renamed.map { it.displayName })

        repo.deleteDatabaseItem(DatabaseAssetKind.DOCUMENT, second.docId!!).getOrThrow()
        assertEquals(listOf(first.docId), repo.fetchMyFiles().getOrThrow().map { it.id })
    }
}
