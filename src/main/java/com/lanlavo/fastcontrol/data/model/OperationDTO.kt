/*
 * Gson model of one operation line that joins document header data (type, number, date, partner,
 * object, user) with item data (id, name, code, quantity, price, discount).
 */
package com.lanlavo.fastcontrol.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only operationType, documentNumber, itemId, itemName and quantity lack defaults, so code that
 * builds this directly must pass them; itemId is read from the good_id key.
 */
data class OperationDTO(
    @SerializedName("operation_type")
    val operationType: Int,
    @SerializedName("document_number")
    val documentNumber: Int,
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("partner_id")
    val partnerId: Int? = null,
    @SerializedName("partner_name")
    val partnerName: String? = null,
    @SerializedName("object_id")
    val objectId: Int? = null,
    @SerializedName("object_name")
    val objectName: String? = null,
    @SerializedName("user_name")
    val userName: String? = null,
    @SerializedName("good_id")
    val itemId: Int?,
    @SerializedName("item_name")
    val itemName: String?,
    @SerializedName("item_code")
    val itemCode: String? = null,
    @SerializedName("qtty")
    val quantity: Double?,
    @SerializedName("price_out")
    val priceOut: Double? = null,
    @SerializedName("discount")
    val discount: Double? = null,
    @SerializedName("user_real_time")
    val userRealTime: String? = null
)
