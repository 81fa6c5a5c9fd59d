/*
 * Builds a two-field alert dialog in code and checks the input only when OK is pressed. The OK
 * listener is replaced once the dialog shows, so a rejected entry keeps the dialog open and shows
 * an error on the field. Valid coordinates go to the host activity, which must be a
 * LocationActivity, or the cast throws.
 */
package com.solvivex.toolkitx.maps.action

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.maps.model.LatLng
import com.solvivex.toolkitx.maps.R
import com.solvivex.toolkitx.maps.activity.LocationActivity

/** Asks for a latitude and a longitude; an empty or out-of-range field is refused. */
class ManualLocationDialogFragment : DialogFragment() {
    lateinit var latitude: EditText
    lateinit var longitude: EditText

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        latitude = field(R.string.text_latitude)
        longitude = field(R.string.text_longitude)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(latitude)
        layout.addView(longitude)
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.text_map_manual_location)
            .setView(layout)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Set on show because the AlertDialog's buttons exist only then, and a listener given
        // through the builder would dismiss the dialog on every click.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { confirm() }
        }
        return dialog
    }

    private fun field(hint: Int) = EditText(requireContext()).also {
        it.setHint(hint)
        it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    }

    private fun confirm() {
        // Both fields are read before the check, so each invalid one shows its own error.
        val lat = read(latitude, 90.0)
        val lng = read(longitude, 180.0)
        if (lat != null && lng != null) {
            (activity as LocationActivity).confirmLocation(LatLng(lat, lng), "", true)
            dismiss()
        }
    }

    private fun read(field: EditText, limit: Double): Double? {
        val value = field.text.toString().trim().toDoubleOrNull()
        // The bounds are inclusive: 90 and -180 pass, while 90.5 or text such as "1,5" fails.
        if (value == null || value < -limit || value > limit) {
            field.error = getString(R.string.text_coordinate_invalid, limit.toInt())
            return null
        }
        return value
    }

    companion object {
        fun newInstance() = ManualLocationDialogFragment()
    }
}
