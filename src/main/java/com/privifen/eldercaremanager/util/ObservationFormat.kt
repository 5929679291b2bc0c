package com.privifen.eldercaremanager.util

import android.content.Context
import com.privifen.eldercaremanager.R

/**
 * 观察记录在记录流中的正文：第一行食欲与活动，然后是重点关注，再是已填写的可选项与备注。
 */
object ObservationFormat {

    fun toFlowBody(context: Context, observation: ObservationStore.Observation): String {
        val o = observation
        val lines = mutableListOf(context.getString(R.string.rj_flow_obs_core, o.appetite, o.activity))
        if (o.focusTags.isNotEmpty()) {
            lines.add(context.getString(R.string.rj_flow_obs_focus, o.focusTags.joinToString("、")))
        }
        // Optional items share one line; unset ones (blank text, pain -1) are left out.
        val details = listOfNotNull(
            o.sleepQuality.takeIf { it.isNotBlank() }?.let { context.getString(R.string.rj_flow_obs_sleep, it) },
            o.painLevel.takeIf { it >= 0 }?.let { context.getString(R.string.rj_flow_obs_pain, it) },
            o.consciousness.takeIf { it.isNotBlank() }?.let { context.getString(R.string.rj_flow_obs_conscious, it) },
            o.excretion.takeIf { it.isNotBlank() }?.let { context.getString(R.string.rj_flow_obs_excretion, it) },
            o.skinNote.takeIf { it.isNotBlank() }?.let { context.getString(R.string.rj_flow_obs_skin, it) }
        )
        if (details.isNotEmpty()) lines.add(details.joinToString(" · "))
        if (o.note.isNotBlank()) lines.add(o.note)
        return lines.joinToString("\n")
    }
}
