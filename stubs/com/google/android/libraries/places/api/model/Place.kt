// Stand-in for the Places SDK's Place: a picked place.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(val latLng: LatLng?, val address: String?) {
    enum class Field { LAT_LNG, ADDRESS }
}
