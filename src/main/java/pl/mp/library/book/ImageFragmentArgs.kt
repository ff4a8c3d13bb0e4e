/*
 * Carries the image screen's arguments, a required image name and an optional query, between the
 * data class and the two stores Navigation uses, a Bundle and a SavedStateHandle. The to-methods
 * write both values under the keys "imageName" and "query", and the from-methods read them back
 * under the same keys, so renaming a key on one side alone breaks the round trip. Reading throws
 * IllegalArgumentException when imageName is absent or null, while a missing query becomes null.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ImageFragmentArgs(
  val imageName: String,
  val query: String? = null
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("imageName", this.imageName)
    // A null query is still stored under its key, and on reading it comes back as null whether the
    // key is present or not.
    result.putString("query", this.query)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("imageName", this.imageName)
    result.set("query", this.query)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ImageFragmentArgs {
      bundle.classLoader = ImageFragmentArgs::class.java.classLoader
      val __imageName : String?
      if (bundle.containsKey("imageName")) {
        __imageName = bundle.getString("imageName")
        // containsKey is true even for a key stored with a null value, so a present but null
        // imageName needs this separate check.
        if (__imageName == null) {
          throw IllegalArgumentException("Argument \"imageName\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"imageName\" is missing and does not have an android:defaultValue")
      }
      val __query : String?
      if (bundle.containsKey("query")) {
        __query = bundle.getString("query")
      } else {
        __query = null
      }
      return ImageFragmentArgs(__imageName, __query)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ImageFragmentArgs {
      val __imageName : String?
      if (savedStateHandle.contains("imageName")) {
        __imageName = savedStateHandle["imageName"]
        if (__imageName == null) {
          throw IllegalArgumentException("Argument \"imageName\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"imageName\" is missing and does not have an android:defaultValue")
      }
      val __query : String?
      if (savedStateHandle.contains("query")) {
        __query = savedStateHandle["query"]
      } else {
        __query = null
      }
      return ImageFragmentArgs(__imageName, __query)
    }
  }
}
