/*
 * Parses a billing-info response into a BillingInfo holding the balance, the paging fields and one
 * BillingTransactionItem per transaction object. A non-2xx status throws IllegalStateException
 * with a message from service.parseErrorMessage.
 */
package com.rennetro.app.model

import org.json.JSONObject

/**
 * 获取账单信息的响应处理器
 * 
 * 负责解析获取账单信息接口的响应
 */
internal class FetchBillingInfoResponseHandler(
    private val service: FriendAPIService,
    private val safePage: Int
) : (Int, JSONObject) -> FriendAPIService.BillingInfo {

    /**
     * 处理账单信息获取响应
     * 
     * @param statusCode HTTP 状态码
     * @param json 响应 JSON
     * @return 账单信息
     * @throws IllegalStateException 获取失败时抛出异常
     */
    override fun invoke(statusCode: Int, json: JSONObject): FriendAPIService.BillingInfo {
        if (statusCode !in 200 until 300) {
            throw IllegalStateException(service.parseErrorMessage(json, "获取账单信息失败"))
        }

        val transactionsArray = json.optJSONArray("transactions")
        val transactions = mutableListOf<FriendAPIService.BillingTransactionItem>()

        // A missing transactions array leaves the list empty instead of failing.
        transactionsArray?.let { array ->
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                val txJson = array.optJSONObject(i) ?: continue
                transactions += FriendAPIService.BillingTransactionItem(
                    id = txJson.optString("id"),
                    amount = txJson.optString("amount"),
                    credits = txJson.optInt("credits"),
                    method = txJson.optString("method"),
                    status = txJson.optString("status"),
                    createdAt = txJson.optString("createdAt")
                )
            }
        }

        // Missing balance, totalCount and pageSize read as 0, while a missing currentPage falls
        // back to the safePage given at construction. For example, with safePage 3 and no
        // currentPage in the body, currentPage is 3.
        return FriendAPIService.BillingInfo(
            balance = json.optInt("balance"),
            totalCount = json.optInt("totalCount"),
            pageSize = json.optInt("pageSize"),
            currentPage = json.optInt("currentPage", safePage),
            transactions = transactions
        )
    }
}
