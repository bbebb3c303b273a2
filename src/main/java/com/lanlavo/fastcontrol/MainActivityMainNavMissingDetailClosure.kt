/*
 * Suspending callback that ignores its coroutine scope and pops the held controller's back stack
 * once.
 */
package com.lanlavo.fastcontrol

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class MainActivityMainNavMissingDetailClosure(
    private val nav: NavHostController
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        nav.popBackStack()
    }
}
