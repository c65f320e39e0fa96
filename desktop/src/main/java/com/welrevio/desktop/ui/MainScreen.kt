/*
 * Top level of the desktop window. MainScreen uses two view model flags to choose between the
 * fullscreen projection, the operator console and the tab screen, and fullscreen wins when both
 * are set. The tab screen stacks a top bar, the selected tab with any user notice floating over
 * its lower edge, and a catalogue status bar. An effect keyed on the notice id closes a notice
 * that is still current after seven seconds, and a flag shows the shortcuts dialog. Every control
 * calls a DesktopViewModel method, and SinFoco keeps mouse-only controls from holding keyboard
 * focus.
 */
package com.welrevio.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrevio.desktop.theme.CelesteTheme
import com.welrevio.desktop.viewmodel.DesktopNavTab
import com.welrevio.desktop.viewmodel.DesktopViewModel
import com.welrevio.desktop.viewmodel.UserNotice
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.delay

/**
 * For controls used with the mouse: a click leaves no focus on them, so Enter, Space and Ctrl+Enter
 * still reach the window's shortcuts instead of pressing the last clicked button again.
 */
internal val SinFoco: Modifier = Modifier.focusProperties { canFocus = false }

/** Milisegundos que un aviso queda visible antes de cerrarse solo. */
private const val NOTICE_AUTO_DISMISS_MILLIS = 7_000L

/**
 * Pantalla principal: mientras se proyecta dentro de la app muestra la proyección
 * (pantalla completa o consola de operador); si no, las dos pestañas con su barra superior,
 * la barra de estado del catálogo, los avisos y el diálogo de atajos.
 */
@Composable
fun MainScreen(viewModel: DesktopViewModel) {
    // Collected here so the choice below is made again whenever either flag changes.
    val isFullscreen by viewModel.isFullscreen.collectAsState()
    val isPresenterModeActive by viewModel.isPresenterModeActive.collectAsState()

    // Checked first, so fullscreen wins if both flags are true. The console shows only while
    // fullscreen is off.
    if (isFullscreen) {
        FullscreenPresentationView(viewModel)
    } else if (isPresenterModeActive) {
        PresenterConsoleView(viewModel)
    } else {
        MainTabsScreen(viewModel)
    }
}

/**
 * The normal window: top bar, the selected tab, a floating notice and the status bar, plus the
 * auto-dismiss effect and the optional shortcuts dialog.
 */
@Composable
private fun MainTabsScreen(viewModel: DesktopViewModel) {
    val currentTab by viewModel.currentTab.collectAsState()
    val userNotice by viewModel.userNotice.collectAsState()
    val showShortcutsDialog by viewModel.showShortcutsDialog.collectAsState()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            MainTopBar(viewModel, currentTab)
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) gives the tab all the height between the two bars. The notice is drawn
            // after the tab in this Box, so it floats over the tab's bottom centre.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when (currentTab) {
                    DesktopNavTab.HIMNARIO -> HimnarioTab(viewModel)
                    DesktopNavTab.GENERADOR_LITURGICO -> GeneradorLiturgicoView(viewModel)
                }
                // onAction runs the notice's own action, if there is one, and then closes the
                // notice. The close button closes it without running anything.
                userNotice?.let { notice ->
                    NoticeBar(
                        notice = notice,
                        onAction = {
                            notice.action?.invoke()
                            viewModel.dismissNotice()
                        },
                        onDismiss = viewModel::dismissNotice,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            CatalogStatusBar(viewModel)
        }
    }

    // Keyed on the notice id: a newer notice restarts the countdown, and an older countdown never
    // closes a newer notice.
    LaunchedEffect(userNotice?.id) {
        // With no notice the effect ends at once, and the next notice restarts it with a new key.
        val id = userNotice?.id ?: return@LaunchedEffect
        delay(NOTICE_AUTO_DISMISS_MILLIS)
        // Reads viewModel.userNotice.value after the wait instead of the captured userNotice, so
        // the id check sees a notice that changed during the 7 000 ms.
        if (viewModel.userNotice.value?.id == id) viewModel.dismissNotice()
    }

    // Composed only while the flag is true. Both the Cerrar button and a dismiss request call
    // closeShortcutsDialog.
    if (showShortcutsDialog) {
        ShortcutsDialog(onDismiss = viewModel::closeShortcutsDialog)
    }
}

