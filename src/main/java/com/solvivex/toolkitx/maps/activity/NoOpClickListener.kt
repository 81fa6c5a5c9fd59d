/*
 * A click listener that ignores every click; its shared instance serves the history button.
 */
package com.solvivex.toolkitx.maps.activity

import android.view.View

class NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        /**override nothing**/
    }

    companion object {
        internal val INSTANCE = NoOpClickListener()
    }
}
