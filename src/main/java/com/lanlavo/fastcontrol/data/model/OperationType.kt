package com.lanlavo.fastcontrol.data.model

/**
 * Constantes de tipo de operación `operation_type`.
 */
object OperationType {
    const val PURCHASE = 1          // Compras
    const val SALE = 2              // Ventas
    /**
     * Sales arrive under two codes, 2 and 16, so sale checks should test both.
     */
    const val SALE_ALT = 16         // Ventas alternativo
    const val PURCHASE_ORDER = 12   // Orden de compras
    const val ORDER = 19            // Pedidos
}
