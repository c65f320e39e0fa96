/*
 * A message keyed by id, with an optional action label and callback.
 */
package com.welrevio.desktop.viewmodel

data class UserNotice(
    val id: Long,
    val message: String,
    val actionLabel: String? = null,
    val action: (() -> Unit)? = null
)
