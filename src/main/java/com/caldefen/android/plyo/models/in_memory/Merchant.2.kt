package com.caldefen.android.plyo.models.in_memory

/**
 * True if any parsed merchant lacks a cached match by id or has a different date_has_new; an empty
 * list gives false.
 */
private fun hasNew(parsed_merchants: ArrayList<Merchant>) : Boolean {
    for(merchant in parsed_merchants) {
        var local_merchant : Merchant? = null
        // A latitude of exactly 0.0 selects online_merchants; any other value selects
        // local_merchants.
        if(merchant.latitude != 0.0) {
            for (element in Merchant.local_merchants) {
                if (element.id == merchant.id) {
                    local_merchant = element
                    break
                }
            }
        } else {
            for(element in Merchant.online_merchants) {
                if(element.id == merchant.id) {
                    local_merchant = element
                    break
                }
            }
        }

        if (local_merchant == null || local_merchant.date_has_new != merchant.date_has_new) {
            return true
        }

    }
    return false
}

/**
 * True if any cached merchant, local or online, has no id in parsed_merchants, so an empty list
 * with a non-empty cache gives true.
 */
private fun isMissing(parsed_merchants: ArrayList<Merchant>) : Boolean {

    for(merchant in Merchant.local_merchants) {
        var merchant_exists = false
        for (merchant2 in parsed_merchants) {
            if (merchant.id == merchant2.id) {
                merchant_exists = true
                break
            }
        }
        if (!merchant_exists) {
            return true
        }
    }

    for(merchant in Merchant.online_merchants) {
        var merchant_exists = false
        for (merchant2 in parsed_merchants) {
            if (merchant.id == merchant2.id) {
                merchant_exists = true
                break
            }
        }
        if (!merchant_exists) {
            return true
        }
    }

    return false

}
