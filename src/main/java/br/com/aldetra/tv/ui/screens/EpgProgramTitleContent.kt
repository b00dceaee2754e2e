package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Column content for an EPG search result: the program title above its start time.
 */
internal class EpgProgramTitleContent(
    private val program: EpgProgramEntity,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(p0: ColumnScope) {
                            Text(program.title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                            // Start time is formatted in the device's default time zone and locale
                            // as day/month hour:minute, without a year, e.g. "05/03 21:30".
                            Text(
                                SimpleDateFormat("dd/MM HH:mm").format(Date(program.startUtcMillis)),
                                color = AppColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
}
