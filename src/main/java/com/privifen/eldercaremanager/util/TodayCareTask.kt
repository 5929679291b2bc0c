/*
 * Immutable record of one daily care task; the store changes it by copying with new fields.
 */
package com.privifen.eldercaremanager.util

data class TodayCareTask(
    val id: String,
    val timeLabel: String,
    val title: String,
    val done: Boolean = false,
    val delayedMinutes: Int = 0,
    val note: String = "",
    val assignee: String = ""
)
