/*
 * Reports whether the active network is connected; no active network reads as false, and the
 * fragment form needs an attached activity.
 */
package com.eldarel.wallet.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment

@Suppress("DEPRECATION")
val Activity.isConnected: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

fun Fragment.isConnected() = requireActivity().isConnected
