package com.lanlavo.fastcontrol.ui.screens

/**
 * Returns null for every item, giving no content type.
 */
object SettingsScreenSettingsScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure183x182x181x180x1 : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
