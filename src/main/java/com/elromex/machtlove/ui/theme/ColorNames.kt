package com.elromex.machtlove.ui.theme

// The UI reads the same colours under lower-case names too. They live in a file of their own:
// in Color.kt, `pink` and `Pink` would both compile to getPink().
val pink get() = Pink
val violet get() = Violet
val gold get() = Gold
val liveRed get() = LiveRed
val online get() = Online
val busy get() = Busy
