/*
 * Binds question items into collapsible cards for a RecyclerView. Each bind compares the row
 * position with the host activity's showIndex to pick the content visibility, arrow icon and card
 * background. Title clicks send the position back through toggleListener, which updates showIndex
 * and refreshes the rows.
 */
package shop.mtf520wf.i00tlwlrlh

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belvetec.ang.R

/**
 * items is the activity's mutable list, read by reference, so getItemCount and binds see its
 * in-place updates after notifyDataSetChanged.
 */
class QuestionAdapter(
    private val items: List<QuestionActivity.QuestionItem>,
    private val toggleListener: (Int) -> Unit,
    private val host: QuestionActivity
) : RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false)
        return QuestionViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text = item.title
        holder.tvContent.text = item.content

        // The expanded state is not kept in the holder. It is derived from host.showIndex at bind
        // time, so recycled views match the current state.
        val isExpanded = host.showIndex == position
        
        holder.contentBox.visibility = if (isExpanded) View.VISIBLE else View.GONE
        holder.ivArrow.setImageResource(if (isExpanded) R.drawable.question_down else R.drawable.question_right)
        holder.itemView.setBackgroundResource(if (isExpanded) R.drawable.question_card_bg else R.drawable.question_card_collapsed_bg)

        // Captures the bound position. This stays in step because every toggle and data change
        // calls notifyDataSetChanged, which rebinds all rows.
        holder.titleItem.setOnClickListener {
            toggleListener(position)
        }
    }

    class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleItem: LinearLayout = itemView.findViewById(R.id.titleItem)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val contentBox: LinearLayout = itemView.findViewById(R.id.contentBox)
        val tvContent: TextView = itemView.findViewById(R.id.tvContent)
        val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)
    }
}
