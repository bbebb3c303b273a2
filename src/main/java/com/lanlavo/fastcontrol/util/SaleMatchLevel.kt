/*
 * The outcome of matching sales against orders, shown via levelLabel.
 */
package com.lanlavo.fastcontrol.util

enum class SaleMatchLevel {
  NoPartner,
  NoOrder,
  Exact,
  MinorMismatch,
  SevereMismatch
}
