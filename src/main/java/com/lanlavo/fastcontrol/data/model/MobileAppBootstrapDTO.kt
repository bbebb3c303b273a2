package com.lanlavo.fastcontrol.data.model

import com.google.gson.annotations.SerializedName

/**
 * Versión requerida de la app.
 * Claves JSON: `required_version_code` y `required_version_name`.
 */
data class MobileAppBootstrapDTO(
    @SerializedName(value = "required_version_code", alternate = ["requiredVersionCode"])
    val requiredVersionCode: Int = 0,
    @SerializedName(value = "required_version_name", alternate = ["requiredVersionName"])
    val requiredVersionName: String = ""
)
