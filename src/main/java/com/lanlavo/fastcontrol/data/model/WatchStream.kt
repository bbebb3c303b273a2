/*
 * Names the two document streams that can be watched and gives each its meta key, reference
 * operation type and display labels.
 */
package com.lanlavo.fastcontrol.data.model

enum class WatchStream {
    Sales, Deliveries;

    /**
     * Each getter is an exhaustive when, so a new entry will not compile until every property maps
     * it.
     */
    val metaKind: String
        get() = when (this) {
            Sales -> "sales"
            Deliveries -> "deliveries"
        }

    val referenceOperationType: Int
        get() = when (this) {
            Sales -> OperationType.ORDER
            Deliveries -> OperationType.PURCHASE_ORDER
        }

    val documentLabel: String
        get() = when (this) {
            Sales -> "Продажба"
            Deliveries -> "Доставка"
        }

    val referenceLabel: String
        get() = when (this) {
            Sales -> "Поръчка"
            Deliveries -> "Заявка"
        }

    val noReferenceLabel: String
        get() = when (this) {
            Sales -> "Без поръчка"
            Deliveries -> "Без заявка"
        }
}
