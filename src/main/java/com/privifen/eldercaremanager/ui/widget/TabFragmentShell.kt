package com.privifen.eldercaremanager.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.ui.main.TabShellUi
import com.privifen.eldercaremanager.util.TodayMoodStore

/**
 * Tab 页外壳：背景图 + 日期心情头 + 宣传位 + 页面本身。
 */
object TabFragmentShell {

    /** 宣传位容器的 tag，[attachPromo] 据此找到它。 */
    private const val PROMO_SLOT_TAG = "tab_promo_slot"

    fun inflateWrapped(
        inflater: LayoutInflater,
        container: ViewGroup?,
        layoutRes: Int,
        bgRes: Int
    ): View {
        val ctx = inflater.context
        val root = FrameLayout(ctx)
        val bg = inflater.inflate(R.layout.view_tab_page_background, root, false)
        bg.findViewById<ImageView>(R.id.tab_page_bg_image).setImageResource(bgRes)
        root.addView(bg)

        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val header = inflater.inflate(R.layout.include_shell_day_header, column, false)
        column.addView(header)
        TabShellUi.bindDayHeader(header)
        // The mood is also picked on other pages (the workbench chips): a layout pass (a tab
        // shown, a chip picked) that finds a stale mood rebinds the header.
        var shownMood = TodayMoodStore.getTodayMood()
        header.viewTreeObserver.addOnGlobalLayoutListener {
            val mood = TodayMoodStore.getTodayMood()
            if (mood != shownMood) {
                shownMood = mood
                TabShellUi.bindDayHeader(header)
            }
        }
        // The slot stays hidden until attachPromo fills it.
        column.addView(FrameLayout(ctx).apply {
            tag = PROMO_SLOT_TAG
            visibility = View.GONE
        })

        val page = inflater.inflate(layoutRes, column, false)
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        if (scrollsItself(page)) {
            // A page holding its own vertical scroller takes the rest of the height and scrolls
            // by itself; header and promo stay on top.
            column.addView(page, LinearLayout.LayoutParams(match, 0, 1f))
            root.addView(column, match, match)
        } else {
            column.addView(page)
            root.addView(NestedScrollView(ctx).apply {
                isFillViewport = true
                addView(column, match, ViewGroup.LayoutParams.WRAP_CONTENT)
            }, match, match)
        }
        return root
    }

    fun attachPromo(root: View, imageRes: Int, titleRes: Int, subtitleRes: Int) {
        val slot = root.findViewWithTag<ViewGroup>(PROMO_SLOT_TAG) ?: return
        // Cleared so a second call replaces the card instead of stacking another one.
        slot.removeAllViews()
        val promo = LayoutInflater.from(root.context).inflate(R.layout.view_tab_promo_inset, slot, false)
        promo.findViewById<ImageView>(R.id.tab_promo_image).setImageResource(imageRes)
        promo.findViewById<TextView>(R.id.tab_promo_title).setText(titleRes)
        promo.findViewById<TextView>(R.id.tab_promo_subtitle).setText(subtitleRes)
        slot.addView(promo)
        slot.visibility = View.VISIBLE
    }

    /** 页面本身或其子视图是否已能纵向滚动。 */
    private fun scrollsItself(v: View): Boolean = when (v) {
        is ScrollView, is NestedScrollView, is RecyclerView, is AbsListView -> true
        is ViewGroup -> (0 until v.childCount).any { scrollsItself(v.getChildAt(it)) }
        else -> false
    }
}
