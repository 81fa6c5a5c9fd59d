// Stand-in for the data binding runtime's ViewDataBinding (not served here): a layout's binding,
// whose set values reach the views at executePendingBindings.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View) {
    abstract fun executePendingBindings()
}
