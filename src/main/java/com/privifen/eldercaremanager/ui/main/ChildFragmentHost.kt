/*
 * Switches which child fragment of a parent fragment is visible. show hides every other added
 * child of the parent, then either reveals the one stored under the tag or creates it with the
 * factory and adds it to the container. The hides and the show or add go into one transaction, so
 * they take effect together. restore calls show for a default tag only on first creation.
 */
package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

/**
 * 在 [parent] 的 childFragmentManager 内托管多个可切换的子 [Fragment]：
 * 同一容器里只保留一个可见的子，其余子 Fragment 以 hide 方式隐藏而保留状态。
 */
class ChildFragmentHost(
    private val parent: Fragment,
    private val containerId: Int
) {
    private val fm get() = parent.childFragmentManager

    fun show(tag: String, factory: () -> Fragment) {
        // Does nothing until the parent has a view that contains the container.
        val root = parent.view ?: return
        val host = root.findViewById<View>(containerId) ?: return
        val existing = fm.findFragmentByTag(tag)
        fm.beginTransaction().apply {
            for (f in fm.fragments) {
                if (f.isAdded && f !== existing) {
                    hide(f)
                }
            }
            if (existing == null) {
                // The factory is called only when no fragment has the tag, so an existing child
                // keeps its state.
                add(host.id, factory(), tag)
            } else {
                show(existing)
            }
        }.commit()
    }

    /** 首次创建（无保存状态）时显示 [defaultTag] 对应的子 Fragment。 */
    fun restore(
        savedInstanceState: Bundle?,
        defaultTag: String,
        factory: (String) -> Fragment
    ) {
        if (savedInstanceState == null) {
            show(defaultTag) { factory(defaultTag) }
        }
    }
}
