/*
 * Declares the suspend HTTP endpoints the app calls. Each one returns a Retrofit Response, so
 * callers check the status and body themselves instead of catching HTTP errors. Retrofit leaves
 * out any query parameter passed as null, so the optional filters only narrow results when they
 * are set. RetrofitClient.getApiService creates the implementation.
 */
package com.lanlavo.fastcontrol.data.network

import com.lanlavo.fastcontrol.data.model.BootstrapResponseDTO
import com.lanlavo.fastcontrol.data.model.OperationDTO
import com.lanlavo.fastcontrol.data.model.SaleDocumentMetaDTO
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so they resolve under the base URL's own path. getOperations
 * returns one page at a time: page 1 with 500 rows unless told otherwise. Callers needing more
 * rows must ask for the following pages.
 */
interface MicroinvestApiService {

    /**
     * Начальные данные для устройства. Заголовки X-App-Id, X-Device-Id, X-Device-Token добавляет интерсептор клиента.
     */
    @GET("api/bootstrap/{deviceId}")
    suspend fun getBootstrap(
        @Path("deviceId") deviceId: String
    ): Response<BootstrapResponseDTO>

    /**
     * Загрузка последнего документа по типу операции и партнёру.
     */
    @GET("api/proxy/operations/latest-document")
    suspend fun getLatestOperationDocument(
        @Query("operation_type") operationType: Int,
        @Query("partner_id") partnerId: Int,
        @Query("object_id") objectId: Int? = null
    ): Response<List<OperationDTO>>

    /**
     * Список документов (операций) по типу.
     */
    @GET("api/proxy/operations")
    suspend fun getOperations(
        @Query("operation_type") operationType: Int,
        @Query("document_number") documentNumber: Int? = null,
        @Query("partner_id") partnerId: Int? = null,
        @Query("object_id") objectId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500
    ): Response<List<OperationDTO>>

    /**
     * Список мета-параметров документа продаж.
     */
    @GET("api/proxy/sales/meta")
    suspend fun getSaleDocumentsMeta(
        @Query("object_id") objectId: Int? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("kind") kind: String = "sales"
    ): Response<List<SaleDocumentMetaDTO>>
}
