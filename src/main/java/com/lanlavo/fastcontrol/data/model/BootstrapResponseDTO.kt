/*
 * Gson model of the bootstrap reply, holding a validity flag, a message, the startup config, an
 * app version block and a numeric data generation.
 */
package com.lanlavo.fastcontrol.data.model

import com.google.gson.annotations.SerializedName

/**
 * mobileApp is read from either the mobile_app key or the mobileApp key.
 */
data class BootstrapResponseDTO(
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("config") val config: StartupConfigDTO? = null,
    @SerializedName(value = "mobile_app", alternate = ["mobileApp"])
    val mobileApp: MobileAppBootstrapDTO? = null,
    @SerializedName("data_generation") val dataGeneration: Long = 0L
)
