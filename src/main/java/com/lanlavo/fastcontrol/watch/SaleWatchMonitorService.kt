/*
 * Runs a foreground service that keeps polling today's sale documents for the configured object
 * and raises a loud alarm notification when a sale differs from the partner's latest reference
 * document by the severe level. Each cycle goes through the enabled streams, fetches the document
 * meta, and may skip partners that have no reference in the last 30 days. It then gets a match
 * level and a content signature per document and posts only severe signatures that have been
 * neither alerted nor acknowledged. orderCache and partnersWithRef30d are rebuilt every cycle,
 * while alertedSigs and the two evaluation maps persist between cycles. Acknowledgements come in
 * through the companion helpers, which persist them in WatchPreferences before the service updates
 * alertedSigs and cancels the notification.
 */
package com.lanlavo.fastcontrol.watch

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import com.lanlavo.fastcontrol.MainActivity
import com.lanlavo.fastcontrol.R
import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastcontrol.data.model.WatchStream
import com.lanlavo.fastcontrol.data.network.MicroinvestApiService
import com.lanlavo.fastcontrol.data.network.RetrofitClient
import com.lanlavo.fastcontrol.util.SaleComparison
import com.lanlavo.fastcontrol.util.SaleMatchLevel
import com.lanlavo.fastcontrol.util.WatchPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Фонов ForegroundService: периодично проверява продажбите, сравнява количествата с последния справочен документ
 * на партньора и при разминаване > 10% показва известие (със звук и «стряскаща» вибрация).
 */
class SaleWatchMonitorService : Service() {

    /**
     * SupervisorJob keeps a failing child, such as a tone coroutine, from cancelling the scope and
     * the polling loop with it; IO suits the blocking network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The single polling coroutine; startLoop cancels the previous one before launching a
     * replacement.
     */
    private var loopJob: Job? = null
    /**
     * Serialises pollOnce, so a loop started while a cancelled one is still suspended in a network
     * call cannot work on the plain caches at the same time.
     */
    private val pollMutex = Mutex()
    /** Кеш за един цикъл: (partnerId, streamName) → (operationType, documentNumber) */
    private val orderCache = mutableMapOf<String, Pair<Int, Int>?>()
    /** Кеш за един цикъл: дали партньорът има поне една справка за последните 30 дни. */
    private val partnersWithRef30d = mutableMapOf<String, Boolean>()
    /**
     * Текущо състояние за «активни» известия: recordKey → content signature (документ+сума+ниво).
     * Concurrent, since ACKs write it on the main thread while a poll reads it on IO.
     */
    private val alertedSigs = ConcurrentHashMap<String, String>()
    /**
     * docKey → fingerprint of the meta and reference document that evaluatedResult was computed
     * from; kept across cycles and trimmed to the keys returned in the latest cycle.
     */
    private val evaluatedMetaFp = mutableMapOf<String, String>()
    /**
     * docKey → last computed (level, signature); read only when the fingerprint in evaluatedMetaFp
     * still matches.
     */
    private val evaluatedResult = mutableMapOf<String, Pair<SaleMatchLevel, String>>()

