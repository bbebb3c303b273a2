package com.lanlavo.fastcontrol.ui.screens

/**
 * Returns null for every item, giving no content type.
 */
object SettingsScreenBluetoothItemsDefaultContentTypeClosure : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
