/*
 * Shows the device's JPEG and PNG images in a three-column grid, lets the user pick up to a limit,
 * and hands the picks back to a caller as file paths. The companion's open starts the screen with
 * a preselection and a limit, and gives the result to a callback. onCreate wires the grid and asks
 * for read permission; once granted, loadData fills images and preselects matches. Taps toggle
 * entries in selectList, whose order sets the shown numbers. On confirm each picked content Uri is
 * copied under cacheRoot, and isEquals reverses that naming so returned paths can preselect the
 * same images later.
 */
package com.solrarel.ui

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.android.dimens.DensityUtils.dp2px
import app.intent.startForResult
import app.permission.PermissionDialog
import app.toast.showToast
import app.imageutil.loadUri
import com.solrarel.R
import java.io.File

class SelectImageActivity : BaseActivity() {
    
    companion object {
        
        private val readPermissions = arrayOf(READ_EXTERNAL_STORAGE)
        private const val intentDefaultSelect = "intent_defaultSelect"
        private const val resultSelectList = "result_selectList"
        private const val intentMaxSelect = "intent_maxSelect"
    
        fun open(activity: FragmentActivity, defaultSelect: ArrayList<String>, callback: (list: List<String>) -> Unit) {
            // Uses a limit of 9 when the caller gives none.
            open(activity, 9, defaultSelect, callback)
        }
        
        fun open(activity: FragmentActivity, maxSelect: Int, defaultSelect: ArrayList<String>, callback: (list: List<String>) -> Unit) {
            activity.startForResult(
                Intent(
                    activity,
                    SelectImageActivity::class.java
                ).apply {
                    putStringArrayListExtra(
                        intentDefaultSelect,
                        defaultSelect
                    )
                    putExtra(
                        intentMaxSelect,
                        maxSelect
                    )
                }
            ) {
                // The callback runs only on RESULT_OK, so leaving with back or after a permission
                // denial calls nothing; a missing list is passed as empty.
                if (it.resultCode == Activity.RESULT_OK) {
                    callback.invoke(it.data?.getStringArrayListExtra(resultSelectList) ?: arrayListOf())
                }
            }
        }
    }
    
    private val gridLayoutManager: GridLayoutManager by lazy {
        GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
    }
    
