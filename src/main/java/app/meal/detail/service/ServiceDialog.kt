/*
 * A bottom sheet that lists meal services. The layout is inflated once in init, the close button
 * dismisses the sheet, and show() opens the sheet before passing the list to the ServiceListView
 * it holds.
 */
package app.meal.detail.service

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solrarel.R
import app.course.model.MealDetail

class ServiceDialog(context: Context) : BottomSheetDialog(context, R.style.BottomSheetDialog) {

    private val serviceListView: ServiceListView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.meal_detail_service_dialog, null)
        setContentView(view)
        serviceListView = view.findViewById(R.id.serviceListView)
        view.findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }
    }

    fun show(list: ArrayList<MealDetail.Service>) {
        super.show()
        serviceListView.setData(list)
    }
}
