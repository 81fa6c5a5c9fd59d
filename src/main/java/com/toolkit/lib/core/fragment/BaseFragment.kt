package com.toolkit.lib.core.fragment

import androidx.fragment.app.Fragment

/** A fragment that talks to its activity through the activity's listener type L. */
abstract class BaseFragment : Fragment() {
    inline fun <reified L> listener(): L? = activity as? L
}
