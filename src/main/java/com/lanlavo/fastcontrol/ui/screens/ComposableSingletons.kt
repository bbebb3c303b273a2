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
     * Held as vals so each lambda instance is created once and reused across recompositions.
     */
    object HomeScreenKt {
        internal val titleLambda: @Composable () -> Unit = {
            Text("FastControl")
        }

        internal val settingsIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.Settings, contentDescription = "Настройки")
        }

        /**
         * Declared on ColumnScope so it can be passed as a Card's content, yet it wraps its own
         * Column, so the padding and 12 dp spacing apply inside the card.
         */
        internal val cardLambda: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // contentDescription is null because the title and subtitle below already say what
                // the card is for, so a screen reader skips the icon.
                Icon(
                    imageVector = Icons.Default.MonitorHeart,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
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
         * Meant for a Row slot such as a button's content; the leading spaces in the label give
         * the gap after the icon instead of a Spacer.
         */
        internal val exitButtonLambda: @Composable RowScope.() -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null)
            Text("  Изход", fontWeight = FontWeight.SemiBold)
        }
    }

    object SaleWatchListScreenKt {
        internal val backIconLambda: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }

        internal val refreshIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.Refresh, contentDescription = "Обнови")
        }

        /**
         * Unlike the icon below, this description names the action ("mark all up to now"), since
         * the icon alone does not say what it does.
         */
        internal val doneAllIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.DoneAll, contentDescription = "Отметни всички до момента")
        }
    }

    /**
     * This duplicates the list screen's back icon; each screen reads its own object, so changing
     * one leaves the other unchanged.
     */
    object SaleWatchDetailScreenKt {
        internal val backIconLambda: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
}
