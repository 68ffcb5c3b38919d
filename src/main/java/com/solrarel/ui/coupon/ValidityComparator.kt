package com.solrarel.ui.coupon

import api.coupon.bean.CouponItem

// Orders by the expired flag, false before true.
class ValidityComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as CouponItem).isExpired, (o2 as CouponItem).isExpired)
    }
}
