/*
 * Reads a WeChat payment status query into a WechatPaymentQueryResult, and a non-2xx status throws
 * IllegalStateException.
 */
package com.rennetro.app.model

import org.json.JSONObject

internal class QueryWechatPaymentResponseHandler(
    private val service: FriendAPIService
) : (Int, JSONObject) -> FriendAPIService.WechatPaymentQueryResult {

    override fun invoke(statusCode: Int, json: JSONObject): FriendAPIService.WechatPaymentQueryResult {
        if (statusCode !in 200 until 300) {
            throw IllegalStateException(service.parseErrorMessage(json, "查询微信支付状态失败"))
        }

        // A missing or blank status is reported as "pending".
        val status = json.optString("status").ifBlank { "pending" }
        // A numeric string such as "12.50" gives 12.5, and a JSON number is read next. An absent
        // or unparseable amount reads as NaN and becomes null.
        val amount = json.optString("amount")
            .takeIf { it.isNotBlank() }
            ?.toDoubleOrNull()
            ?: json.optDouble("amount").takeIf { !it.isNaN() }
        // An absent credits key stays null, unlike 0.
        val credits = if (json.has("credits")) json.optInt("credits") else null

        return FriendAPIService.WechatPaymentQueryResult(
            status = status,
            amount = amount,
            credits = credits
        )
    }
}
