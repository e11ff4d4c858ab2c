/*
 * Three composable lambdas with a RowScope receiver each render one fixed Portuguese label.
 * Because each is an object val, the same lambda instance is reused wherever it is passed.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by the media screen.
internal object MediaScreenSingletons {
  /**
   * The error colour is read from the current MaterialTheme when composed, so the label follows
   * theme changes.
   */
  internal val deleteVideoLabel: @Composable RowScope.() -> Unit = {
    Text("Apagar v\u00eddeo", color = MaterialTheme.colorScheme.error)
  }

  internal val recordLabel: @Composable RowScope.() -> Unit = {
    Text("Gravar")
  }

  internal val fromGalleryLabel: @Composable RowScope.() -> Unit = {
    Text("Da galeria")
  }
}
