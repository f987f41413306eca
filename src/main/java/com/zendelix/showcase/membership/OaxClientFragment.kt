/*
 * Base fragment that builds an OAX client from the application context in onCreate and cancels it
 * in onDestroy.
 */
package com.zendelix.showcase.membership

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.BaseFragment

open class OaxClientFragment : BaseFragment() {

    /**
     * Reading this before onCreate throws, because lateinit is only assigned there.
     */
    lateinit var oa: OAX
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        oa = OAX(requireContext().applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        oa.cancel()
    }
}
