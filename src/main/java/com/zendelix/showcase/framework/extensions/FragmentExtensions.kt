@file:JvmName("FragmentExtensionsKt")

package com.zendelix.showcase.framework.extensions

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

/**
 * True only when the fragment is attached and neither it nor its child manager has saved state or
 * been destroyed.
 */
inline fun Fragment.isFragmentSafe(): Boolean {
    return this.context != null && !this.isDetached && !this.isStateSaved && !this.childFragmentManager.isStateSaved && !this.childFragmentManager.isDestroyed
}

/**
 * Checks this before fragment transactions, which fail after state is saved.
 */
inline fun FragmentActivity.isActivitySafe(): Boolean {
    return !this.isDestroyed && !this.supportFragmentManager.isStateSaved && !this.supportFragmentManager.isDestroyed
}

/**
 * The form used with the fragment as argument; a null fragment is not safe.
 */
@JvmName("isFragmentSafeOrNull")
fun isFragmentSafe(fragment: Fragment?): Boolean = fragment != null && fragment.isFragmentSafe()

/**
 * The view's lifecycle owner while the fragment has a view, else the fragment itself.
 */
val Fragment.safeViewLifecycleOwner: LifecycleOwner
    get() = if (view != null) viewLifecycleOwner else this
