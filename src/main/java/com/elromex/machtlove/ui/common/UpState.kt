package com.elromex.machtlove.ui.common

/* * Estados do seu fluxo de update */
sealed interface UpState {

    /**
     * Steps without data are data objects, so each has one instance.
     */
    data object Ask : UpState

    data class Downloading(val percent: Int) : UpState

    data object Ready : UpState

    data class Failed(val msg: String) : UpState

}
