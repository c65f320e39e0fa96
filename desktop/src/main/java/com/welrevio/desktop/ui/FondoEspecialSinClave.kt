/*
 * Key function that returns null for every item, whatever it is.
 */
package com.welrevio.desktop.ui

private object FondoEspecialSinClave : (Any?) -> Nothing? {
        override fun invoke(it: Any?) = null
    }
