/*
 * Lists the family circle members in a RecyclerView, one row per entry from
 * FamilyCircleStore.getAll, which is called once in onCreate. The inline adapter inflates the team
 * member row layout for each row. It fills the first text view with the name and role joined by a
 * middle dot, and the second with the permission text. The row count always equals the size of
 * that list.
 */
package com.privifen.eldercaremanager.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privifen.eldercaremanager.R
import com.privifen.eldercaremanager.util.FamilyCircleStore

class FamilyCircleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_circle)
        val list = findViewById<RecyclerView>(R.id.family_list)
        list.layoutManager = LinearLayoutManager(this)
        val data = FamilyCircleStore.getAll()
        list.adapter = object : RecyclerView.Adapter<VH>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_team_member, parent, false)
                return VH(v)
            }

            override fun onBindViewHolder(holder: VH, position: Int) {
                val m = data[position]
                // A member with name A and role B reads as A · B.
                holder.name.text = "${m.name} · ${m.role}"
                holder.role.text = m.permission
            }

            override fun getItemCount(): Int = data.size
        }
    }

    /**
     * Looks up the two text views once per inflated row, so binding does not search the view tree
     * again.
     */
    private class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.team_name)
        val role: TextView = v.findViewById(R.id.team_role)
    }
}
