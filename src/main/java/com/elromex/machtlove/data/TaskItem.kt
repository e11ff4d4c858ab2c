/*
 * Serializable task record: goal, progress, reward in cents, XP, and whether it was claimed.
 */
package com.elromex.machtlove.data

import kotlinx.serialization.Serializable

@Serializable
data class TaskItem(
  val id: Int,
  val period: String,
  val metric: String,
  val title: String,
  val goal: Int,
  val progress: Int,
  val rewardCents: Int,
  val xp: Int,
  val claimed: Boolean
)
