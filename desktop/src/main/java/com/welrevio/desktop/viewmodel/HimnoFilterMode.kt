package com.welrevio.desktop.viewmodel

/**
 * A when expression over this enum must cover both values, or list an else branch.
 */
enum class HimnoFilterMode {
    TODOS,
    FAVORITOS
}