    override fun onCreate() {
        super.onCreate()
        // Set first, so isMonitorRunning reports true for the whole life of the service in this
        // process.
        isRunning.set(true)
        // When stale acknowledgements are dropped from storage, the in-memory snapshots built on
        // them are dropped too, so those documents can alert again.
        if (WatchPreferences.cleanupStaleAcks(this)) {
            alertedSigs.clear()
            evaluatedMetaFp.clear()
            evaluatedResult.clear()
        }
        // Channels must exist before startAsForeground posts on CHANNEL_STATUS.
        ensureChannels()
        // start() launches the service with startForegroundService, which requires the service to
        // call startForeground promptly, so this happens in onCreate before any network work.
        startAsForeground()
        startLoop()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every action except STOP falls through to the loop restart check at the end.
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_REFRESH -> {
                // цикълът се рестартира по-долу, ако е спрял
            }
            // Stores the acknowledged signature in memory as well, so the next poll's alertedSigs
            // check skips it even before storage is read again, and removes the shown alert using
            // the same tag and id it was posted with.
            ACTION_ACK -> {
                val key = intent.getStringExtra(EXTRA_SALE_KEY).orEmpty()
                val sig = intent.getStringExtra(EXTRA_SALE_SIG).orEmpty()
                if (key.isNotBlank()) {
                    WatchPreferences.markAcked(this, key, sig)
                    alertedSigs[key] = sig
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(key, notifIdForKey(key))
                }
            }
            // alertedSigs is replaced outright by the persisted acknowledged map, which ackAll
            // wrote before sending this intent, and every acknowledged key's notification is
            // cancelled, including keys acknowledged earlier.
            ACTION_ACK_ALL -> {
                val ackedNow = WatchPreferences.ackedSignatures(this)
                alertedSigs.clear()
                alertedSigs.putAll(ackedNow)
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                for (k in ackedNow.keys) {
                    nm.cancel(k, notifIdForKey(k))
                }
            }
        }
        // Also revives a loop that has stopped; START_STICKY asks the system to recreate the
        // service after it is killed.
        if (loopJob?.isActive != true) startLoop()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cleared before cancelling, so isMonitorRunning turns false as soon as teardown starts.
        isRunning.set(false)
        loopJob?.cancel()
        // Cancels the loop and any pending second-tone coroutine launched in the same scope.
        scope.cancel()
        super.onDestroy()
    }

    private fun startAsForeground() {
        // Ongoing, low-importance status entry that keeps the service in the foreground; tapping
        // it opens the app.
        val n = NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setContentTitle("FastControl")
            .setContentText("Проследяване…")
            .setSmallIcon(R.drawable.ic_stat_monitor)
            .setOngoing(true)
            .setContentIntent(openAppPendingIntent())
            .setOnlyAlertOnce(true)
            .build()
        // The overload that takes a foreground service type exists from API 29; older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_STATUS_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_STATUS_ID, n)
        }
    }

    private fun startLoop() {
        loopJob?.cancel()
        loopJob = scope.launch {
            while (isActive) {
                pollMutex.withLock {
                    // runCatching swallows any exception from a cycle, including network errors
                    // from calls that are not wrapped, so one bad cycle does not end the loop.
                    kotlin.runCatching { pollOnce() }
                }
                // The interval is read again on every pass, so a changed setting applies from the
                // next wait; the wait happens outside the lock.
                delay(WatchPreferences.refreshIntervalMs(this@SaleWatchMonitorService))
            }
        }
    }

    private suspend fun pollOnce() {
        if (WatchPreferences.cleanupStaleAcks(this)) {
            // Тук чистим само runtime снимката.
            alertedSigs.clear()
            evaluatedMetaFp.clear()
            evaluatedResult.clear()
        }
        // Reference documents and the 30-day check are resolved afresh each cycle; only results
        // within one cycle are shared.
        orderCache.clear()
        partnersWithRef30d.clear()
        RetrofitClient.init(this)
        // The object id comes from the "app_settings" preferences under "object_id", with -1 when
        // it is absent.
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val objectId = prefs.getInt("object_id", -1)
        // With no configured object the whole cycle is skipped. Caches other than the two per-cycle
        // ones are left as they are.
        if (objectId <= 0) return

        val streams = WatchPreferences.enabledStreams(this)
        if (streams.isEmpty()) return

        val trackMode = WatchPreferences.trackMode(this)
        val visualization = WatchPreferences.visualization(this)
        // The window is local midnight of today up to local midnight of tomorrow, so on any day D
        // the query covers D 00:00:00 to D+1 00:00:00.
        val today = LocalDate.now()
        val datesFrom = today.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val datesTo = today.plusDays(1).atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        val api = RetrofitClient.getApiService()
        // Persisted acknowledgements are read once per cycle, while ACKs that arrive mid-cycle
        // still reach alertedSigs directly.
        val ackedSigs = WatchPreferences.ackedSignatures(this)
        // Collects every docKey returned in this cycle, even those skipped later, and is used at
        // the end to trim the evaluation caches.
        val seenThisRun = mutableSetOf<String>()

        for (stream in streams) {
            val metaResp = api.getSaleDocumentsMeta(
                objectId = objectId,
                userId = null,
                userRealTimeFrom = datesFrom,
                userRealTimeTo = datesTo,
                kind = stream.metaKind,
            )
            // Транзиент/сървърна грешка: НЕ чистим информацията "известие вече е видяно".
            if (!metaResp.isSuccessful) continue

            // A null body counts as no documents, and entries without a positive document number
            // are ignored.
            val allDocs = metaResp.body().orEmpty().filter { it.documentNumber > 0 }

            for (sale in allDocs) {
                val key = docKey(stream, sale)
                // Recorded before any filter, so a document skipped by the 30-day rule keeps its
                // cached evaluation.
                seenThisRun.add(key)

                // In this mode a document is evaluated only when its partner is known and has a
                // reference operation in the last 30 days.
                if (trackMode == WatchPreferences.MODE_WITH_ORDERS_30D) {
                    if (sale.partnerId <= 0) continue
                    val hasRef = partnerHasReferenceInLast30Days(api, objectId, sale.partnerId, stream)
                    if (!hasRef) continue
                }

                // A null result means line fetching failed; the document is simply tried again in
                // the next cycle.
                val result = evaluateDocDetailedCached(api, objectId, sale, stream) ?: continue
                val (level, signature) = result
                // Only SevereMismatch can alert, so NoPartner, NoOrder and milder levels never
                // notify.
                if (level != SaleMatchLevel.SevereMismatch) continue

                // Само цел >10% показва известие.
                if (!WatchPreferences.matchesVisualization(level, visualization)) continue

                val lastSeenSig = alertedSigs[key]
                // 1) Ако е същият пакет — не вибрираме/не звъним повторно.
                if (lastSeenSig == signature) continue
                // 2) Ако е ACK-нат — не безпокоим повторно ACK-нат подпис.
                if (ackedSigs[key] == signature) continue

                // Recorded before posting, so the same signature stays silent in later cycles
                // until its content (document, total or level) changes.
                alertedSigs[key] = signature
                postMismatchNotification(sale, stream, key, signature)
            }
        }

        // Чистим runtime cache-а само за обекти, които вече не са в dataset от този цикъл.
        evaluatedMetaFp.keys.retainAll(seenThisRun)
        evaluatedResult.keys.retainAll(seenThisRun)
    }

    /**
     * Изчислява/кешира резултат по meta-fingerprint, за да не блъскаме backend при всеки цикъл.
     * Ако данните реално не са се променили, използваме предишния резултат.
     */
    private suspend fun evaluateDocDetailedCached(
        api: MicroinvestApiService,
        objectId: Int,
        sale: SaleDocumentMetaDTO,
        stream: WatchStream,
    ): Pair<SaleMatchLevel, String>? {
        // The reference is resolved even when the cache is about to hit, because it is part of the
        // fingerprint; resolveLastReference caches it per cycle.
        val key = docKey(stream, sale)
        val orderRef = if (sale.partnerId > 0) resolveLastReference(api, objectId, sale.partnerId, stream) else null
        // Example: partner 7, total 120.5, time T and reference (3, 88) give "7|120.5|T|3|88";
        // with no reference the tail reads "null|null", because Kotlin string concatenation prints
        // null.
        val fp = metaFingerprint(sale) + "|" + orderRef?.first + "|" + orderRef?.second
        // A hit returns the stored result without fetching lines, so line changes that leave
        // partner, total, time and reference unchanged are not seen.
        if (evaluatedMetaFp[key] == fp) {
            return evaluatedResult[key]
        }

        val fresh = evaluateDocDetailed(api, objectId, sale, orderRef) ?: return null
        evaluatedMetaFp[key] = fp
        evaluatedResult[key] = fresh
        return fresh
    }

    /**
     * Builds the metadata part of the fingerprint from partner id, document total and user real
     * time, with a missing time written as empty text.
     */
    private fun metaFingerprint(sale: SaleDocumentMetaDTO): String =
        "${sale.partnerId}|${sale.documentTotal}|${sale.userRealTime.orEmpty()}"

    /**
     * Ниво сравнение + стабилен подпис за УВЕДОМЛЕНИЕ.
     */
    private suspend fun evaluateDocDetailed(
        api: MicroinvestApiService,
        objectId: Int,
        sale: SaleDocumentMetaDTO,
        orderRef: Pair<Int, Int>?,
    ): Pair<SaleMatchLevel, String>? {
        // Neither branch touches the network; the signature then rests on total, time and level
        // only.
        if (sale.partnerId <= 0) {
            val lvl = SaleMatchLevel.NoPartner
            return lvl to WatchPreferences.contentSignature(sale.documentTotal, sale.userRealTime, lvl)
        }
        if (orderRef == null) {
            val lvl = SaleMatchLevel.NoOrder
            return lvl to WatchPreferences.contentSignature(sale.documentTotal, sale.userRealTime, lvl)
        }

        // A failed fetch gives no result, so the document is not cached and is weighed again next
        // cycle.
        val saleLines = fetchLines(api, sale.operationType, sale.documentNumber, objectId) ?: return null
        val orderLines = fetchLines(api, orderRef.first, orderRef.second, objectId) ?: return null
        // Quantities are summed per good on both sides, and only the sale's map goes into the
        // signature, so a change in sold quantities changes the signature.
        val saleByGood = SaleComparison.qtyByGoodId(saleLines)
        val level = SaleComparison.compare(saleByGood, SaleComparison.qtyByGoodId(orderLines))
        return level to
            WatchPreferences.contentSignature(
                sale.documentTotal,
                sale.userRealTime,
                level,
                saleByGood,
            )
    }

    /**
     * Result cached per "stream:partner" for the current cycle only, since the map is cleared at
     * the start of each pollOnce.
     */
    private suspend fun partnerHasReferenceInLast30Days(
        api: MicroinvestApiService,
        objectId: Int,
        partnerId: Int,
        stream: WatchStream,
    ): Boolean {
        val cacheKey = "${stream.name}:$partnerId"
        partnersWithRef30d[cacheKey]?.let { return it }
        // The window runs from local midnight 30 days ago up to tomorrow's midnight, so it
        // includes all of today.
        val from = LocalDate.now().minusDays(30).atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val to = LocalDate.now().plusDays(1).atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // This call is not wrapped, so a thrown error leaves pollOnce and ends the rest of the
        // cycle; only the first 50 operations are checked.
        val resp = api.getOperations(
            operationType = stream.referenceOperationType,
            partnerId = partnerId,
            objectId = objectId,
            userRealTimeFrom = from,
            userRealTimeTo = to,
            page = 1,
            pageSize = 50,
        )
        // A failed request caches false for this cycle only; the next cycle asks again.
        val ok = if (resp.isSuccessful) {
            (resp.body().orEmpty()).any { (it.itemId ?: 0) > 0 }
        } else {
            false
        }
        partnersWithRef30d[cacheKey] = ok
        return ok
    }

    /**
     * Справочен документ по последна userRealTime с данни (real).
     * Ако latest-документът не може да се вземе, ползваме fallback през операции и локален избор по userRealTime.
     */
    private suspend fun resolveLastReference(
        api: MicroinvestApiService,
        objectId: Int,
        partnerId: Int,
        stream: WatchStream,
    ): Pair<Int, Int>? {
        // containsKey tells a cached "no reference" (null) apart from a key that has not been
        // resolved yet.
        val cacheKey = "${stream.name}:$partnerId"
        if (orderCache.containsKey(cacheKey)) return orderCache[cacheKey]

        // A thrown error here gives null and leads to the fallback path below.
        val latestResp = kotlin.runCatching {
            api.getLatestOperationDocument(
                operationType = stream.referenceOperationType,
                partnerId = partnerId,
                objectId = objectId,
            )
        }.getOrNull()
        // A successful reply is final: if it has no entry with a positive number and a non-empty
        // normalised time, null is cached and the fallback is not tried.
        if (latestResp != null && latestResp.isSuccessful) {
            val latest = latestResp.body().orEmpty().firstOrNull {
                it.documentNumber > 0 && SaleComparison.normalizeUserRealTime(it.userRealTime).isNotEmpty()
            }
            if (latest != null) {
                val ref = latest.operationType to latest.documentNumber
                orderCache[cacheKey] = ref
                return ref
            }
            orderCache[cacheKey] = null
            return null
        }

        // Reached only when the latest-document call threw or failed; it reads one page of up to
        // 500 operations, and a throw here ends the cycle.
        val ordersResp = api.getOperations(
            operationType = stream.referenceOperationType,
            partnerId = partnerId,
            objectId = objectId,
            page = 1,
            pageSize = 500,
        )
        if (!ordersResp.isSuccessful) {
            orderCache[cacheKey] = null
            return null
        }
        val allOrders = ordersResp.body().orEmpty().filter { (it.itemId ?: 0) > 0 }
        // SaleComparison picks the document with the newest user real time from the lines that
        // have a positive item id.
        val ref = SaleComparison.latestDocumentRefByUserRealTime(allOrders)
        orderCache[cacheKey] = ref
        return ref
    }

    /**
     * Loads all lines of one document, up to 2000 in a single page, and keeps only lines with a
     * positive item id.
     */
    private suspend fun fetchLines(
        api: MicroinvestApiService,
        operationType: Int,
        documentNumber: Int,
        objectId: Int,
    ): List<OperationDTO>? {
        val linesResp = kotlin.runCatching {
            api.getOperations(
                operationType = operationType,
                documentNumber = documentNumber,
                objectId = objectId,
                pageSize = 2000,
            )
        }.getOrNull()
        // A thrown call or a failed response yields null, not an empty line list.
        if (linesResp == null || !linesResp.isSuccessful) return null
        return linesResp.body().orEmpty().filter { (it.itemId ?: 0) > 0 }
    }

    private fun postMismatchNotification(sale: SaleDocumentMetaDTO, stream: WatchStream, key: String, signature: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // A blank or missing partner name falls back to a generic label.
        val name = sale.partnerName.orEmpty().ifBlank { "Партньор" }
        val line = "$name · ${stream.documentLabel} ${sale.documentNumber}"
        // The tap intent carries the key and signature of the document.
        val openIntent = openSalePendingIntent(key, signature)
        val title = "Разминаване >10%"
        val builder = NotificationCompat.Builder(this, CHANNEL_SEVERE)
            .setSmallIcon(R.drawable.ic_stat_monitor)
            .setContentTitle(title)
            .setContentText(line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(line))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .setOnlyAlertOnce(false)
            // Самостоятелен (не зависи само от канала).
            .setVibrate(longArrayOf(0, 500, 200, 500, 200, 800))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        // The key as tag with the per-key id replaces an earlier alert for the same document
        // instead of stacking a second one.
        nm.notify(key, notifIdForKey(key), builder.build())
        // Extra vibration and a second tone come on top of whatever the channel itself plays.
        vibrateIntrusive()
        playNotificationToneTwice()
    }

    /**
     * Двойне звучане с кратка пауза — не само един звънец от канала.
     */
    private fun playNotificationToneTwice() {
        // Runs in the service scope so the wait does not block the caller, and it is cancelled
        // with the scope in onDestroy; any error is ignored.
        scope.launch {
            try {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return@launch
                // The second tone starts 650 ms after posting, which gives the short pause between
                // the two sounds.
                delay(650)
                val r = RingtoneManager.getRingtone(this@SaleWatchMonitorService, uri)
                r?.play()
            } catch (_: Throwable) { }
        }
    }

    /**
     * Допълнителна дълга «стряскаща» вибрация (≈2 s) — покрива случаи, кои канален шаблон не захапе.
     */
    private fun vibrateIntrusive() {
        try {
            // Pattern pairs of off/on times: 0 off, 500 on, 200 off, 500 on, 200 off, 800 on,
            // giving 2200 ms in total with 1800 ms of vibration; repeat index -1 plays it once.
            val wave = longArrayOf(0, 500, 200, 500, 200, 800)
            // From API 31 the vibrator comes from VibratorManager; older versions use the
            // deprecated VIBRATOR_SERVICE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(VibratorManager::class.java)
                vm?.defaultVibrator?.vibrate(VibrationEffect.createWaveform(wave, -1))
            } else {
                @Suppress("DEPRECATION")
                val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                v.vibrate(VibrationEffect.createWaveform(wave, -1))
            }
        } catch (_: Throwable) { }
    }

    /**
     * The fixed request code 1 gives one shared intent for the status notification; IMMUTABLE
     * stops receivers from changing it.
     */
    private fun openAppPendingIntent(): PendingIntent {
        val i = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The request code comes from the key's hash, so each document gets its own PendingIntent, and
     * UPDATE_CURRENT refreshes the extras when the same key is posted again.
     */
    private fun openSalePendingIntent(key: String, signature: String): PendingIntent {
        val i = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_SALE_KEY, key)
            putExtra(EXTRA_SALE_SIG, signature)
            action = ACTION_OPEN_SALE
        }
        return PendingIntent.getActivity(
            this,
            key.hashCode(),
            i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Once a channel exists, its sound, vibration and importance stay fixed; creating it again
     * with the same id only updates name and description, so other patterns need a different id.
     */
    private fun ensureChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_STATUS, "Статус на следене", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_MINOR, "Разминаване до 10%", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 250, 150, 250)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_SEVERE, "Разминаване над 10%", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                // Дълъг „звън“ патърн.
                vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 800)
                // Shows the full alert content on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            },
        )
    }

    companion object {
        const val ACTION_STOP = "com.lanlavo.fastcontrol.watch.STOP"
        const val ACTION_REFRESH = "com.lanlavo.fastcontrol.watch.REFRESH"
        const val ACTION_ACK = "com.lanlavo.fastcontrol.watch.ACK"
        const val ACTION_ACK_ALL = "com.lanlavo.fastcontrol.watch.ACK_ALL"
        const val ACTION_OPEN_SALE = "com.lanlavo.fastcontrol.watch.OPEN_SALE"
        const val EXTRA_SALE_KEY = "sale_key"
        const val EXTRA_SALE_SIG = "sale_sig"

        private const val CHANNEL_STATUS = "fastcontrol_status"
        private const val CHANNEL_MINOR = "fastcontrol_minor"
        private const val CHANNEL_SEVERE = "fastcontrol_severe_v2"
        private const val NOTIF_STATUS_ID = 1001

        /**
         * A process-wide flag shared by all instances, turned on in onCreate and off in onDestroy.
         */
        private val isRunning = AtomicBoolean(false)

        fun isMonitorRunning(): Boolean = isRunning.get()

        /**
         * Example: operation type 2 and document 145 give "2-145"; unlike docKey it leaves out the
         * stream.
         */
        fun saleKey(sale: SaleDocumentMetaDTO): String =
            "${sale.operationType}-${sale.documentNumber}"

        /** Ключ, включващ и потока, освен двата Int. */
        fun docKey(stream: WatchStream, sale: SaleDocumentMetaDTO): String =
            "${stream.name}-${sale.operationType}-${sale.documentNumber}"

        /**
         * Keeps the low 12 bits of the hash (0..4095), so ids fall in 2000..6095 and never hit
         * NOTIF_STATUS_ID 1001. The same key always maps to the same id; keys whose ids collide
         * still stand apart, since each alert is posted and cancelled with its key as the tag.
         */
        private fun notifIdForKey(key: String): Int =
            2000 + (key.hashCode() and 0xFFF)

        /**
         * Requires the service to reach startForeground soon, which onCreate does.
         */
        fun start(context: Context) {
            val i = Intent(context, SaleWatchMonitorService::class.java)
            context.startForegroundService(i)
        }

        /**
         * Sends ACTION_STOP so the service stops itself, then also calls stopService directly.
         */
        fun stop(context: Context) {
            val i = Intent(context, SaleWatchMonitorService::class.java).apply { action = ACTION_STOP }
            context.startService(i)
            context.stopService(Intent(context, SaleWatchMonitorService::class.java))
        }

        /**
         * Persists the acknowledgement first, so it holds even if the intent is not handled, then
         * lets the running service update its memory and cancel the notification.
         */
        fun ack(context: Context, key: String, signature: String = "") {
            WatchPreferences.markAcked(context, key, signature)
            val i = Intent(context, SaleWatchMonitorService::class.java).apply {
                action = ACTION_ACK
                putExtra(EXTRA_SALE_KEY, key)
                putExtra(EXTRA_SALE_SIG, signature)
            }
            context.startService(i)
        }

        /**
         * The entries are stored before the intent, because ACTION_ACK_ALL reloads alertedSigs
         * from storage.
         */
        fun ackAll(context: Context, entries: Map<String, String>) {
            WatchPreferences.markAckedMany(context, entries)
            val i = Intent(context, SaleWatchMonitorService::class.java).apply { action = ACTION_ACK_ALL }
            context.startService(i)
        }
    }
}
