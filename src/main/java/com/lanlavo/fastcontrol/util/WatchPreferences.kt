/*
 * Keeps the Watch settings and the daily sale acknowledgements in the active user's preferences
 * through AppUserPreferences. Getters fall back to defaults and clamp or whitelist what is stored,
 * so callers get usable visualization modes and intervals. Acknowledgements are a map from key to
 * content signature, stored as a set of "key=signature" strings together with today's date. Every
 * ack read or write first runs cleanupStaleAcks, which drops them once the date changes.
 * contentSignature builds the string compared against a stored signature, so an ack holds only
 * while that sale's content stays the same.
 */
package com.lanlavo.fastcontrol.util

import android.content.Context
import com.lanlavo.fastcontrol.data.model.WatchStream
import java.time.LocalDate

/**
 * Preferencias de Watch (ventas + entregas) por usuario activo.
 * Incluye firma de contenido de ventas.
 */
object WatchPreferences {
    /**
     * Keys of the settings, stored in the per-user preferences.
     */
    const val KEY_TRACK_MODE = "watch_track_mode"
    const val KEY_TRACK_SALES = "watch_track_sales"
    const val KEY_TRACK_DELIVERIES = "watch_track_deliveries"
    const val KEY_VISUALIZATION = "watch_visualization"
    const val KEY_REFRESH_MINUTES = "watch_refresh_minutes"

    /** Todos los vendedores (sin filtro por órdenes recientes). */
    const val MODE_ALL = "all"

    /** Vendedores con al menos una orden en los últimos 30 días. */
    const val MODE_WITH_ORDERS_30D = "with_orders_30d"

    /** Mostrar todos los niveles. */
    const val VIZ_SHOW_ALL = "show_all"

    /** Ocultar coincidencias exactas. */
    const val VIZ_HIDE_EXACT = "hide_exact"

    /** No mostrar parciales; notificar/listar solo discrepancias altas. */
    const val VIZ_SEVERE_ONLY = "severe_only"

    /**
     * Both the getter and the setter clamp the refresh interval into this range.
     */
    const val MIN_REFRESH_MINUTES = 1
    const val MAX_REFRESH_MINUTES = 120
    const val DEFAULT_REFRESH_MINUTES = 1

    /** Firmas acknowledged del día ("clave=firma"). */
    private const val KEY_ACKED_SIGS = "watch_acked_sale_sigs"
    /** Claves viejas; se borran al limpiar el día. */
    private const val KEY_ACKED_LEGACY = "watch_acked_sale_keys"
    /**
     * Holds LocalDate.toString() (ISO yyyy-MM-dd) of the last cleanup or ack write.
     */
    private const val KEY_ACKED_DAY = "watch_acked_day"

    /**
     * Returns any stored string as is, not only the two MODE constants, and returns MODE_ALL when
     * nothing is stored.
     */
    fun trackMode(context: Context): String =
        AppUserPreferences.prefs(context).getString(KEY_TRACK_MODE, MODE_ALL) ?: MODE_ALL

    /**
     * Stores the mode without checking it, unlike setVisualization.
     */
    fun setTrackMode(context: Context, mode: String) {
        AppUserPreferences.putString(context, KEY_TRACK_MODE, mode)
    }

    fun trackSales(context: Context): Boolean =
        AppUserPreferences.prefs(context).getBoolean(KEY_TRACK_SALES, true)

    fun setTrackSales(context: Context, enabled: Boolean) {
        AppUserPreferences.putBoolean(context, KEY_TRACK_SALES, enabled)
    }

    fun trackDeliveries(context: Context): Boolean =
        AppUserPreferences.prefs(context).getBoolean(KEY_TRACK_DELIVERIES, true)

    fun setTrackDeliveries(context: Context, enabled: Boolean) {
        AppUserPreferences.putBoolean(context, KEY_TRACK_DELIVERIES, enabled)
    }

    /**
     * Sales always comes before Deliveries, and the list is empty when both are off.
     */
    fun enabledStreams(context: Context): List<WatchStream> = buildList {
        if (trackSales(context)) add(WatchStream.Sales)
        if (trackDeliveries(context)) add(WatchStream.Deliveries)
    }

    /**
     * Any stored value other than the two known filters reads back as VIZ_SHOW_ALL.
     */
    fun visualization(context: Context): String {
        val raw = AppUserPreferences.prefs(context).getString(KEY_VISUALIZATION, VIZ_SHOW_ALL)
            ?: VIZ_SHOW_ALL
        return when (raw) {
            VIZ_HIDE_EXACT, VIZ_SEVERE_ONLY -> raw
            else -> VIZ_SHOW_ALL
        }
    }

    fun setVisualization(context: Context, mode: String) {
        val safe = when (mode) {
            VIZ_HIDE_EXACT, VIZ_SEVERE_ONLY -> mode
            else -> VIZ_SHOW_ALL
        }
        AppUserPreferences.putString(context, KEY_VISUALIZATION, safe)
    }

    /**
     * true si el nivel [matchLevel] debe mostrarse/notificarse según [visualization].
     */
    fun matchesVisualization(matchLevel: SaleMatchLevel, visualization: String): Boolean = when (visualization) {
        // For example, under VIZ_HIDE_EXACT every level except Exact passes, and under
        // VIZ_SEVERE_ONLY only SevereMismatch passes. VIZ_SHOW_ALL or any unknown string lets
        // everything through.
        VIZ_HIDE_EXACT -> matchLevel != SaleMatchLevel.Exact
        VIZ_SEVERE_ONLY -> matchLevel == SaleMatchLevel.SevereMismatch
        else -> true
    }

