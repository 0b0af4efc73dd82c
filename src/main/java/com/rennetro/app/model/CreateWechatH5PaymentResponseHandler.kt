package com.rennetro.app.model

import org.json.JSONObject

/**
 * 创建微信 H5 支付订单的响应处理器
 * 
 * 负责解析创建微信 H5 支付订单接口的响应
 */
internal class CreateWechatH5PaymentResponseHandler(
    private val service: FriendAPIService
) : (Int, JSONObject) -> FriendAPIService.WechatH5PaymentOrder {

    /**
     * 处理微信 H5 支付订单创建响应
     * 
     * @param statusCode HTTP 状态码
     * @param json 响应 JSON
     * @return 微信 H5 支付订单信息
     * @throws IllegalStateException 创建失败时抛出异常
     */
    override fun invoke(statusCode: Int, json: JSONObject): FriendAPIService.WechatH5PaymentOrder {
        // Any status outside 200..299 throws, using the body's error message or the given default
        // text.
        if (statusCode !in 200 until 300) {
            throw IllegalStateException(service.parseErrorMessage(json, "创建微信支付订单失败"))
        }

        // A blank or missing pay_url falls back to h5_url, and both may still be blank here.
        val payUrl = json.optString("pay_url").takeIf { it.isNotBlank() }
            ?: json.optString("h5_url")
        val outTradeNo = json.optString("out_trade_no")

        if (payUrl.isBlank() || outTradeNo.isBlank()) {
            throw IllegalStateException("支付链接生成失败")
        }

        // h5Url always reads h5_url, so it equals payUrl when pay_url was blank.
        return FriendAPIService.WechatH5PaymentOrder(
            outTradeNo = outTradeNo,
            payUrl = payUrl,
            h5Url = json.optString("h5_url"),
            credits = json.optInt("credits"),
            baseCredits = json.optInt("baseCredits"),
            bonusCredits = json.optInt("bonusCredits"),
            bonusRate = json.optDouble("bonusRate", 0.0),
            promoCodeValid = json.optBoolean("promoCodeValid", false)
        )
    }
}
