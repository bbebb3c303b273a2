/*
 * Carries one sale document's header, read by Gson from JSON whose keys may be snake_case or
 * camelCase.
 */
package com.lanlavo.fastcontrol.data.model

import com.google.gson.annotations.SerializedName

/**
 * Two parameters lack defaults, so no parameterless constructor exists and Gson leaves a missing
 * key at null or 0, which matches each declared default.
 */
data class SaleDocumentMetaDTO(
    @SerializedName("operation_type", alternate = ["operationType"])
    val operationType: Int,
    @SerializedName("document_number", alternate = ["documentNumber"])
    val documentNumber: Int,
    @SerializedName("document_date", alternate = ["documentDate"])
    val documentDate: String? = null,
    @SerializedName("partner_id", alternate = ["partnerId"])
    val partnerId: Int = 0,
    @SerializedName("partner_name", alternate = ["partnerName"])
    val partnerName: String? = null,
    @SerializedName("user_real_time", alternate = ["userRealTime"])
    val userRealTime: String? = null,
    @SerializedName("document_total", alternate = ["documentTotal"])
    val documentTotal: Double = 0.0,
)
