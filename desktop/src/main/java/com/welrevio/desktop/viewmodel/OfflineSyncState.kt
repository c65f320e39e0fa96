/*
 * Models offline sync as either idle or syncing, with completed and total counts.
 */
package com.welrevio.desktop.viewmodel

sealed interface OfflineSyncState {
    data object Idle : OfflineSyncState
    data class Syncing(val completed: Int, val total: Int) : OfflineSyncState
}
