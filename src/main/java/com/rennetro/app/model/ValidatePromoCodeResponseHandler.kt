/*
 * Checks a promo-code validation response and builds a PromoCodeValidation from its data object:
 * the bonus-rate map, an optional credit preview and the agent name. A non-2xx status or a success
 * flag that is false or missing throws IllegalStateException with a message from
 * service.parseErrorMessage.
 */
package com.rennetro.app.model

import org.json.JSONObject

/**
 * 验证优惠码响应处理器
 * 
 * 负责解析验证优惠码接口的响应
 */
internal class ValidatePromoCodeResponseHandler(
    private val service: FriendAPIService,
    private val promoCode: String
) : (Int, JSONObject) -> FriendAPIService.PromoCodeValidation {

    /**
     * 处理优惠码验证响应
     * 
     * @param statusCode HTTP 状态码
     * @param json 响应 JSON
     * @return 优惠码验证结果
     * @throws IllegalStateException 验证失败时抛出异常
     */
    override fun invoke(statusCode: Int, json: JSONObject): FriendAPIService.PromoCodeValidation {
        val success = json.optBoolean("success", false)
        if (statusCode !in 200 until 300 || !success) {
            throw IllegalStateException(service.parseErrorMessage(json, "验证失败"))
        }

        // A successful response without a data object is also an error.
        val data = json.optJSONObject("data") ?: throw IllegalStateException("验证数据为空")
        val bonusRatesJson = data.optJSONObject("bonusRates")
        val bonusRates = mutableMapOf<String, Double>()
        
        // Each key of bonusRates is copied. A non-numeric value becomes 0.0, and a missing object
        // gives an empty map.
        bonusRatesJson?.let { obj ->
            obj.keys().forEach { key ->
                bonusRates[key] = obj.optDouble(key, 0.0)
            }
        }
        
        val previewJson = data.optJSONObject("preview")
        // preview stays null when data has no preview object.
        val preview = previewJson?.let {
            FriendAPIService.PromoCodePreview(
                tierName = it.optString("tierName"),
                exchangeRate = it.optInt("exchangeRate"),
                baseCredits = it.optInt("baseCredits"),
                bonusRate = it.optDouble("bonusRate", 0.0),
                bonusCredits = it.optInt("bonusCredits"),
                totalCredits = it.optInt("totalCredits")
            )
        }

        // code falls back to the promoCode this handler was built with when data lacks it.
        return FriendAPIService.PromoCodeValidation(
            code = data.optString("code", promoCode),
            agentName = data.optString("agentName"),
            bonusRates = bonusRates,
            preview = preview
        )
    }
}
