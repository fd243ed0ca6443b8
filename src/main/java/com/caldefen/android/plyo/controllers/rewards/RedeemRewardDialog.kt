package com.caldefen.android.plyo.controllers.rewards

import android.app.AlertDialog

//Builds a RedeemRewardDialogHelper from the view holder's context and lets the caller configure it
inline fun MerchantProfileRewardsRecyclerAdapter.RewardViewHolder.showRedeemRewardAlertDialog(func: RedeemRewardDialogHelper.() -> Unit): AlertDialog {
    // func runs before create(), so its settings reach the built dialog.
    val helper = RedeemRewardDialogHelper(view.context)
    helper.func()
    return helper.create()
}
