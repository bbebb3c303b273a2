package com.lanlavo.fastcontrol.util

/** Отметка сравнения количества: нет/зелёная/жёлтая/оранжевая/красная. */
enum class QtyMatchTick { None, Match, Warning, Moderate, Severe }