    fun refreshIntervalMinutes(context: Context): Int {
        var minutes = AppUserPreferences.prefs(context).getInt(
            KEY_REFRESH_MINUTES,
            DEFAULT_REFRESH_MINUTES,
        )
        // Guards against out-of-range stored values, for example 0 becomes 1 and 500 becomes 120.
        minutes = minutes.coerceIn(MIN_REFRESH_MINUTES, MAX_REFRESH_MINUTES)
        return minutes
    }

    fun setRefreshIntervalMinutes(context: Context, minutes: Int) {
        AppUserPreferences.putInt(
            context,
            KEY_REFRESH_MINUTES,
            minutes.coerceIn(MIN_REFRESH_MINUTES, MAX_REFRESH_MINUTES),
        )
    }

    /**
     * Multiplying by a Long literal keeps the product in Long, so 5 minutes gives 300000 ms.
     */
    fun refreshIntervalMs(context: Context): Long =
        refreshIntervalMinutes(context) * 60_000L

    /** Al cambiar el día, olvida todos los acknowledged (no se acumulan historial viejo). */
    fun cleanupStaleAcks(context: Context): Boolean {
        val prefs = AppUserPreferences.prefs(context)
        val today = LocalDate.now().toString()
        val storedDay = prefs.getString(KEY_ACKED_DAY, "").orEmpty()
        // Returns false when the day is unchanged. A missing stored day also differs from today,
        // so the first call clears the acks and stamps the date.
        if (storedDay == today) return false

        prefs.edit()
            .remove(KEY_ACKED_SIGS)
            .remove(KEY_ACKED_LEGACY)
            .putString(KEY_ACKED_DAY, today)
            .apply()
        return true
    }

    /** Mapa clave → firma marcado acknowledged hoy. */
    fun ackedSignatures(context: Context): Map<String, String> {
        // Runs first so acks from an earlier day are never returned.
        cleanupStaleAcks(context)
        val prefs = AppUserPreferences.prefs(context)
        val set = prefs.getStringSet(KEY_ACKED_SIGS, null)
        if (set != null) {
            return set.mapNotNull { entry ->
                val sep = entry.indexOf('=')
                // Splits at the first '=' and drops entries with no '=' or an empty key, so
                // "a=b=c" gives key "a" and signature "b=c".
                if (sep <= 0) null
                else entry.substring(0, sep) to entry.substring(sep + 1)
            }.toMap()
        }
        // Migración: claves viejas sin firma (valor vacío).
        val legacy = prefs.getStringSet(KEY_ACKED_LEGACY, emptySet()).orEmpty()
        // Legacy keys get an empty signature, so isAckedForSignature matches them only against an
        // empty signature.
        return legacy.associateWith { "" }
    }

    fun isAckedForSignature(
        context: Context,
        key: String,
        signature: String,
    ): Boolean {
        // Reports false when the key is missing and when its signature differs, so a sale whose
        // content changed shows up again.
        val stored = ackedSignatures(context)[key] ?: return false
        return stored == signature
    }

    fun markAcked(context: Context, key: String, signature: String) {
        cleanupStaleAcks(context)
        // Merges into today's map so other acks survive, and overwrites any earlier signature for
        // the same key.
        val merged = ackedSignatures(context).toMutableMap()
        merged[key] = signature
        persistAcked(context, merged)
    }

    /** Acknowledge en lote. */
    fun markAckedMany(context: Context, entries: Map<String, String>) {
        // An empty batch writes nothing and leaves the day stamp untouched.
        if (entries.isEmpty()) return
        cleanupStaleAcks(context)
        val merged = ackedSignatures(context).toMutableMap()
        merged.putAll(entries)
        persistAcked(context, merged)
    }

    private fun persistAcked(context: Context, merged: Map<String, String>) {
        val set = merged.map { (id, fp) -> "$id=$fp" }.toSet()
        val today = LocalDate.now().toString()
        // Rewrites the whole set, deletes the legacy set (its keys carry over with empty
        // signatures) and restamps today.
        AppUserPreferences.prefs(context).edit()
            .putStringSet(KEY_ACKED_SIGS, HashSet(set))
            .remove(KEY_ACKED_LEGACY)
            .putString(KEY_ACKED_DAY, today)
            .apply()
    }

    fun markAcked(context: Context, key: String) {
        // Re-acknowledges the key with its current signature, or with an empty one when none
        // exists.
        val fp = ackedSignatures(context)[key].orEmpty()
        markAcked(context, key, fp)
    }

    /** Firma de detección para ventas (documento + real-time + mismatch + qty por línea). */
    fun contentSignature(
        documentTotal: Double,
        userRealTime: String?,
        matchLevel: SaleMatchLevel,
        saleQtyByGood: Map<Int, Double> = emptyMap(),
    ): String {
        // Sorting by key makes equal quantities yield the same string whatever the map order. For
        // example, total 12.5, null real-time, Exact and {2:1.0, 1:3.0} give
        // "12.5000||Exact|1:3.0000,2:1.0000" in a locale using '.'.
        val qtyPart = saleQtyByGood.entries
            .sortedBy { it.key }
            .joinToString(",") { (g, q) -> "$g:${"%.4f".format(q)}" }
        return "${"%.4f".format(documentTotal)}|${userRealTime.orEmpty()}|${matchLevel.name}|$qtyPart"
    }
}
