package com.elromex.machtlove.ui.wallet

private object WalletNoItemKey : kotlin.jvm.functions.Function1<Any?, Any?> {
                        /**
                         * Always yields null, since run's block returns null and a null p1
                         * short-circuits.
                         */
                        override fun invoke(p1: Any?): Nothing? = p1?.run { null }
                    }
