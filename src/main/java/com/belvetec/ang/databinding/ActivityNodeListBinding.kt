/*
 * Binds the node list screen: a back button, the VIP/SVIP tab pair and the node RecyclerView. Each
 * view is looked up once at construction from a root that inflate casts to LinearLayout, so the
 * layout's top-level view must be a LinearLayout.
 */
package com.belvetec.ang.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R

/** View binding of layout activity_node_list, written by hand (no binding generator runs here). */
class ActivityNodeListBinding private constructor(val root: LinearLayout) {
    /**
     * Same object as root, under the name the layout gives its top-level view.
     */
    val nodeListRoot: LinearLayout = root
    val topTitleBar: View = root.findViewById(R.id.topTitleBar)
    val btnBack: View = root.findViewById(R.id.btnBack)
    val vipTabBox: LinearLayout = root.findViewById(R.id.vipTabBox)
    val tabVip: TextView = root.findViewById(R.id.tabVip)
    val tabSvip: TextView = root.findViewById(R.id.tabSvip)
    val rvNodes: RecyclerView = root.findViewById(R.id.rvNodes)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityNodeListBinding =
            ActivityNodeListBinding(inflater.inflate(R.layout.activity_node_list, null, false) as LinearLayout)
    }
}
