package com.privifen.eldercaremanager.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 就医摘要：长辈档案、在用药品与最近一次血压/血糖，拼成可复制的纯文本。
 */
object MedicalSummaryBuilder {

    fun build(): String {
        val sb = StringBuilder()
        sb.append("姓名：").append(orUnset(ProfileStore.getName()))
            .append("　年龄：").append(orUnset(ProfileStore.getAge()))
            .append("　性别：").append(orUnset(ProfileStore.getGender())).append("\n")
        sb.append("血型：").append(orUnset(ProfileStore.getBloodType())).append("\n")
        sb.append("既往病史：").append(orUnset(ProfileStore.getMedicalHistory())).append("\n")
        sb.append("过敏史：").append(orUnset(ProfileStore.getAllergies())).append("\n")
        sb.append("常去医院：").append(orUnset(ProfileStore.getHospital())).append("\n")

        val meds = MedicineStore.getMedicineList()
        sb.append("在用药品：")
        if (meds.isEmpty()) {
            sb.append("无")
        } else {
            sb.append(meds.joinToString("、") { if (it.dosage.isBlank()) it.name else "${it.name}（${it.dosage}）" })
        }
        sb.append("\n")

        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        // getHistoryByType is newest first, so the first item is the latest reading.
        val bp = VitalsStore.getHistoryByType("bp").firstOrNull()
        sb.append("最近血压：").append(
            if (bp == null) "暂无记录"
            else "${bp.systolic ?: "--"}/${bp.diastolic ?: "--"} mmHg（${fmt.format(Date(bp.createdAt))}）"
        ).append("\n")
        val glu = VitalsStore.getHistoryByType("glucose").firstOrNull()
        sb.append("最近血糖：").append(
            if (glu == null) "暂无记录"
            else "${glu.glucose?.let { String.format(Locale.getDefault(), "%.1f", it) } ?: "--"} mmol/L（${fmt.format(Date(glu.createdAt))}）"
        ).append("\n")

        val c1 = ProfileStore.getContact1Name()
        if (c1.isNotBlank()) {
            sb.append("紧急联系人：").append(c1)
            if (ProfileStore.getContact1Relation().isNotBlank()) sb.append("（").append(ProfileStore.getContact1Relation()).append("）")
            if (ProfileStore.getContact1Phone().isNotBlank()) sb.append(" ").append(ProfileStore.getContact1Phone())
            sb.append("\n")
        }
        return sb.toString()
    }

    private fun orUnset(value: String): String = value.ifBlank { "未填写" }
}
