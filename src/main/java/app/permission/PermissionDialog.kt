/*
 * Shows a headless dialog fragment that asks the system for runtime permissions and reports the
 * outcome through two callbacks. requestPermissions checks which permissions are still missing. If
 * there are any, it stores the callbacks and the missing list, then shows the fragment, and the
 * fragment issues the system request when its view is created. onRequestPermissionsResult either
 * calls the granted callback and dismisses the fragment, or shows an AlertDialog whose buttons
 * route to the app settings page or to the denied callback. The callbacks and the permission list
 * are fields shared across these steps, so requestPermissions must run before the fragment is
 * shown.
 */
package app.permission

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * 权限回调框
 */
class PermissionDialog :
    AppCompatDialogFragment() {
    /**
     * Holds only the permissions found missing at request time, not every permission the caller
     * passed in.
     */
    private var permissions: Array<String> = arrayOf()
    private var grantedCallback: () -> Unit = {}
    private var deniedCallback: () -> Unit = {}

    /**
     * 所有权限名字说明
     */
    private val permissionNames = hashMapOf(
        Manifest.permission.CAMERA to "",
        Manifest.permission.RECORD_AUDIO to "",
        Manifest.permission.WRITE_EXTERNAL_STORAGE to "",
        Manifest.permission.READ_EXTERNAL_STORAGE to ""
    )

    /**
     * Tags the request so that onRequestPermissionsResult ignores results carrying any other code.
     */
    private val requestCode = 1100
    /**
     * Built lazily because requireContext needs an attached fragment, so the dialog is created
     * only on the first denial.
     */
    private val permissionDialog: AlertDialog by lazy {
        AlertDialog.Builder(requireContext())
            .setTitle("")
            .setPositiveButton("") { _, _ ->
                //去授权
                openAppDetailSetting()
                // Runs right after the settings screen is launched, so callers get a denial even
                // if the user grants the permission there later.
                deniedCallback()
            }.setNegativeButton("") { _, _ ->
                //拒绝
                deniedCallback()
            }.setOnCancelListener {
                deniedCallback()
            }.setOnDismissListener {
                // Closing the AlertDialog in any way also removes this host fragment.
                dismiss()
            }.create().apply {
                setCancelable(true)
                // The back key still cancels the dialog and triggers the denied callback, but a
                // touch outside does nothing.
                setCanceledOnTouchOutside(false)
            }
    }

    /**
     * 到应用设置页
     */
    private fun openAppDetailSetting() {
        try {
            startActivity(
                Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", requireContext().packageName, null))
            )
        } catch (e: Exception) {
            // A failed launch is only logged, and the denied callback on the following line still
            // runs.
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resetting to no-ops keeps stored lambdas from firing or being held after the view is
        // gone.
        this.grantedCallback = {}
        this.deniedCallback = {}
    }

    /**
     * @example:
     * PermissionDialog().requestPermission(this, Manifest.permission.REQUEST_INSTALL_PACKAGES, {
     *      println("permission is granted")
     * }) {
     *      println("permission is denied ")
     * }
     * @param fragmentActivity FragmentActivity
     * @param permission String 权限
     * @param granted Function0<Unit> 允许，回调
     * @param denied Function0<Unit> 拒绝，回调
     * @return Boolean 是否已有权限
     */
    fun requestPermission(
        fragmentActivity: FragmentActivity,
        permission: String,
        granted: () -> Unit,
        denied: () -> Unit = {}
    ): Boolean {
        // Wraps the single permission in an array and returns the same value as
        // requestPermissions.
        return requestPermissions(fragmentActivity, arrayOf(permission), granted, denied)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Starts the system request as soon as the fragment is shown, using the array stored by
        // requestPermissions.
        super.requestPermissions(permissions, requestCode)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * 显示权限提示
     * @param names Array<out String>
     */
    private fun showPermissionDialog(names: Array<out String>) {
        this.permissionDialog.setMessage(
            names.joinToString(prefix = "", postfix = "权限才能使用此功能", separator = "") {
                // A permission missing from permissionNames appears as its raw permission string.
                permissionNames[it] ?: it
            }
        )
        this.permissionDialog.show()
    }

    /**
     * 请求权限之后
     * @param requestCode Int
     * @param permissions Array<out String> 所有请求的权限
     * @param grantResults IntArray 每个权限是否授予
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is read in step with permissions, so index i gives the result for
        // permissions[i].
        if (this.requestCode == requestCode) {
            val deniedPermissions = arrayListOf<String>()
            //遍历哪些权限被拒绝
            permissions.forEachIndexed { index, s ->
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(s)
                }
            }
            if (deniedPermissions.isEmpty()) {
                //全部权限都被授予
                grantedCallback()
                // The fragment closes here only when everything was granted, otherwise the
                // AlertDialog's dismiss listener closes it.
                dismiss()
            } else {
                showPermissionDialog(deniedPermissions.toTypedArray())
            }
        }
    }

    /**
     * @example:
     * PermissionDialog().requestPermissions(this, arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), {
     *      println("permission is granted")
     * }) {
     *      println("permission is denied ")
     * }
     * @param fragmentActivity FragmentActivity
     * @param permissions Array<out String> 权限
     * @param granted Function0<Unit> 允许，回调
     * @param denied Function0<Unit> 拒绝，回调
     * @return Boolean 是否已有权限
     */
    fun requestPermissions(
        fragmentActivity: FragmentActivity,
        permissions: Array<out String>,
        granted: () -> Unit,
        denied: () -> Unit = {}
    ): Boolean {
        //获取未授权的权限
        val ungrantedPermissions = permissions.filter {
            // For example, with CAMERA already granted and RECORD_AUDIO not, only RECORD_AUDIO is
            // kept.
            ContextCompat.checkSelfPermission(
                fragmentActivity,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        // Before API 23 permissions are granted at install time, so no request is made and granted
        // runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ungrantedPermissions.isNotEmpty()) {
            this.grantedCallback = granted
            this.deniedCallback = denied
            this.permissions = ungrantedPermissions
            // Uses the class name as the fragment tag.
            super.show(fragmentActivity.supportFragmentManager, PermissionDialog::class.java.name)
            //申请权限
            return false
        }
        //已有权限
        granted()
        // True means granted was already called synchronously before returning.
        return true
    }
}
