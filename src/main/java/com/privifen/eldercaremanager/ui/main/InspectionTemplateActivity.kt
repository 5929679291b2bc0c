/*
 * Builds the inspection template screen in code, without a layout file: a padded vertical
 * LinearLayout with a title on top. Each of four fixed room keys then adds a heading with its item
 * count, followed by one line per checklist item showing its category and title. Items come from
 * RoomChecklistStore.getItems and are read once in onCreate.
 */
package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.RoomChecklistStore

/** 巡检模板：按房间列出各检查项。 */
class InspectionTemplateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setPadding takes raw pixels, not dp, so the visual size changes with screen density.
        val pad = 48
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        setContentView(root)
        root.addView(TextView(this).apply {
            text = getString(R.string.mine_inspection_templates)
            textSize = 20f
        })
        val rooms = listOf("living", "bedroom", "bathroom", "bed")
        for (r in rooms) {
            val items = RoomChecklistStore.getItems(r)
            root.addView(TextView(this).apply {
                // Headings show the raw room key, e.g. bedroom with 5 items reads bedroom · 5 项.
                text = "$r · ${items.size} 项"
                setPadding(0, 24, 0, 0)
                textSize = 15f
            })
            // The loop variable is named it; apply passes a receiver and no argument, so inside
            // that block it still refers to the checklist item.
            for (it in items) {
                root.addView(TextView(this).apply {
                    text = "· ${it.category} / ${it.title}"
                    textSize = 13f
                })
            }
        }
    }
}
