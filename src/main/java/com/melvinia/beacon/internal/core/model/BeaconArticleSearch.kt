/*
 * A search result article that is written to and rebuilt from a Parcel by hand.
 */
package com.melvinia.beacon.internal.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One article found by a search; parcelable so a result list survives a configuration change.
 */
data class BeaconArticleSearch(
  val id: String,
  val name: String,
  val preview: String = "",
  val url: String = ""
) : Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // Fields are written in constructor order, and createFromParcel reads them back in that same
    // order; reordering either side mixes them up.
    parcel.writeString(id)
    parcel.writeString(name)
    parcel.writeString(preview)
    parcel.writeString(url)
  }

  override fun describeContents() = 0

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<BeaconArticleSearch> {
      // orEmpty turns a null read into an empty string, so each non-null field still gets a value.
      override fun createFromParcel(parcel: Parcel) = BeaconArticleSearch(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty()
      )

      override fun newArray(size: Int) = arrayOfNulls<BeaconArticleSearch>(size)
    }
  }
}
