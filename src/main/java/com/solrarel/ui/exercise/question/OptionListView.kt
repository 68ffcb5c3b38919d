/*
 * Shows a question's options as a vertical list and records the learner's picks into the
 * question's userAnswer string. setData supplies the question and mode, and the row binder reads
 * both on every bind. In answering mode, a tap edits userAnswer and refreshes the list. In result
 * mode, taps are ignored and each row's sequence badge compares userAnswer with answer.
 */
package com.solrarel.ui.exercise.question

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageutil.loadUrl
import com.solrarel.R
import exercise.bean.QuestionBean
import app.recyclerview.SimpleAdapter

class OptionListView(context: Context, attrs: AttributeSet?): RecyclerView(context, attrs) {

    /**
     * Text and image views are explicitly set back to VISIBLE when their field is non-empty, so a
     * row that hid them for an earlier item shows them again.
     */
    private val adapter = SimpleAdapter<QuestionBean.Option>().setListItem(R.layout.exercise_question_option_list_item){ item ->
        findViewById<TextView>(R.id.tv_seq).run {
            text = item.seq
        }
        if (item.content.isEmpty()) {
            findViewById<TextView>(R.id.tv_text).visibility = GONE
        }else{
            findViewById<TextView>(R.id.tv_text).run {
                text = item.content
                visibility = VISIBLE
            }
        }
        if (item.image.isEmpty()) {
            findViewById<ImageView>(R.id.iv_image).visibility = GONE
        }else{
            findViewById<ImageView>(R.id.iv_image).run {
                loadUrl(context, item.image)
                visibility = VISIBLE
            }
        }

        // item 颜色样式设置
        questionBean?.let {
            // Before setData runs, questionBean is null, so rows keep their layout's default badge
            // style.
            setOptionStyle(it, item, findViewById<TextView>(R.id.tv_seq))
        }

        setOnClickListener {
            // After a click, the whole list is refreshed rather than one row, because a
            // single-choice pick also clears the badge of the previously chosen row.
            if (isShowResult) return@setOnClickListener
            questionBean?.let {
                clickItem(it, item)
            }
            this@OptionListView.getAdapter()?.notifyDataSetChanged()
        }
    }

    /**
     * Example in result mode with answer "AC" and userAnswer "AB": A gets item_1 with blank text,
     * B gets item_0 with blank text, C gets item_4 and shows "C", and D gets the default style.
     */
    private fun setOptionStyle(questionBean: QuestionBean, option: QuestionBean.Option, tvSeq: TextView) {
        if (isShowResult) {
            when {
                (questionBean.answer.contains(option.seq) && questionBean.userAnswer.contains(option.seq)) -> {
                    tvSeq.setBackgroundResource(R.drawable.exercise_question_option_list_item_1) // 选对了
                    tvSeq.text = ""
                }
                (!questionBean.answer.contains(option.seq) && questionBean.userAnswer.contains(option.seq)) -> {
                    tvSeq.setBackgroundResource(R.drawable.exercise_question_option_list_item_0) // 选错了
                    tvSeq.text = ""
                }
                (questionBean.answer.contains(option.seq) && !questionBean.userAnswer.contains(option.seq)) -> {
                    tvSeq.setBackgroundResource(R.drawable.exercise_question_option_list_item_4) // 正确的
                    tvSeq.text = option.seq
                }
                else -> {
                    tvSeq.setBackgroundResource(R.drawable.exercise_question_option_list_item_2) // 默认的
                    tvSeq.setTextColor(0xFF333333.toInt())
                    tvSeq.text = option.seq
                }
            }
        }else{
            // While answering, only selection matters: selected options get a white label on
            // item_3, and the rest use the default style.
            if (questionBean.userAnswer.contains(option.seq)) {
                tvSeq.setBackgroundResource(R.drawable.exercise_question_option_list_item_3) // 选择中
                tvSeq.setTextColor(0xFFFFFFFF.toInt())
            } else {
                tvSeq.setBackgroundResource(R.drawable.exercise_question_option_list_item_2) // 默认的
                tvSeq.setTextColor(0xFF333333.toInt())
            }
        }
    }

    private fun clickItem(questionBean: QuestionBean, option: QuestionBean.Option) {
        when (questionBean.questionType) {
            // Single choice replaces the whole answer, so only the last tapped option stays
            // selected.
            QuestionBean.TYPE_SINGLE -> questionBean.userAnswer = option.seq
            QuestionBean.TYPE_MULTIPLE -> {
                val oldAnswer: String = questionBean.userAnswer
                // A tap toggles the option. With "AC", tapping A gives "C", and tapping B then
                // gives "CB", which is sorted below into "BC".
                if (oldAnswer.contains(option.seq)) {
                    questionBean.userAnswer = oldAnswer.replace(option.seq, "")
                } else {
                    questionBean.userAnswer = oldAnswer + option.seq
                }
                // keep the selected options in ascending order
                val charListSort =
                    questionBean.userAnswer.toCharArray().toList()
                        .sortedWith(Comparator { a, b ->
                            compareValues(a, b)
                        })
                // The sort works on single characters, so a multi-character seq would be split
                // apart and reordered.
                val newAnswer = charListSort.joinToString("")
                questionBean.userAnswer = newAnswer
            }
        }
    }

    init {
        // Nested scrolling is turned off, so an enclosing scrolling parent handles the scrolling.
        isNestedScrollingEnabled = false
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        setAdapter(adapter)
    }

    private var isShowResult = false

    fun setShowResult(isShowResult: Boolean) {
        // If the mode has not changed, the method returns early so rows are not rebound for
        // nothing.
        if (this.isShowResult == isShowResult) return
        this.isShowResult = isShowResult
        adapter.notifyDataSetChanged()
    }

    private var questionBean: QuestionBean? = null

    fun setData(questionBean: QuestionBean, isShowResult: Boolean) {
        // The flag and question are set before the options are handed over, so the rows bind in
        // the right mode.
        this.isShowResult = isShowResult
        this.questionBean = questionBean
        adapter.setData(questionBean.options)
    }
}