/**
 * Brand text and the two tab buttons on the left; on the right, sync, the dark-mode switch and the
 * shortcuts button.
 */
@Composable
private fun MainTopBar(viewModel: DesktopViewModel, currentTab: DesktopNavTab) {
    val isDarkMode by viewModel.isDarkMode.collectAsState()
    val isLoading by viewModel.isLoadingHimnos.collectAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The brand name is in the primary colour, with the gold subtitle beside it.
        Text(
            text = "Celeste",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Himnario Digital",
            style = MaterialTheme.typography.labelMedium,
            color = CelesteTheme.colors.gold
        )
        Spacer(Modifier.width(24.dp))

        // Both buttons call selectTab, and which one looks selected comes back through currentTab.
        NavTabButton(
            label = "Himnario",
            icon = Icons.AutoMirrored.Filled.MenuBook,
            selected = currentTab == DesktopNavTab.HIMNARIO,
            onClick = { viewModel.selectTab(DesktopNavTab.HIMNARIO) }
        )
        Spacer(Modifier.width(6.dp))
        NavTabButton(
            label = "Generador litúrgico",
            icon = Icons.Default.AutoAwesome,
            selected = currentTab == DesktopNavTab.GENERADOR_LITURGICO,
            onClick = { viewModel.selectTab(DesktopNavTab.GENERADOR_LITURGICO) }
        )

        // Takes all the free width, pushing the sync, theme and shortcuts controls to the right
        // edge.
        Spacer(Modifier.weight(1f))

        // Disabled while isLoadingHimnos is true, so this button cannot start a second refresh
        // during one that is running.
        TextButton(onClick = viewModel::refreshCatalog, modifier = SinFoco, enabled = !isLoading) {
            Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Sincronizar")
        }
        Spacer(Modifier.width(8.dp))
        // Shows the current mode; the Switch next to it is what changes it.
        Icon(
            imageVector = if (isDarkMode) Icons.Default.DarkMode else Icons.Default.LightMode,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Modo oscuro",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(6.dp))
        // The new checked value is ignored: toggleDarkMode flips the mode, and the switch shows
        // whatever isDarkMode emits next. The tag lets UI tests find it.
        Switch(
            checked = isDarkMode,
            onCheckedChange = { viewModel.toggleDarkMode() },
            modifier = SinFoco.testTag("modoOscuro")
        )
        Spacer(Modifier.width(8.dp))
        // The icon's description also names its F1 shortcut.
        IconButton(onClick = viewModel::openShortcutsDialog, modifier = SinFoco) {
            Icon(
                Icons.Default.Keyboard,
                contentDescription = "Atajos de teclado (F1)",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * A plain Row used as a tab. SinFoco comes first so a click takes no focus, clip comes before
 * background and clickable so the highlight and the ripple share the rounded shape, and padding
 * comes last so the whole pill is clickable.
 */
@Composable
private fun NavTabButton(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier = SinFoco
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) colors.primaryContainer else colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant
        )
    }
}

/** Estado del catálogo (cargando, error, listo y última actualización) y la carpeta de datos. */
@Composable
private fun CatalogStatusBar(viewModel: DesktopViewModel) {
    val isLoading by viewModel.isLoadingHimnos.collectAsState()
    val loadError by viewModel.loadError.collectAsState()
    val isReady by viewModel.isReady.collectAsState()
    val lastUpdatedMillis by viewModel.lastUpdatedMillis.collectAsState()
    val total by viewModel.totalHimnosCount.collectAsState()
    val favoritos by viewModel.favoritosCount.collectAsState()
    val colors = MaterialTheme.colorScheme

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Loading is checked before the error, so an earlier error stays hidden while a new sync
        // runs.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp)
            Text("Sincronizando catálogo...", style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
        } else if (loadError != null) {
            Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = colors.error, modifier = Modifier.size(14.dp))
            Text(loadError ?: "", style = MaterialTheme.typography.labelSmall, color = colors.error, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Independent of the block above: once a catalogue is ready, its counts show next to the
        // sync spinner or the error line.
        if (isReady) {
            // A lastUpdatedMillis of 0 or less leaves the date out, giving for example «120 himnos
            // • 5 favoritos». Otherwise the time is formatted with the default locale and time
            // zone.
            val actualizado = if (lastUpdatedMillis > 0) {
                " • actualizado el " + SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(lastUpdatedMillis))
            } else {
                ""
            }
            Text(
                text = "$total himnos • $favoritos favoritos$actualizado",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant
            )
        } else if (!isLoading && loadError == null) {
            Text("Catálogo sin cargar", style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
        }
        // Pushes the data folder to the right end, where a long path is cut with an ellipsis on
        // one line.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Default.Folder, contentDescription = null, tint = colors.onSurfaceVariant, modifier = Modifier.size(14.dp))
        // getStoragePath and isPortableMode are read directly, not from flows, so this text
        // updates only when the bar recomposes for another reason.
        Text(
            text = (if (viewModel.isPortableMode) "Datos (portable): " else "Datos: ") + viewModel.getStoragePath(),
            style = MaterialTheme.typography.labelSmall,
            color = colors.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The floating notice: its message, an optional action and a close button.
 */
@Composable
private fun NoticeBar(notice: UserNotice, onAction: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // widthIn caps the bar at 640 dp on wide windows, and shadowElevation lifts it above the tab
    // content.
    Surface(
        modifier = modifier.widthIn(max = 640.dp),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        shadowElevation = 6.dp
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f, fill = false) lets a long message take the spare width and wrap, without
            // stretching a short notice to full width.
            Text(notice.message, modifier = Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(8.dp))
            val label = notice.actionLabel
            // The action button needs both a label and an action. A notice missing either shows
            // only the close button.
            if (label != null && notice.action != null) {
                TextButton(onClick = onAction) {
                    Text(label, color = CelesteTheme.colors.gold, fontWeight = FontWeight.Bold)
                }
            }
            // Closes the notice without running its action.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar aviso", modifier = Modifier.size(18.dp))
            }
        }
    }
}

/** Los atajos que maneja Main.kt, en su mismo orden. */
private val SHORTCUTS = listOf(
    "F11" to "Proyectar el himno seleccionado / salir de pantalla completa",
    "F5" to "Proyectar el orden del culto",
    "F1" to "Mostrar estos atajos",
    "Esc" to "Detener la proyección",
    "B  o  ." to "Blackout (pantalla en negro) al proyectar",
    "→ / Espacio / AvPág" to "Diapositiva siguiente al proyectar",
    "← / RePág / Retroceso" to "Diapositiva anterior al proyectar",
    "Inicio / Fin" to "Primera / última diapositiva al proyectar",
    "Ctrl + + / Ctrl + -" to "Aumentar / reducir la letra",
    "Ctrl + 0" to "Tamaño de letra original",
    "Ctrl + 1 / Ctrl + 2" to "Pestaña Himnario / Generador litúrgico",
    "Ctrl + F" to "Buscar himno",
    "Ctrl + D" to "Marcar o quitar favorito",
    "Ctrl + Enter" to "Agregar el himno al culto"
)

/**
 * Lists SHORTCUTS in an AlertDialog. The Cerrar button and any dismiss request both call
 * onDismiss.
 */
@Composable
private fun ShortcutsDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        icon = { Icon(Icons.Default.Keyboard, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
        title = { Text("Atajos de teclado", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows follow the order of SHORTCUTS. The keys sit in a fixed 190 dp monospace
                // cell, so every description starts at the same column.
                SHORTCUTS.forEach { (keys, action) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = keys,
                            modifier = Modifier
                                .width(190.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(action, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Leaves a small gap under the last row, before the dialog's button.
                Spacer(Modifier.height(2.dp))
            }
        }
    )
}
