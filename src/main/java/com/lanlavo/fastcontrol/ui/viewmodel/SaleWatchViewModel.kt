/*
 * Polls today's sale and delivery documents for the selected object, pairs each one with its
 * partner's latest reference document, compares their quantities and publishes the rows, loading
 * state, errors and a mismatch alert as StateFlows. startPolling runs refresh at once and then
 * after each configured interval, and refresh walks every enabled stream, sending each document
 * through buildRowCached. buildRowCached resolves the reference with resolveLastReference and
 * reuses the cached row while the fingerprint is unchanged. Acknowledged signatures are kept in
 * knownAlertSigs and passed to SaleWatchMonitorService, and refresh checks row signatures against
 * both stores to choose the next alert.
 */
package com.lanlavo.fastcontrol.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastcontrol.data.model.WatchStream
import com.lanlavo.fastcontrol.data.network.MicroinvestApiService
import com.lanlavo.fastcontrol.data.network.RetrofitClient
import com.lanlavo.fastcontrol.util.SaleComparison
import com.lanlavo.fastcontrol.util.SaleMatchLevel
import com.lanlavo.fastcontrol.util.WatchPreferences
import com.lanlavo.fastcontrol.watch.SaleWatchMonitorService
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class SaleWatchViewModel : ViewModel() {

    private val _rows = MutableStateFlow<List<SaleWatchRow>>(emptyList())
    val rows: StateFlow<List<SaleWatchRow>> = _rows.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _lastRefreshAt = MutableStateFlow<String?>(null)
    val lastRefreshAt: StateFlow<String?> = _lastRefreshAt.asStateFlow()

    private val _mismatchAlert = MutableStateFlow<SaleWatchRow?>(null)
    val mismatchAlert: StateFlow<SaleWatchRow?> = _mismatchAlert.asStateFlow()

    /**
     * Holds the single polling loop; startPolling cancels any earlier loop before it stores the
     * new one.
     */
    private var pollingJob: Job? = null
    /**
     * Guards refresh so that only one refresh body runs at a time across the polling loop and
     * manual calls.
     */
    private val refreshMutex = Mutex()
    /**
     * Maps rowKey to the content signature already alerted or acknowledged here, so an unchanged
     * row does not raise a second alert.
     */
    internal val knownAlertSigs = mutableMapOf<String, String>()
    /**
     * Key "stream:partnerId" maps to the resolved reference (operationType, documentNumber) or to
     * a cached null; it is emptied at the start of each refresh.
     */
    private val orderCache = mutableMapOf<String, Pair<Int, Int>?>()
    /**
     * Caches the 30-day reference check per "stream:partnerId" for a single refresh.
     */
    private val partnersWithRef30d = mutableMapOf<String, Boolean>()
    /**
     * rowKey to the fingerprint that the cached row in rowCache was built from; the two maps are
     * pruned together.
     */
    private val rowCacheFp = mutableMapOf<String, String>()
    private val rowCache = mutableMapOf<String, SaleWatchRow>()

    /**
     * The interval is read again on every pass, so a changed setting applies after the next wait.
     * refresh only launches its own coroutine and returns, so each wait is counted from the launch
     * rather than from the end of the previous refresh.
     */
    fun startPolling(context: Context) {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            refresh(context)
            while (isActive) {
                delay(WatchPreferences.refreshIntervalMs(context))
                refresh(context)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    fun dismissMismatchAlert() {
        _mismatchAlert.value = null
    }

    /**
     * The stored signature falls back to one computed from total, time and match level when the
     * row carries a blank signature.
     */
    fun acknowledgeSale(context: Context, row: SaleWatchRow) {
        val key = rowKey(row)
        val sig = row.contentSignature.ifBlank {
            WatchPreferences.contentSignature(
                row.sale.documentTotal,
                row.sale.userRealTime,
                row.matchLevel
            )
        }
        knownAlertSigs[key] = sig
        SaleWatchMonitorService.ack(context, key, sig)
        // The open alert is cleared only when it belongs to this same row.
        if (_mismatchAlert.value?.let { rowKey(it) } == key) {
            _mismatchAlert.value = null
        }
    }

    /** Маркира всички текущи редове като обработени. */
    fun acknowledgeAllCurrent(context: Context): Int {
        // associate keeps the last row for a repeated key, so the count returned is the number of
        // distinct keys.
        val pairs = _rows.value.associate { row ->
            val key = rowKey(row)
            val sig = row.contentSignature.ifBlank {
                WatchPreferences.contentSignature(
                    row.sale.documentTotal,
                    row.sale.userRealTime,
                    row.matchLevel
                )
            }
            key to sig
        }
        // With no rows nothing is stored or sent to the service, and 0 is returned.
        if (pairs.isEmpty()) return 0
        knownAlertSigs.putAll(pairs)
        SaleWatchMonitorService.ackAll(context, pairs)
        // Any open alert is cleared, even one whose row is not among the current rows.
        _mismatchAlert.value = null
        return pairs.size
    }

    fun refresh(context: Context) {
        viewModelScope.launch {
            // tryLock does not wait: a refresh that starts while another holds the lock does
            // nothing, and no second refresh is queued.
            if (!refreshMutex.tryLock()) return@launch
            try {
                // When stored acknowledgements are cleaned up, the in-memory signatures and row
                // caches are dropped too, so the next alert check and row build start from
                // scratch.
                if (WatchPreferences.cleanupStaleAcks(context)) {
                    knownAlertSigs.clear()
                    rowCacheFp.clear()
                    rowCache.clear()
                }
                // The reference lookup and the 30-day check are redone on every refresh so a newer
                // order or delivery is picked up.
                orderCache.clear()
                partnersWithRef30d.clear()
                // The loading flag is raised only when no rows are shown yet, so later refreshes
                // keep the current list on screen.
                _loading.value = _rows.value.isEmpty()
                _error.value = null
                try {
                    RetrofitClient.init(context)
                    val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    // A missing setting reads as -1. For any id of zero or below the rows are
                    // cleared; the finally blocks still reset loading and release the lock.
                    val objectId = prefs.getInt("object_id", -1)
                    if (objectId <= 0) {
                        _error.value = "Няма избран обект от Манаджъра."
                        _rows.value = emptyList()
                        return@launch
                    }

                    val streams = WatchPreferences.enabledStreams(context)
                    if (streams.isEmpty()) {
                        _rows.value = emptyList()
                        _error.value = "Включете продажби и/или доставки в Настройки → Проследяване."
                        return@launch
                    }

                    val trackMode = WatchPreferences.trackMode(context)
                    val today = LocalDate.now()
                    // The window runs from today 00:00:00 up to tomorrow 00:00:00 in the device's
                    // local date.
                    val fromUrt = today.atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    val toUrt = today.plusDays(1).atStartOfDay().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    val api = RetrofitClient.getApiService()

                    val result = mutableListOf<SaleWatchRow>()
                    val activeKeys = mutableSetOf<String>()

                    for (stream in streams) {
                        val metaResp = api.getSaleDocumentsMeta(
                            objectId,
                            null,
                            fromUrt,
                            toUrt,
                            stream.metaKind
                        )
                        // A failure for one stream does not stop the others, and a later failing
                        // stream overwrites the message.
                        if (!metaResp.isSuccessful) {
                            _error.value = "Грешка ${metaResp.code()} при зареждане на ${stream.documentLabel.lowercase()}."
                            continue
                        }
                        val saleMetas = metaResp.body().orEmpty()
                            .filter { it.documentNumber > 0 }
                            .sortedWith(SaleWatchViewModelRefreshMetasNewestFirstClosure())
                        for (sale in saleMetas) {
                            // The key is added before the track-mode filter, so cached rows of
                            // documents hidden by that filter survive the pruning below.
                            activeKeys.add(rowKey(stream, sale))
                            // In the 30-day mode a document is listed only when it has a partner
                            // (partnerId > 0) whose reference documents include one in the last 30
                            // days; documents without a partner are dropped.
                            if (trackMode != WatchPreferences.MODE_WITH_ORDERS_30D) {
                                result.add(buildRowCached(api, objectId, sale, stream))
                            } else if (sale.partnerId > 0 &&
                                partnerHasReferenceInLast30Days(api, objectId, sale.partnerId, stream)
                            ) {
                                result.add(buildRowCached(api, objectId, sale, stream))
                            }
                        }
                    }

                    if (result.size > 1) {
                        result.sortWith(SaleWatchViewModelRefreshRowsNewestFirstClosure())
                    }
                    // Cache entries for documents no longer in today's lists are removed.
                    rowCacheFp.keys.retainAll(activeKeys)
                    rowCache.keys.retainAll(activeKeys)
                    _rows.value = result
                    _lastRefreshAt.value = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

                    val acked = WatchPreferences.ackedSignatures(context)
                    val viz = WatchPreferences.visualization(context)
                    // First mismatch that is visible and not yet alerted or acknowledged.
                    val mismatch = result.firstOrNull { row ->
                        val alarmKey = rowKey(row)
                        val sig = row.contentSignature
                        (row.matchLevel == SaleMatchLevel.SevereMismatch ||
                            row.matchLevel == SaleMatchLevel.MinorMismatch) &&
                            WatchPreferences.matchesVisualization(row.matchLevel, viz) &&
                            knownAlertSigs[alarmKey] != sig &&
                            acked[alarmKey] != sig
                    }
                    if (mismatch != null) {
                        // The signature is recorded before the alert is published, so the next
                        // refresh does not raise it again; a row whose signature changes, for
                        // example through a new total, can alert again.
                        knownAlertSigs[rowKey(mismatch)] = mismatch.contentSignature
                        _mismatchAlert.value = mismatch
                    }
                } catch (e: Exception) {
                    // On any exception the previous rows stay published and only the message is
                    // set.
                    _error.value = e.message ?: "Грешка при зареждане."
                } finally {
                    _loading.value = false
                }
            } finally {
                // The unlock is reached only after a successful tryLock, because a failed tryLock
                // returns before this try starts.
                refreshMutex.unlock()
            }
        }
    }

    fun loadDetail(
        context: Context,
        row: SaleWatchRow,
        onLoaded: (SaleWatchDetailState) -> Unit,
    ) {
        // Opening a row's detail counts as acknowledging it, and this happens before the detail
        // load is launched.
        acknowledgeSale(context, row)
        viewModelScope.launch(block = SaleWatchViewModelLoadDetailClosure(onLoaded, context, this, row))
    }

    fun shiftDetailOrder(
        context: Context,
        row: SaleWatchRow,
        current: SaleWatchDetailState,
        delta: Int,
        onLoaded: (SaleWatchDetailState) -> Unit,
    ) {
        // The call is ignored while a detail load is running or when there are no reference
        // documents to move between.
        if (current.loading || current.orderRefs.isEmpty()) return

        // The index is clamped to the list. At index 0, a delta of -1 gives 0 and the call
        // returns; with three refs, index 2 and a delta of +5 give 2 and the call also returns.
        val targetIndex = (current.orderIndex + delta).coerceIn(0, current.orderRefs.lastIndex)
        if (targetIndex == current.orderIndex) return

        val ref = current.orderRefs[targetIndex]
        viewModelScope.launch(
            block = SaleWatchViewModelShiftDetailOrderClosure(onLoaded, current, targetIndex, ref, context, this, row),
        )
    }

    /**
     * Поръчки / приемания на партньора от GetOperations, подредени по UserRealTime (най-скорошен първи).
     * Взема само редове с ItemID > 0.
     */
    internal suspend fun listPartnerReferenceRefsByUserRealTime(
        api: MicroinvestApiService,
        objectId: Int,
        partnerId: Int,
        stream: WatchStream,
    ): List<Pair<Int, Int>> {
        // One page of up to 500 rows is read, with no date bounds.
        val response = api.getOperations(
            stream.referenceOperationType,
            null,
            partnerId,
            objectId,
            null,
            null,
            1,
            500,
        )
        if (!response.isSuccessful) return emptyList()

        // Lines are grouped per (operationType, documentNumber), and each document keeps the
        // greatest of its normalized times as a string comparison; documents whose greatest time
        // is empty are dropped before the comparator orders them and only the keys are returned.
        return response.body().orEmpty()
            .filter { (it.itemId ?: 0) > 0 }
            .groupBy { it.operationType to it.documentNumber }
            .mapValues { (_, group) ->
                group.maxOf { SaleComparison.normalizeUserRealTime(it.userRealTime) }
            }
            .filterValues { it.isNotEmpty() }
            .toList()
            .sortedWith(SaleWatchViewModelListPartnerReferenceRefsByUserRealTimeInlinedSortedByDescendingClosure())
            .map { it.first }
    }

    /**
     * Appends the order's key when it is valid and not already in the list. For docs [(5,12)],
     * type 5 and number 9 the result is [(5,12),(5,9)]; a null or non-positive number returns docs
     * unchanged.
     */
    internal fun ensureOrderRefPresent(
        docs: List<Pair<Int, Int>>,
        orderOperationType: Int,
        orderDocumentNumber: Int?,
    ): List<Pair<Int, Int>> {
        if (orderDocumentNumber == null || orderDocumentNumber <= 0) return docs
        val key = orderOperationType to orderDocumentNumber
        if (key in docs) return docs
        return if (docs.isEmpty()) listOf(key) else docs + key
    }

    private suspend fun partnerHasReferenceInLast30Days(
        api: MicroinvestApiService,
        objectId: Int,
        partnerId: Int,
        stream: WatchStream,
    ): Boolean {
        // Same key scheme as orderCache, so the two caches line up per stream and partner.
        val cacheKey = "${stream.name}:$partnerId"
        partnersWithRef30d[cacheKey]?.let { return it }

        // The range covers 30 days ago at 00:00 up to tomorrow at 00:00, which is 31 calendar days
        // including today; only the first 50 rows are checked.
        val fromUrt = LocalDate.now().minusDays(30).atStartOfDay()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        val toUrt = LocalDate.now().plusDays(1).atStartOfDay()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        val response = api.getOperations(
            stream.referenceOperationType,
            null,
            partnerId,
            objectId,
            fromUrt,
            toUrt,
            1,
            50,
        )
        // An unsuccessful response counts as false and is cached the same way, for this refresh.
        val has = response.isSuccessful && response.body()
            .orEmpty()
            .any { (it.itemId ?: 0) > 0 }
        partnersWithRef30d[cacheKey] = has
        return has
    }

    private suspend fun buildRowCached(
        api: MicroinvestApiService,
        objectId: Int,
        sale: SaleDocumentMetaDTO,
        stream: WatchStream,
    ): SaleWatchRow {
        // The reference is resolved before the cache check because it is part of the fingerprint:
        // a newer reference forces a rebuild.
        val key = rowKey(stream, sale)
        val orderRef = if (sale.partnerId > 0) {
            resolveLastReference(api, objectId, sale.partnerId, stream)
        } else {
            null
        }
        // The fingerprint is made of partner, total, time and reference only. A document whose
        // lines change while those four stay the same keeps its cached comparison.
        val fp = "${metaFingerprint(sale)}|${orderRef?.first}|${orderRef?.second}"
        rowCacheFp[key]?.let { cachedFp ->
            if (cachedFp == fp) {
                // A hit returns the cached comparison with the fresh meta and stream; a
                // fingerprint without a stored row falls through to a rebuild.
                rowCache[key]?.let { return it.copy(sale = sale, stream = stream) }
            }
        }
        val row = buildRow(api, objectId, sale, orderRef, stream)
        rowCacheFp[key] = fp
        rowCache[key] = row
        return row
    }

    private fun metaFingerprint(sale: SaleDocumentMetaDTO): String =
        "${sale.partnerId}|${sale.documentTotal}|${sale.userRealTime.orEmpty()}"

    /**
     * A document without a partner and one without a reference are marked without any line fetch;
     * only rows that have both go on to compare quantities.
     */
    private suspend fun buildRow(
        api: MicroinvestApiService,
        objectId: Int,
        sale: SaleDocumentMetaDTO,
        orderRef: Pair<Int, Int>?,
        stream: WatchStream,
    ): SaleWatchRow {
        if (sale.partnerId <= 0) {
            return SaleWatchRow(
                sale,
                SaleMatchLevel.NoPartner,
                stream,
                contentSignature = WatchPreferences.contentSignature(
                    sale.documentTotal,
                    sale.userRealTime,
                    SaleMatchLevel.NoPartner,
                ),
            )
        }
        if (orderRef == null) {
            return SaleWatchRow(
                sale,
                SaleMatchLevel.NoOrder,
                stream,
                contentSignature = WatchPreferences.contentSignature(
                    sale.documentTotal,
                    sale.userRealTime,
                    SaleMatchLevel.NoOrder,
                ),
            )
        }

        // fetchDocumentLines throws on a failed response, and the throw reaches refresh's catch,
        // so one unreadable document stops the whole refresh and leaves the rows as they were.
        val saleLines = fetchDocumentLines(api, sale.operationType, sale.documentNumber, objectId)
        val orderLines = fetchDocumentLines(api, orderRef.first, orderRef.second, objectId)
        val saleQty = SaleComparison.qtyByGoodId(saleLines)
        val level = SaleComparison.compare(saleQty, SaleComparison.qtyByGoodId(orderLines))
        return SaleWatchRow(
            sale,
            level,
            stream,
            orderRef.second,
            orderRef.first,
            contentSignature = WatchPreferences.contentSignature(
                sale.documentTotal,
                sale.userRealTime,
                level,
                saleQty,
            ),
        )
    }

    /**
     * Адрес (operationType, documentNumber) на реф. документ.
     * 1) GetLatestOperationDocument — PartnerID, ObjectID, TypeOfDocument.
     * 2) Fallback: GetOperations на партньора, най-скорошен по UserRealTime.
     */
    private suspend fun resolveLastReference(
        api: MicroinvestApiService,
        objectId: Int,
        partnerId: Int,
        stream: WatchStream,
    ): Pair<Int, Int>? {
        val cacheKey = "${stream.name}:$partnerId"
        // The in check lets a cached null be returned without querying again.
        if (cacheKey in orderCache) return orderCache[cacheKey]

        // Exceptions from the latest-document call are swallowed here, so the code falls back to
        // the operations list.
        val latestResponse = runCatching {
            api.getLatestOperationDocument(
                operationType = stream.referenceOperationType,
                partnerId = partnerId,
                objectId = objectId,
            )
        }.getOrNull()
        // A successful response ends the lookup even when it has no usable entry; null is then
        // cached and no fallback query is made.
        if (latestResponse != null && latestResponse.isSuccessful) {
            val latest = latestResponse.body().orEmpty()
                .firstOrNull { it.documentNumber > 0 && SaleComparison.normalizeUserRealTime(it.userRealTime).isNotEmpty() }
            val ref = latest?.let { it.operationType to it.documentNumber }
            orderCache[cacheKey] = ref
            return ref
        }

        // The fallback reads one page of up to 500 rows. A failed response caches null, while an
        // exception thrown here propagates to refresh.
        val response = api.getOperations(
            stream.referenceOperationType,
            null,
            partnerId,
            objectId,
            null,
            null,
            1,
            500,
        )
        if (!response.isSuccessful) {
            orderCache[cacheKey] = null
            return null
        }

        val ref = SaleComparison.latestDocumentRefByUserRealTime(
            response.body().orEmpty().filter { (it.itemId ?: 0) > 0 }
        )
        orderCache[cacheKey] = ref
        return ref
    }

    internal suspend fun fetchDocumentLines(
        api: MicroinvestApiService,
        operationType: Int,
        documentNumber: Int,
        objectId: Int,
    ): List<OperationDTO> {
        // One page of up to 2000 rows is read. Only lines with ItemID > 0 are returned, and an
        // unsuccessful response throws, as a failed call does, rather than pass for an empty list.
        val response = api.getOperations(
            operationType = operationType,
            documentNumber = documentNumber,
            objectId = objectId,
            pageSize = 2000,
        )
        if (!response.isSuccessful) error("Грешка ${response.code()} при зареждане на документ $documentNumber.")
        return response.body().orEmpty().filter { (it.itemId ?: 0) > 0 }
    }

    /**
     * The key has the form "streamName-operationType-documentNumber" and is shared by the caches,
     * the alert check and the acknowledgements.
     */
    fun rowKey(row: SaleWatchRow): String = rowKey(row.stream, row.sale)

    private fun rowKey(stream: WatchStream, sale: SaleDocumentMetaDTO): String =
        "${stream.name}-${sale.operationType}-${sale.documentNumber}"
}