    private val itemDecoration by lazy {
        object : ItemDecoration() {
            
            private val spacing = dp2px(this@SelectImageActivity, 4)
            private val spanCount = gridLayoutManager.spanCount
            
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                
                val position = parent.getChildAdapterPosition(view)
                
                // Example with spanCount 3 and spacing 12px: column 0 gets left 0 and right 8,
                // column 1 gets 4 and 4, column 2 gets 8 and 0. Every cell loses 8px in total, and
                // each gap between columns is 12px.
                val column = position % spanCount
                
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                // The first row has no top gap, and every later row gets spacing above it, so
                // there are no bottom offsets.
                outRect.top = if (position < spanCount) 0 else spacing
                outRect.bottom = 0
            }
        }
    }
    
    private val adapter by lazy {
        object : RecyclerView.Adapter<ViewHolder>() {
            
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ItemViewHolder(
                    LayoutInflater.from(
                        parent.context
                    ).inflate(
                        R.layout.select_image_list_item,
                        parent,
                        false
                    )
                )
            }
            
            override fun getItemCount(): Int = images.size
            
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.itemView.apply {
                    val uri = images[position]
                    
                    val ivImage = findViewById<ImageView>(R.id.iv_image)
                    val layoutSelect = findViewById<View>(R.id.layout_select)
                    val tvSelect = findViewById<TextView>(R.id.tv_select)
                    
                    if (selectList.contains(uri)) {
                        // The badge shows the 1-based position in selectList, so numbers follow
                        // the order in which images were picked, not their grid order.
                        tvSelect.text = (selectList.indexOf(uri) + 1).toString()
                        tvSelect.setBackgroundResource(R.drawable.select_image_list_item_select_1)
                    } else {
                        tvSelect.text = ""
                        tvSelect.setBackgroundResource(R.drawable.select_image_list_item_select_0)
                    }
                    
                    // The click handler is rebuilt on each bind and captures this cell's uri.
                    layoutSelect.setOnClickListener {
                        if (selectList.contains(uri)) {
                            selectList.remove(uri)
                        } else if (selectList.size >= maxSelect) {
                            showToast(this@SelectImageActivity, "最多只能选择${maxSelect}张图片")
                        } else {
                            selectList.add(uri)
                        }
                        // Removing one pick shifts the numbers of all later picks, so every
                        // visible cell is rebound rather than only this one.
                        notifyDataSetChanged()
                    }
                    
                    ivImage.loadUri(this, images[position])
                }
            }
        }
    }
    
    private val maxSelect: Int by lazy { intent.getIntExtra(intentMaxSelect, 9) }
    /**
     * These paths are compared with isEquals in loadData, so they only match images when they have
     * the form that toFile produces.
     */
    private val defaultSelect: ArrayList<String> by lazy { intent.getStringArrayListExtra(intentDefaultSelect) }
    private val images = arrayListOf<Uri>()
    /**
     * Insertion order matters: it drives the badge numbers and the order of the returned paths.
     */
    private val selectList = arrayListOf<Uri>()
    private val cacheRoot: File by lazy { File(cacheDir, "/SelectImage/UriToFile") }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.select_image_activity)
        
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            addItemDecoration(itemDecoration)
        }
        
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        
        // The result list is put on the activity's own launching intent, which is then returned as
        // result data; every selected image is copied to a cache file before finish.
        findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            setResult(
                Activity.RESULT_OK,
                intent.putStringArrayListExtra(resultSelectList,
                                               ArrayList(selectList.map { uri ->
                                                   uri.toFile().path
                                               }))
            )
            finish()
        }
    
        // The media query runs only after permission is granted; a denial closes the screen with
        // no result.
        PermissionDialog().requestPermissions(this, readPermissions, granted = {
            loadData()
        }, denied = {
            finish()
        })
        
    }
    
    /**
     * Returns the extension of the image's DISPLAY_NAME, e.g. "IMG_1.jpg" gives "jpg"; a null
     * cursor, no row or no dot gives "".
     */
    private fun Uri.suffix(): String {
        val cursor = contentResolver.query(
            this,
            arrayOf(MediaStore.Images.ImageColumns.DISPLAY_NAME),
            null,
            null,
            null
        )
        val suffix = cursor?.let {
            if (it.moveToFirst()) {
                it.getString(it.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)).substringAfterLast(".", "")
            } else {
                ""
            }
        } ?: ""
        cursor?.close()
        return suffix
    }
    
    /**
     * Example: cacheRoot + "/external/images/media/42.jpg" loses the cacheRoot prefix and the
     * ".jpg", leaving "/external/images/media/42", which equals that Uri's path.
     */
    private fun Uri.isEquals(path: String): Boolean {
        return path.replace(
            cacheRoot.path,
            ""
        ).substringBeforeLast(".") == this.path
    }
    
    private fun Uri.toFile(): File {
        val suffix = suffix()
        // The cache file mirrors the Uri path under cacheRoot. With an empty suffix the name ends
        // in a bare ".", which isEquals still strips.
        val file = File(cacheRoot, "/${path}.${suffix}")
        
        // Each call copies the content again, overwriting an earlier copy. If no stream opens, the
        // File is returned unwritten.
        contentResolver.openInputStream(this)?.use { input ->
            file.parentFile?.mkdirs()
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        
        return file
    }
    
    private class ItemViewHolder(itemView: View) : ViewHolder(itemView)
    
    /**
     * Results go into a local list first and replace the field in one step before a single
     * refresh.
     */
    private fun loadData() {
        // 查找所有图片
        val images = arrayListOf<Uri>()
        
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        /**
         * Only JPEG and PNG rows are read, newest modification first; only _ID is fetched and
         * turned into a content Uri.
         */
        val cursor = contentResolver.query(
            uri,
            arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.MIME_TYPE}=? or ${MediaStore.Images.Media.MIME_TYPE}=?",
            arrayOf("image/jpeg", "image/png"),
            "${MediaStore.Images.Media.DATE_MODIFIED} desc"
        )
        
        while (cursor?.moveToNext() == true) {
            val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
            val imageUir = ContentUris.withAppendedId(uri, id)
            images.add(imageUir)
            
            // Preselected images enter selectList in query order, so their numbers follow
            // newest-first, not the order of defaultSelect.
            if (defaultSelect.any { path ->
                    imageUir.isEquals(path)
                }) {
                selectList.add(imageUir)
            }
        }
        
        cursor?.close()
        
        /**
         * Clearing before addAll keeps images equal to exactly this query's rows.
         */
        this.images.clear()
        this.images.addAll(images)
        this.adapter.notifyDataSetChanged()
    }
    
}
