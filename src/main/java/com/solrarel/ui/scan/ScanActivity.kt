package com.solrarel.ui.scan

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import api.coupon.CouponApiService
import app.api.dataOrNull
import app.permission.PermissionDialog
import app.scan.ScanFragment
import app.state.IntHolder
import com.solrarel.R
import com.solrarel.ui.BaseActivity

/**
 * Scans a coupon's QR code and redeems the code in it, as the code field of the coupon list does;
 * the coupon list reloads on IntHolder's first event. Closes after the attempt; a failure is toasted.
 */
class ScanActivity : BaseActivity() {
    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, ScanActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // ScanFragment takes its callback in the constructor, so a restored one is built here too.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == ScanFragment::class.java.name) ScanFragment(::onScan) else super.instantiate(classLoader, className)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scan_activity)
        if (savedInstanceState == null) PermissionDialog().requestPermission(this, Manifest.permission.CAMERA, granted = {
            supportFragmentManager.beginTransaction().replace(R.id.fl_scan, ScanFragment(::onScan)).commit()
        }, denied = { finish() })
    }

    private fun onScan(code: String) = loadingDialog.launch(this) {
        CouponApiService.receiveCoupon(code.trim()).dataOrNull()
        IntHolder.setFirst(0)
    }.invokeOnCompletion { finish() }
}
