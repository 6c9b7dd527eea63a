/*
 * Binds one node row: a flag, the name, delay and free labels, a status dot and the two-part
 * selection mark. All of them sit inside a MaterialCardView root, and each is looked up once at
 * construction.
 */
package com.belvetec.ang.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belvetec.ang.R
import com.google.android.material.card.MaterialCardView

/** View binding of layout item_node, written by hand (no binding generator runs here). */
class ItemNodeBinding private constructor(val root: MaterialCardView) {
    val card: MaterialCardView = root
    val ivFlag: ImageView = root.findViewById(R.id.ivFlag)
    val tvName: TextView = root.findViewById(R.id.tvName)
    val tvDelay: TextView = root.findViewById(R.id.tvDelay)
    val tvFree: TextView = root.findViewById(R.id.tvFree)
    val vDot: View = root.findViewById(R.id.vDot)
    val selOuter: ImageView = root.findViewById(R.id.selOuter)
    val selInner: View = root.findViewById(R.id.selInner)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemNodeBinding {
            // Inflates against parent, so the card gets layout params that fit it, but never
            // attaches there. The result is therefore always the card itself. An attaching inflate
            // would return the parent, and the cast would fail.
            val binding = ItemNodeBinding(inflater.inflate(R.layout.item_node, parent, false) as MaterialCardView)
            // Adds the card only when asked. With attachToParent true and parent null, nothing is
            // added.
            if (attachToParent) parent?.addView(binding.root)
            return binding
        }
    }
}
