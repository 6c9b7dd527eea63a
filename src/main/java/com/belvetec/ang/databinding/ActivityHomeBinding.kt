/*
 * Looks up the home layout's navigation views once, when the binding is built. Each of the four
 * tabs (home, buy, share, me) has a clickable container, a chip, an icon and a label. The private
 * constructor makes inflate the only way to get a binding, so every lookup runs right after
 * inflation. Because each lookup is assigned to a non-null property, an id missing from the layout
 * throws at construction rather than at first use.
 */
package com.belvetec.ang.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belvetec.ang.R

/** View binding of layout activity_home, written by hand (no binding generator runs here). */
class ActivityHomeBinding private constructor(val root: View) {
    val navHome: View = root.findViewById(R.id.navHome)
    val navBuy: View = root.findViewById(R.id.navBuy)
    val navShare: View = root.findViewById(R.id.navShare)
    val navMe: View = root.findViewById(R.id.navMe)
    val navHomeChip: View = root.findViewById(R.id.navHomeChip)
    val navBuyChip: View = root.findViewById(R.id.navBuyChip)
    val navShareChip: View = root.findViewById(R.id.navShareChip)
    val navMeChip: View = root.findViewById(R.id.navMeChip)
    val navHomeIcon: ImageView = root.findViewById(R.id.navHomeIcon)
    val navBuyIcon: ImageView = root.findViewById(R.id.navBuyIcon)
    val navShareIcon: ImageView = root.findViewById(R.id.navShareIcon)
    val navMeIcon: ImageView = root.findViewById(R.id.navMeIcon)
    val navHomeLabel: TextView = root.findViewById(R.id.navHomeLabel)
    val navBuyLabel: TextView = root.findViewById(R.id.navBuyLabel)
    val navShareLabel: TextView = root.findViewById(R.id.navShareLabel)
    val navMeLabel: TextView = root.findViewById(R.id.navMeLabel)

    companion object {
        // Inflates with no parent, so the root gets no parent layout params and is returned
        // unattached. The caller must attach it, typically through setContentView(binding.root).
        fun inflate(inflater: LayoutInflater): ActivityHomeBinding =
            ActivityHomeBinding(inflater.inflate(R.layout.activity_home, null, false))
    }
}
