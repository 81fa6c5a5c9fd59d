package com.solvivex.toolkitx.maps.action

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng

/** The picker's state: whether it uses the location manager, and the position fixed so far. */
class LocationStateViewModel : ViewModel() {
    val useLocationManager = MutableLiveData<Boolean>()
    val position = MutableLiveData<LatLng>()

    val isPositionFixed: Boolean
        get() = position.value != null
}
