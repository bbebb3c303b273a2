package com.lanlavo.fastcontrol.util

import java.net.URI

/** Чете адреса на Мениджъра от текста на QR код: `host`, `host:port` или http адрес. */
object ManagerQrParser {
    private const val DEFAULT_PORT = "18701"

    data class Result(val managerIp: String, val managerPort: String)

    /**
     * Text without a scheme is read as if it began with http://, so all three forms go through
     * one URI parse. A port outside 1..65535 or absent gives the Manager's default port; text
     * with no usable host, or with another scheme, gives null.
     */
    fun parse(text: String?): Result? {
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val uri = runCatching { URI(if ("://" in raw) raw else "http://$raw") }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
        val host = uri.host?.removeSurrounding("[", "]")?.takeIf { it.isNotBlank() } ?: return null
        val port = uri.port.takeIf { it in 1..65535 }?.toString() ?: DEFAULT_PORT
        return Result(host, port)
    }
}
