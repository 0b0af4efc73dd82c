/*
 * Wraps the profile, avatar, wallet, promo-code and WeChat payment endpoints behind callback
 * methods that do their blocking work on a new thread and deliver a Result through a main-looper
 * Handler. Profile methods hand HTTP to CurrentProfileRepository and then write each fetched
 * profile through persistCurrentUserProfile into the memory cache, the SQLite store and
 * AuthSessionStore, so snapshots read later stay in step. Billing, promo and payment methods talk
 * to the server directly: openAuthorizedJsonConnection builds the request, an optional JSON body
 * is written, and useJsonResponse reads and parses the reply before disconnecting. Reply fields
 * are read under camelCase keys, then PascalCase keys, then a fixed default.
 */
package com.rennetro.app.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.profile.AvatarDataCacheStore
import com.rennetro.app.ui.profile.CurrentProfileRepository
import com.rennetro.app.ui.profile.CurrentProfileRepository.CurrentUserProfile
import com.rennetro.app.ui.profile.CurrentUserProfileMemoryCache
import com.rennetro.app.ui.profile.CurrentUserProfileSQLiteStore
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * baseUrl is joined to each path by plain string concatenation, so no slash is added or removed
 * between them.
 */
class FriendAPIService(
    private val baseUrl: String
) {
    /**
     * Every completion sent after a background thread is posted here, so those callbacks run on
     * the main thread; the early-exit completions are called directly on the caller's thread
     * instead.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One page of wallet history plus the balance; after parsing in fetchBillingInfo, pageSize and
     * currentPage are at least 1.
     */
    data class BillingInfo(
        val balance: Int,
        val totalCount: Int,
        val pageSize: Int,
        val currentPage: Int,
        val transactions: List<BillingTransactionItem>
    )

    /**
     * amount stays the server's string (default "0.00") while credits is an integer; missing
     * strings are empty.
     */
    data class BillingTransactionItem(
        val id: String,
        val amount: String,
        val credits: Int,
        val method: String,
        val status: String,
        val createdAt: String
    )

    /**
     * Credit breakdown as sent by the server; the client does no arithmetic on these values.
     */
    data class PromoCodePreview(
        val tierName: String,
        val exchangeRate: Int,
        val baseCredits: Int,
        val bonusRate: Double,
        val bonusCredits: Int,
        val totalCredits: Int
    )

    /**
     * bonusRates holds every key the server sent with its rate, non-numeric rates stored as 0.0;
     * preview is null when the reply has no preview object under either spelling.
     */
    data class PromoCodeValidation(
        val code: String,
        val agentName: String,
        val bonusRates: Map<String, Double>,
        val preview: PromoCodePreview?
    )

    /**
     * outTradeNo is the value queryWechatPayment takes to look the order up; missing strings
     * become empty and missing numbers 0.
     */
    data class WechatH5PaymentOrder(
        val outTradeNo: String,
        val payUrl: String,
        val h5Url: String,
        val credits: Int,
        val baseCredits: Int,
        val bonusCredits: Int,
        val bonusRate: Double,
        val promoCodeValid: Boolean
    )

    /**
     * Same credit breakdown as the H5 order, but carrying a codeUrl in place of the pay and H5
     * URLs.
     */
    data class WechatNativePaymentOrder(
        val outTradeNo: String,
        val codeUrl: String,
        val credits: Int,
        val baseCredits: Int,
        val bonusCredits: Int,
        val bonusRate: Double,
        val promoCodeValid: Boolean
    )

    /**
     * amount and credits are null when the reply lacks both spellings of the key, which keeps an
     * absent value apart from a real zero.
     */
    data class WechatPaymentQueryResult(
        val status: String,
        val amount: Double?,
        val credits: Int?
    )

    fun fetchCurrentUserProfileCached(
        context: Context,
        sessionToken: String,
        userId: String,
        completion: (Result<CurrentUserProfile>) -> Unit
    ) {
        // Reading the snapshot also copies the profile into AuthSessionStore as a side effect.
        val cachedProfile = currentUserProfileSnapshot(context, userId)
        // A cached hit is delivered at once on the caller's thread, so the completion can fire
        // twice: first with the cached profile, later with the fresh one.
        cachedProfile?.let {
            completion(Result.success(it))
        }
        // Without a token nothing is refreshed; the call fails only when no cached profile was
        // delivered, so the caller gets exactly one result either way.
        if (sessionToken.isBlank()) {
            if (cachedProfile == null) {
                completion(Result.failure(IllegalStateException("未登录")))
            }
            return
        }
        thread {
            val freshResult = CurrentProfileRepository(baseUrl).fetchCurrentUserProfile(sessionToken)
            // Persisting and the avatar prefetch run on the worker thread before the completion is
            // posted, so the completion sees the caches already updated; the prefetch is a
            // blocking download when the avatar isn't cached.
            freshResult.onSuccess { profile ->
                persistCurrentUserProfile(context, profile)
                prefetchAvatarIfNeeded(context, sessionToken, profile.avatarUrl)
            }
            // A failed refresh is dropped when a cached profile was already sent: no cache and a
            // failure gives one failure callback, cache and a failure gives only the earlier
            // success, and a successful refresh is always delivered.
            if (cachedProfile == null || freshResult.isSuccess) {
                mainHandler.post {
                    completion(freshResult)
                }
            }
        }
    }

    fun currentUserProfileSnapshot(context: Context, userId: String): CurrentUserProfile? {
        // A blank id returns null before any cache is read, so fetchCurrentUserProfileCached with
        // a blank userId relies on the network alone.
        if (userId.isBlank()) return null
        // Memory is checked first, then SQLite; each hit also re-applies the id, display name and
        // avatar URL to AuthSessionStore.
        CurrentUserProfileMemoryCache.get(userId)?.let { memoryProfile ->
            applyProfileToDefaults(context, memoryProfile)
            return memoryProfile
        }
        val diskProfile = CurrentUserProfileSQLiteStore.getInstance(context).fetch(userId)
        if (diskProfile != null) {
            // A disk hit is promoted into the memory cache so the next lookup skips SQLite.
            CurrentUserProfileMemoryCache.put(diskProfile)
            applyProfileToDefaults(context, diskProfile)
            return diskProfile
        }
        return null
    }

    fun cachedAvatarData(context: Context, rawUrl: String?): ByteArray? {
        // Null or whitespace-only input returns null without touching storage; otherwise the
        // trimmed URL is the cache key.
        val normalizedUrl = rawUrl?.trim().orEmpty()
        if (normalizedUrl.isBlank()) return null
        return AvatarDataCacheStore.load(context, normalizedUrl)
    }

    fun fetchAvatarData(
        context: Context,
        sessionToken: String,
        rawUrl: String,
        completion: (Result<ByteArray>) -> Unit
    ) {
        val normalizedUrl = rawUrl.trim()
        // An empty URL fails synchronously on the caller's thread rather than through the handler.
        if (normalizedUrl.isBlank()) {
            completion(Result.failure(IllegalStateException("头像地址为空")))
            return
        }

        // A cached entry that fails the image check is evicted and downloaded again; a valid one
        // completes synchronously and no thread is started.
        cachedAvatarData(context, normalizedUrl)?.let { cached ->
            if (!isLikelyImageData(cached)) {
                AvatarDataCacheStore.remove(context, normalizedUrl)
            } else {
                completion(Result.success(cached))
                return
            }
        }

        thread {
            // The current user id from AuthSessionStore is sent along with the token; downloaded
            // bytes are saved as they are, and the image check runs only when they are read back
            // from the cache.
            val result = CurrentProfileRepository(baseUrl).fetchAvatar(sessionToken, normalizedUrl, AuthSessionStore.currentUserId(context))
            result.onSuccess { data ->
                AvatarDataCacheStore.save(context, normalizedUrl, data)
            }
            mainHandler.post {
                completion(result)
            }
        }
    }

    fun updateCurrentUserAvatar(
        context: Context,
        sessionToken: String,
        imageData: ByteArray,
        completion: (Result<CurrentUserProfile>) -> Unit
    ) {
        thread {
            val result = CurrentProfileRepository(baseUrl).updateCurrentUserAvatar(sessionToken, imageData)
            result.onSuccess { profile ->
                persistCurrentUserProfile(context, profile)
                // The uploaded bytes are cached under the new avatar URL, so the next avatar load
                // is served locally; nothing is cached when the server returns a blank URL.
                if (profile.avatarUrl.isNotBlank()) {
                    AvatarDataCacheStore.save(context, profile.avatarUrl, imageData)
                }
            }
            mainHandler.post {
                completion(result)
            }
        }
    }

    fun updateCurrentUserNickname(
        context: Context,
        sessionToken: String,
        nickname: String,
        completion: (Result<CurrentUserProfile>) -> Unit
    ) {
        thread {
            val repository = CurrentProfileRepository(baseUrl)
            // The update reply is not used as the profile; on success a second request fetches the
            // full profile, and only that fetched profile is persisted and returned.
            val updateResult = repository.updateProfileFields(
                sessionToken,
                mapOf("nickname" to nickname)
            )
            // fold keeps an update failure as the result, so the fetch never runs after it; a
            // failed fetch after a successful update is also reported as failure, and nothing is
            // persisted.
            val result = updateResult.fold(
                onSuccess = {
                    CurrentProfileRepository(baseUrl).fetchCurrentUserProfile(sessionToken).also { fetchResult ->
                        fetchResult.onSuccess { profile ->
                            persistCurrentUserProfile(context, profile)
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
            mainHandler.post {
                completion(result)
            }
        }
    }

    fun updateCurrentUserProfileField(
        context: Context,
        sessionToken: String,
        fields: Map<String, String>,
        completion: (Result<CurrentUserProfile>) -> Unit
    ) {
        thread {
            val repository = CurrentProfileRepository(baseUrl)
            // Same update-then-refetch steps as the nickname method, for any field map, reusing
            // one repository for both requests; fields is passed through unchanged.
            val updateResult = repository.updateProfileFields(sessionToken, fields)
            val result = updateResult.fold(
                onSuccess = {
                    repository.fetchCurrentUserProfile(sessionToken).also { fetchResult ->
                        fetchResult.onSuccess { profile ->
                            persistCurrentUserProfile(context, profile)
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
            mainHandler.post {
                completion(result)
            }
        }
    }

    fun fetchBillingInfo(
        sessionToken: String,
        page: Int = 1,
        completion: (Result<BillingInfo>) -> Unit
    ) {
        // Page 0 or below becomes 1 before it goes into the query string, e.g. page = -3 requests
        // page=1.
        val safePage = page.coerceAtLeast(1)
        thread {
            val result = runCatching {
                val connection = openAuthorizedJsonConnection(
                    sessionToken = sessionToken,
                    path = "/api/user/billing-info?page=$safePage",
                    method = "GET"
                )
                // useJsonResponse disconnects even when this block throws, and runCatching turns
                // the thrown IOException or JSON error into Result.failure.
                connection.useJsonResponse { code, json ->
                    if (code !in 200..299) throw IOException(parseErrorMessage(json, "加载钱包信息失败（$code）"))
                    // Each field tries the camelCase key, then the PascalCase key, then a literal
                    // default, e.g. {"Balance":50} gives 50 and neither key gives 0.
                    val balance = json.optInt("balance", json.optInt("Balance", 0))
                    val totalCount = json.optInt("totalCount", json.optInt("TotalCount", 0))
                    // Both values are clamped to at least 1, so a pageSize of 0 becomes 1;
                    // currentPage falls back to the requested page when the server omits it.
                    val pageSize = json.optInt("pageSize", json.optInt("PageSize", 20)).coerceAtLeast(1)
                    val currentPage = json.optInt("currentPage", json.optInt("CurrentPage", safePage)).coerceAtLeast(1)
                    val items = mutableListOf<BillingTransactionItem>()
                    // No transactions array under either spelling yields an empty list rather than
                    // an error.
                    val listArray = json.optJSONArray("transactions") ?: json.optJSONArray("Transactions")
                    if (listArray != null) {
                        for (i in 0 until listArray.length()) {
                            // Entries that aren't JSON objects are skipped, so the list can be
                            // shorter than the array.
                            val item = listArray.optJSONObject(i) ?: continue
                            items.add(
                                BillingTransactionItem(
                                    id = item.optString("id", item.optString("Id", "")),
                                    amount = item.optString("amount", item.optString("Amount", "0.00")),
                                    credits = item.optInt("credits", item.optInt("Credits", 0)),
                                    method = item.optString("method", item.optString("Method", "")),
                                    status = item.optString("status", item.optString("Status", "")),
                                    createdAt = item.optString("createdAt", item.optString("CreatedAt", ""))
                                )
                            )
                        }
                    }
                    BillingInfo(
                        balance = balance,
                        totalCount = totalCount,
                        pageSize = pageSize,
                        currentPage = currentPage,
                        transactions = items
                    )
                }
            }
            mainHandler.post { completion(result) }
        }
    }

    fun validatePromoCode(
        sessionToken: String,
        code: String,
        amount: Int,
        completion: (Result<PromoCodeValidation>) -> Unit
    ) {
        thread {
            val result = runCatching {
                // amount is sent as an integer JSON number next to the code.
                val body = JSONObject()
                    .put("code", code)
                    .put("amount", amount)
                val connection = openAuthorizedJsonConnection(
                    sessionToken = sessionToken,
                    path = "/api/promo-code/validate",
                    method = "POST"
                )
                // If writing the body fails, the connection is closed here because
                // useJsonResponse, which normally disconnects, is never reached; the rethrown
                // exception becomes Result.failure through runCatching.
                try {
                    connection.doOutput = true
                    connection.outputStream.use { output ->
                        output.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                } catch (e: Exception) {
                    connection.disconnect()
                    throw e
                }
                connection.useJsonResponse { responseCode, json ->
                    if (responseCode !in 200..299) {
                        throw IOException(parseErrorMessage(json, "优惠码验证失败（$responseCode）"))
                    }

                    val previewJson = json.optJSONObject("preview") ?: json.optJSONObject("Preview")
                    val ratesJson = json.optJSONObject("bonusRates") ?: json.optJSONObject("BonusRates")
                    val bonusRates = mutableMapOf<String, Double>()
                    // Every key in the bonusRates object is copied, whatever its name.
                    ratesJson?.keys()?.forEach { key ->
                        bonusRates[key] = ratesJson.optDouble(key, 0.0)
                    }
                    // The returned code falls back to the code the caller sent when the reply has
                    // none.
                    PromoCodeValidation(
                        code = json.optString("code", json.optString("Code", code)),
                        agentName = json.optString("agentName", json.optString("AgentName", "")),
                        bonusRates = bonusRates,
                        preview = previewJson?.let {
                            PromoCodePreview(
                                tierName = it.optString("tierName", it.optString("TierName", "")),
                                exchangeRate = it.optInt("exchangeRate", it.optInt("ExchangeRate", 0)),
                                baseCredits = it.optInt("baseCredits", it.optInt("BaseCredits", 0)),
                                bonusRate = it.optDouble("bonusRate", it.optDouble("BonusRate", 0.0)),
                                bonusCredits = it.optInt("bonusCredits", it.optInt("BonusCredits", 0)),
                                totalCredits = it.optInt("totalCredits", it.optInt("TotalCredits", 0))
                            )
                        }
                    )
                }
            }
            mainHandler.post { completion(result) }
        }
    }

    fun createWechatH5Payment(
        sessionToken: String,
        amount: Int,
        promoCode: String?,
        packageName: String,
        completion: (Result<WechatH5PaymentOrder>) -> Unit
    ) {
        thread {
            val result = runCatching {
                // sceneType and appName are fixed values; only amount and packageName come from
                // the caller.
                val body = JSONObject()
                    .put("amount", amount)
                    .put("sceneType", "Android")
                    .put("appName", "MOOL")
                    .put("packageName", packageName)
                // The promo code is trimmed and left out entirely when null or blank, e.g. "  "
                // sends no promoCode key at all rather than an empty string.
                promoCode?.trim().orEmpty().ifBlank { null }?.let { body.put("promoCode", it) }

                val connection = openAuthorizedJsonConnection(
                    sessionToken = sessionToken,
                    path = "/api/pay/wechat/h5",
                    method = "POST"
                )
                // Same guard as in validatePromoCode: a failed body write disconnects before
                // rethrowing.
                try {
                    connection.doOutput = true
                    connection.outputStream.use { output ->
                        output.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                } catch (e: Exception) {
                    connection.disconnect()
                    throw e
                }
                connection.useJsonResponse { responseCode, json ->
                    if (responseCode !in 200..299) {
                        throw IOException(parseErrorMessage(json, "微信 H5 支付下单失败（$responseCode）"))
                    }
                    // Missing strings become empty and missing numbers 0, so a successful Result
                    // can still carry an empty payUrl or h5Url.
                    WechatH5PaymentOrder(
                        outTradeNo = json.optString("outTradeNo", json.optString("OutTradeNo", "")),
                        payUrl = json.optString("payUrl", json.optString("PayUrl", "")),
                        h5Url = json.optString("h5Url", json.optString("H5Url", "")),
                        credits = json.optInt("credits", json.optInt("Credits", 0)),
                        baseCredits = json.optInt("baseCredits", json.optInt("BaseCredits", 0)),
                        bonusCredits = json.optInt("bonusCredits", json.optInt("BonusCredits", 0)),
                        bonusRate = json.optDouble("bonusRate", json.optDouble("BonusRate", 0.0)),
                        promoCodeValid = json.optBoolean("promoCodeValid", json.optBoolean("PromoCodeValid", false))
                    )
                }
            }
            mainHandler.post { completion(result) }
        }
    }

    fun createWechatNativePayment(
        sessionToken: String,
        amount: Int,
        promoCode: String?,
        completion: (Result<WechatNativePaymentOrder>) -> Unit
    ) {
        thread {
            val result = runCatching {
                // The body carries only amount and, when not blank, the trimmed promo code; no
                // scene or package fields are sent.
                val body = JSONObject().put("amount", amount)
                promoCode?.trim().orEmpty().ifBlank { null }?.let { body.put("promoCode", it) }
                val connection = openAuthorizedJsonConnection(
                    sessionToken = sessionToken,
                    path = "/api/pay/wechat/native",
                    method = "POST"
                )
                try {
                    connection.doOutput = true
                    connection.outputStream.use { output ->
                        output.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                } catch (e: Exception) {
                    connection.disconnect()
                    throw e
                }
                connection.useJsonResponse { responseCode, json ->
                    if (responseCode !in 200..299) {
                        throw IOException(parseErrorMessage(json, "微信扫码下单失败（$responseCode）"))
                    }
                    // promoCodeValid defaults to false when absent under both spellings, so a
                    // missing flag reads the same as an invalid code.
                    WechatNativePaymentOrder(
                        outTradeNo = json.optString("outTradeNo", json.optString("OutTradeNo", "")),
                        codeUrl = json.optString("codeUrl", json.optString("CodeUrl", "")),
                        credits = json.optInt("credits", json.optInt("Credits", 0)),
                        baseCredits = json.optInt("baseCredits", json.optInt("BaseCredits", 0)),
                        bonusCredits = json.optInt("bonusCredits", json.optInt("BonusCredits", 0)),
                        bonusRate = json.optDouble("bonusRate", json.optDouble("BonusRate", 0.0)),
                        promoCodeValid = json.optBoolean("promoCodeValid", json.optBoolean("PromoCodeValid", false))
                    )
                }
            }
            mainHandler.post { completion(result) }
        }
    }

    fun queryWechatPayment(
        sessionToken: String,
        outTradeNo: String,
        completion: (Result<WechatPaymentQueryResult>) -> Unit
    ) {
        thread {
            val result = runCatching {
                val connection = openAuthorizedJsonConnection(
                    sessionToken = sessionToken,
                    path = "/api/pay/wechat/query?out_trade_no=$outTradeNo",
                    method = "GET"
                )
                connection.useJsonResponse { responseCode, json ->
                    if (responseCode !in 200..299) {
                        throw IOException(parseErrorMessage(json, "查询微信支付结果失败（$responseCode）"))
                    }
                    // status is the server's string, empty when missing; this method does not
                    // interpret it.
                    WechatPaymentQueryResult(
                        status = json.optString("status", json.optString("Status", "")),
                        amount = when {
                            // has() tells an absent key from a present one; a present but
                            // non-numeric amount gives NaN from optDouble, while a non-numeric
                            // credits falls back to 0.
                            json.has("amount") -> json.optDouble("amount")
                            json.has("Amount") -> json.optDouble("Amount")
                            else -> null
                        },
                        credits = when {
                            json.has("credits") -> json.optInt("credits", 0)
                            json.has("Credits") -> json.optInt("Credits", 0)
                            else -> null
                        }
                    )
                }
            }
            mainHandler.post { completion(result) }
        }
    }

    fun sendContactChangeCode(
        sessionToken: String,
        channel: String,
        target: String,
        scene: String,
        completion: (Result<Unit>) -> Unit
    ) {
        thread {
            // The repository does the request; its Result is handed to the completion unchanged on
            // the main thread.
            val result = CurrentProfileRepository(baseUrl).sendContactChangeCode(sessionToken, channel, target, scene)
            mainHandler.post {
                completion(result)
            }
        }
    }

    fun verifyContactCode(
        sessionToken: String,
        channel: String,
        target: String,
        code: String,
        scene: String,
        completion: (Result<String>) -> Unit
    ) {
        thread {
            // The repository's Result<String> is passed through unchanged on the main thread.
            val result = CurrentProfileRepository(baseUrl).verifyContactCode(sessionToken, channel, target, code, scene)
            mainHandler.post {
                completion(result)
            }
        }
    }

    fun commitCurrentUserContactChange(
        context: Context,
        sessionToken: String,
        currentUserId: String,
        type: String,
        newValue: String,
        oldTicket: String?,
        newTicket: String,
        completion: (Result<CurrentUserProfile>) -> Unit
    ) {
        thread {
            val repository = CurrentProfileRepository(baseUrl)
            // oldTicket may be null; both tickets and the new value go to the server in one commit
            // call.
            val commitResult = repository.commitContactChange(sessionToken, type, newValue, oldTicket, newTicket)
            val result = commitResult.fold(
                onSuccess = {
                    // If the refreshed profile can't be loaded, patch the local snapshot with the new contact value.
                    repository.fetchCurrentUserProfile(sessionToken).recoverCatching { error ->
                        val fallbackProfile = currentUserProfileSnapshot(context, currentUserId) ?: throw error
                        // Any type other than "email" updates the phone field, e.g. "phone" and
                        // "mobile" both set phone = newValue.
                        if (type == "email") fallbackProfile.copy(email = newValue) else fallbackProfile.copy(phone = newValue)
                    }.also { fetchResult ->
                        fetchResult.onSuccess { profile ->
                            persistCurrentUserProfile(context, profile)
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
            mainHandler.post {
                completion(result)
            }
        }
    }

    fun persistCurrentUserProfile(context: Context, profile: CurrentUserProfile) {
        // Profiles without an id are dropped, since currentUserProfileSnapshot looks both caches
        // up by user id.
        if (profile.id.isBlank()) return
        // Writes go to memory, then the SQLite upsert, then AuthSessionStore, so a snapshot read
        // right after finds the new profile in memory.
        CurrentUserProfileMemoryCache.put(profile)
        CurrentUserProfileSQLiteStore.getInstance(context).upsert(profile)
        applyProfileToDefaults(context, profile)
    }

    private fun prefetchAvatarIfNeeded(context: Context, sessionToken: String, rawUrl: String) {
        if (rawUrl.isBlank()) return
        val cached = cachedAvatarData(context, rawUrl)
        if (cached != null) {
            if (!isLikelyImageData(cached)) {
                AvatarDataCacheStore.remove(context, rawUrl)
            } else {
                return
            }
        }
        // Runs synchronously on the calling worker thread; a failed download is ignored and leaves
        // the cache empty, so fetchAvatarData downloads again later.
        val result = CurrentProfileRepository(baseUrl).fetchAvatar(sessionToken, rawUrl, AuthSessionStore.currentUserId(context))
        result.onSuccess { data ->
            AvatarDataCacheStore.save(context, rawUrl, data)
        }
    }

    // Accepts PNG and JPEG by their magic bytes, or SVG markup.
    private fun isLikelyImageData(data: ByteArray): Boolean {
        if (data.isEmpty()) return false
        if (data.size >= 4 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte() && data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()) return true
        if (data.size >= 3 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && data[2] == 0xFF.toByte()) return true
        // Only the first 256 bytes are decoded, trimmed and lowercased, e.g. an XML header
        // followed by <svg inside that window passes, while other formats such as GIF or WebP are
        // rejected.
        val sample = data.copyOfRange(0, minOf(data.size, 256)).toString(Charsets.UTF_8).trim().lowercase()
        return sample.startsWith("<svg") || (sample.startsWith("<?xml") && sample.contains("<svg"))
    }

    private fun applyProfileToDefaults(context: Context, profile: CurrentUserProfile) {
        if (profile.id.isNotBlank()) {
            // The id is saved with null as the first argument; the display name and avatar URL are
            // saved in every case, even for a blank id.
            AuthSessionStore.save(context, null, profile.id)
        }
        AuthSessionStore.saveProfile(context, profile.displayName, profile.avatarUrl)
    }

    private fun openAuthorizedJsonConnection(sessionToken: String, path: String, method: String): HttpURLConnection {
        // openConnection does not connect; the request goes out only when the caller writes a body
        // or useJsonResponse reads responseCode.
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read timeouts are 15 seconds each, given in milliseconds.
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // A blank token sends no Authorization or Cookie header; a non-blank one is sent both
            // as a Bearer token and as the lc_session cookie.
            if (sessionToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $sessionToken")
                setRequestProperty("Cookie", "lc_session=$sessionToken")
            }
        }
        return connection
    }

    // Non-JSON bodies are wrapped as {"error": body}; the connection is always disconnected.
    private fun <T> HttpURLConnection.useJsonResponse(block: (Int, JSONObject) -> T): T {
        return try {
            val code = responseCode
            // Non-2xx replies are read from errorStream, which can be null; that case and an empty
            // body both give an empty JSONObject.
            val stream = if (code in 200..299) inputStream else errorStream
            val payload = stream?.use { input ->
                BufferedReader(InputStreamReader(input)).readText()
            }.orEmpty()
            val json = if (payload.isBlank()) JSONObject() else runCatching { JSONObject(payload) }.getOrElse {
                JSONObject().put("error", payload)
            }
            // block runs inside the try, so it may throw and the connection is still disconnected;
            // it must finish using json before returning.
            block(code, json)
        } finally {
            disconnect()
        }
    }

    internal fun parseErrorMessage(json: JSONObject, fallback: String): String {
        // Prefers error, then message, then the fallback, with blank values counted as missing,
        // e.g. {"error":"","message":"x"} gives x.
        return json.optString("error").ifBlank { json.optString("message").ifBlank { fallback } }
    }
}
