package com.elromex.machtlove.call

/** Fases de uma chamada. */
enum class Phase { Idle, Calling, Incoming, Connecting, Active, Ended }
