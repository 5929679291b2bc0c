package com.privifen.eldercaremanager.util

/** 值班安排 */
data class DutyAssign(
    val id: String,
    val date: String,
    val title: String,
    val assignee: String,
    val dueAt: Long,
    val status: String
)
