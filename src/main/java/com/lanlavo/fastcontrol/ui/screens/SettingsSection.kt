package com.lanlavo.fastcontrol.ui.screens

/**
 * Под-страници на екрана с настройки.
 */
internal enum class SettingsSection(val title: String) {
    /**
     * Titles are the visible labels for each sub-page; order here is declaration order.
     */
    Api("Връзка"),
    Scanners("Скенери")
}
