/*
 * Holds fixed composable content (titles, icons, a card body and button contents) as properties of
 * objects, so each block is created once and screens reuse the same lambda instance instead of
 * building a new one. Each nested object serves one screen. The home and sale-watch groups are
 * plain lambdas typed as @Composable function types. The settings group holds its blocks already
 * typed as Function2 or Function3 over Composer, either wrapped by composableLambdaInstance or
 * cast through asComposable. A caller must pass each property where a slot of the same shape is
 * expected.
 */
package com.lanlavo.fastcontrol.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Непроменливи composable lambda-и, споделени от екраните.
 */
object ComposableSingletons {

    /**
     * Home screen content: a top-bar title, a settings icon, the body of a card and the contents
     * of an exit button.
     */
    object HomeScreenKt {
        internal val titleLambda: @Composable () -> Unit = {
            Text("FastControl")
        }

        /**
         * Unlike the card and exit icons, this icon carries a content description, because no text
         * sits beside it inside this lambda.
         */
        internal val settingsIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.Settings, contentDescription = "Настройки")
        }

        /**
         * The ColumnScope receiver lets this fill a column-shaped content slot. The inner Column
         * sets its own full width, 24dp padding, 12dp spacing and centring, so the look does not
         * depend on how the caller arranges its content.
         */
        internal val cardLambda: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The description is null, so the icon is decorative and the two texts below
                // describe the card.
                Icon(
                    imageVector = Icons.Default.MonitorHeart,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                // The title is bold titleLarge, and the subtitle below is the smaller bodyMedium
                // in the muted onSurfaceVariant colour, which sets the visual hierarchy.
                Text(
                    "Проследяване",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Text(
                    "Продажби ↔ поръчки и доставки ↔ заявки за днес",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        /**
         * The RowScope receiver places the icon and text side by side. The icon needs no
         * description because the text labels the action, and the two leading spaces in the text
         * are the only gap between them.
         */
        internal val exitButtonLambda: @Composable RowScope.() -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
            Text("  Изход", fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * Top-bar icons for the list screen. Each has a content description because it is shown
     * without any text.
     */
    object SaleWatchListScreenKt {
        internal val backIconLambda: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }

        internal val refreshIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.Refresh, contentDescription = "Обнови")
        }

        internal val doneAllIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.DoneAll, contentDescription = "Отметни всички до момента")
        }
    }

    /**
     * This is a separate instance from the list screen's back icon, so each screen refers only to
     * its own object.
     */
    object SaleWatchDetailScreenKt {
        internal val backIconLambda: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
}

/**
 * An unchecked cast to a composable function type. A plain `as` checks the arity through
 * Kotlin's TypeIntrinsics, which counts a ComposableLambda as arity 2 (it implements Function2
 * first), so casting one to a type with a receiver or parameter fails at run time although the
 * object implements that interface too. For the same reason a lambda with a parameter is not
 * wrapped in a second composableLambdaInstance: the outer one would cast the inner one that way.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.asComposable(): T = this as T

// Shared, non-capturing composable lambdas used by the settings screen.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName", "ClassName")
object `ComposableSingletons$SettingsScreenKt` {

    /**
     * Each property wraps a non-capturing block in composableLambdaInstance, with the key that
     * also appears in its name and tracked set to false. The result is cast to Function2<Composer,
     * Int, Unit>, the shape of a composable with no parameters. A plain cast works here because
     * that is the arity the object reports first.
     */
    internal val `lambda$_23241813`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-23241813, false, @Composable {
            Text("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_201230581`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-201230581, false, @Composable {
            // This is the only icon in this group, and it has a description because no text
            // accompanies it.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_874499278`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-874499278, false, @Composable {
            Text("Manager IP \u0430\u0434\u0440\u0435\u0441")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$1745747867`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1745747867, false, @Composable {
            Text("Manager \u043f\u043e\u0440\u0442")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$365962554`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(365962554, false, @Composable {
            Text("\u041e\u043f\u0440\u0435\u0441\u043d\u044f\u0432\u0430\u043d\u0435 \u043d\u0430 \u0432\u0441\u0435\u043a\u0438 (\u043c\u0438\u043d\u0443\u0442\u0438)")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_1032455347`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1032455347, false, @Composable {
            Text("\u041e\u0442 1 \u0434\u043e 120 \u043c\u0438\u043d. \u0421\u0442\u043e\u0439\u043d\u043e\u0441\u0442\u0442\u0430 \u0432\u0430\u0436\u0438 \u0437\u0430 \u0441\u043f\u0438\u0441\u044a\u043a\u0430 \u0438 \u0444\u043e\u043d\u043e\u0432\u043e\u0442\u043e \u0441\u043b\u0435\u0434\u0435\u043d\u0435.")
        }) as Function2<Composer, Int, Unit>

    /**
     * Blocks with a RowScope parameter skip composableLambdaInstance and are cast straight to
     * Function3<RowScope, Composer, Int, Unit> through asComposable. A caller must therefore
     * invoke them with a scope, the composer and an Int.
     */
    internal val `lambda$_2011462932`: Function3<RowScope, Composer, Int, Unit> =
        (@Composable { _: RowScope ->
            Text("\u0418\u0437\u0431\u0435\u0440\u0438 Bluetooth \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e")
        }).asComposable()

    /**
     * This uses the same unwrapped Function3 form as the property above, so it fits the same kind
     * of RowScope slot.
     */
    internal val `lambda$_1789859231`: Function3<RowScope, Composer, Int, Unit> =
        (@Composable { _: RowScope ->
            Text("\u0417\u0430\u0442\u0432\u043e\u0440\u0438")
        }).asComposable()

    /**
     * This returns to the wrapped Function2 form, because unlike its neighbours the block takes no
     * RowScope parameter.
     */
    internal val `lambda$728673466`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(728673466, false, @Composable {
            Text("Bluetooth \u0441\u043a\u0435\u043d\u0435\u0440")
        }) as Function2<Composer, Int, Unit>

    /**
     * This uses the same RowScope form, cast through asComposable rather than wrapped.
     */
    internal val `lambda$2027830582`: Function3<RowScope, Composer, Int, Unit> =
        (@Composable { _: RowScope ->
            Text("\u0420\u0430\u0437\u0440\u0435\u0448\u0438 Bluetooth")
        }).asComposable()
}
