/*
 * Turns a WeChat native-payment order response into a WechatNativePaymentOrder, or throws
 * IllegalStateException. A non-2xx status takes its message from service.parseErrorMessage, which
 * also gets a fallback text, and a 2xx body must still carry both out_trade_no and code_url.
 */
package com.rennetro.app.model

import org.json.JSONObject

internal class CreateWechatNativePaymentResponseHandler(
    private val service: FriendAPIService
) : (Int, JSONObject) -> FriendAPIService.WechatNativePaymentOrder {

    override fun invoke(statusCode: Int, json: JSONObject): FriendAPIService.WechatNativePaymentOrder {
        if (statusCode !in 200 until 300) {
            throw IllegalStateException(service.parseErrorMessage(json, "创建微信支付订单失败"))
        }

        val outTradeNo = json.optString("out_trade_no")
        val codeUrl = json.optString("code_url")
        // optString gives an empty string for a missing key, so an absent field fails here instead
        // of producing an order.
        if (outTradeNo.isBlank() || codeUrl.isBlank()) {
            throw IllegalStateException("二维码生成失败")
        }

        return FriendAPIService.WechatNativePaymentOrder(
            outTradeNo = outTradeNo,
            codeUrl = codeUrl,
            credits = json.optInt("credits"),
            baseCredits = json.optInt("baseCredits"),
            bonusCredits = json.optInt("bonusCredits"),
            bonusRate = json.optDouble("bonusRate", 0.0),
            promoCodeValid = json.optBoolean("promoCodeValid", false)
        )
    }
}
