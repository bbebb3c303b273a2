package com.lanlavo.fastcontrol

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.data.model.SaleDocumentMetaDTO
import java.net.InetAddress
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The tests' own Manager: a MockWebServer on 127.0.0.1 whose dispatcher answers from [lines].
 * Its licence endpoint refuses, as the real stand-in does. [start] also leaves in `app_settings`
 * what the app's settings and a passed licence check would (address, port, object id), and sets
 * the ANDROID_ID that a device has and Robolectric's host lacks.
 */
class FakeManager : Dispatcher() {
    val server = MockWebServer()
    val lines = mutableListOf<OperationDTO>()
    val failing = mutableSetOf<String>()
    /** Document numbers whose lines the Manager fails to give. */
    val failingDocuments = mutableSetOf<Int>()
    var refusal = "Устройството не е активирано."
    val context: Context = ApplicationProvider.getApplicationContext()

    fun start(objectId: Int = 1, saveConnection: Boolean = true): FakeManager {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        if (saveConnection) saveConnection(objectId)
        return this
    }

    fun saveConnection(objectId: Int = 1) {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1")
            .putString("manager_port", server.port.toString())
            .putInt("object_id", objectId)
            .commit()
    }

    fun requests(path: String): Int = urls(path).size

    fun urls(path: String): List<HttpUrl> = received.filter { it.encodedPath == path }

    private val received = java.util.concurrent.CopyOnWriteArrayList<HttpUrl>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        received += url
        if (url.encodedPath in failing || url.queryParameter("document_number")?.toInt() in failingDocuments) return MockResponse().setResponseCode(500).setBody("boom")
        val body: Any = when (url.encodedPath) {
            "/api/device/resolve" -> mapOf("valid" to false, "message" to refusal)
            "/api/manager/info" -> mapOf("database_name" to "Demo_DB")
            "/api/mobile-app/apk" -> return MockResponse().setBody("APK-BYTES")
            "/api/proxy/operations" -> select(url)
            "/api/proxy/operations/latest-document" ->
                select(url).groupBy { it.documentNumber }.values.maxByOrNull { g -> g.maxOf { it.userRealTime!! } }.orEmpty()
            "/api/proxy/sales/meta" -> meta(if (url.queryParameter("kind") == "deliveries") setOf(1) else setOf(2, 16))
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(Gson().toJson(body))
    }

    private fun select(url: HttpUrl) = lines.filter { line ->
        listOf(
            "operation_type" to line.operationType,
            "document_number" to line.documentNumber,
            "partner_id" to line.partnerId,
        ).all { (name, value) -> url.queryParameter(name)?.let { it.toInt() == value } ?: true }
    }

    private fun meta(types: Set<Int>) = lines.filter { it.operationType in types }
        .groupBy { it.operationType to it.documentNumber }.values.map { doc ->
            val first = doc.first()
            SaleDocumentMetaDTO(
                operationType = first.operationType,
                documentNumber = first.documentNumber,
                partnerId = first.partnerId ?: 0,
                partnerName = first.partnerName,
                userRealTime = doc.maxOf { it.userRealTime!! },
                documentTotal = doc.sumOf { it.quantity!! * it.priceOut!! },
            )
        }

    /**
     * Robolectric instruments okhttp's task runner, whose waits then run on the paused fake
     * clock, so the server's queue never reports itself shut down; its socket is closed by then.
     */
    override fun shutdown() {
        runCatching { server.shutdown() }
    }

    companion object {
        /** One operation line; the partner's name is "Партньор <id>". */
        fun line(type: Int, number: Int, partner: Int?, good: Int, qty: Double, time: String) = OperationDTO(
            operationType = type,
            documentNumber = number,
            partnerId = partner,
            partnerName = partner?.let { "Партньор $it" },
            objectId = 1,
            itemId = good,
            itemName = "Стока $good",
            quantity = qty,
            priceOut = 2.0,
            userRealTime = time,
        )
    }
}
