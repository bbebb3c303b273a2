/*
 * Carries startup settings for the current user and object, read by Gson from JSON whose keys may
 * be camelCase or snake_case.
 */
package com.lanlavo.fastcontrol.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a parameterless constructor and Gson starts from
 * these values; an empty JSON object yields objectId -1, vatIncluded true and maxDiscountPercent
 * 100.0.
 */
data class StartupConfigDTO(
            @SerializedName("userId", alternate = ["user_id"]) val userId: Int = 1,
            @SerializedName("userName", alternate = ["user_name"]) val userName: String = "",
            @SerializedName("objectId", alternate = ["object_id"]) val objectId: Int = -1,
            @SerializedName("objectName", alternate = ["object_name"]) val objectName: String = "",
            @SerializedName("lockUsersByObject", alternate = ["lock_users_by_object"]) val lockUsersByObject: Boolean = false,
            @SerializedName("allowedObjectIds", alternate = ["allowed_object_ids"]) val allowedObjectIds: List<Int> = emptyList(),
            @SerializedName("vatIncluded", alternate = ["vat_included"]) val vatIncluded: Boolean = true,
            @SerializedName("workMode", alternate = ["work_mode"]) val workMode: Int = 0,
            @SerializedName("maxDiscountPercent", alternate = ["max_discount_percent"]) val maxDiscountPercent: Double = 100.0,
)
