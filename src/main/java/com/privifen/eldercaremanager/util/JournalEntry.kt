/*
 * A journal entry as stored in JournalEntryStore's JSON list. id and createdAt are filled in when
 * omitted, and date selects which day note the entry is copied into.
 */
package com.privifen.eldercaremanager.util

import java.util.UUID

data class JournalEntry(
    val id: String = UUID.randomUUID().toString(),
    val date: String,              // yyyy-MM-dd
    val type: String,
    val mood: String,
    val summary: String,           // 一句话摘要
    val detail: String,            // 详细描述
    val followUps: List<String> = emptyList(),
    val syncMood: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
