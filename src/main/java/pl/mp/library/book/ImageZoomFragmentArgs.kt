/*
 * Carries the zoom screen's one argument, a required image path, between the data class and a
 * Bundle or SavedStateHandle under the key "imagePath". ImageFragmentDirections writes that same
 * key when navigating here, and ImageZoomFragment reads it back through fromBundle. Both readers
 * throw IllegalArgumentException when the key is missing or holds null, so there is no default
 * path.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ImageZoomFragmentArgs(
  val imagePath: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("imagePath", this.imagePath)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("imagePath", this.imagePath)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ImageZoomFragmentArgs {
      // Sets the class loader before reading so any parcelled values are unmarshalled with this
      // app's classes.
      bundle.classLoader = ImageZoomFragmentArgs::class.java.classLoader
      val __imagePath : String?
      if (bundle.containsKey("imagePath")) {
        __imagePath = bundle.getString("imagePath")
        // A key stored with a null value passes containsKey, hence this separate null check.
        if (__imagePath == null) {
          throw IllegalArgumentException("Argument \"imagePath\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"imagePath\" is missing and does not have an android:defaultValue")
      }
      return ImageZoomFragmentArgs(__imagePath)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ImageZoomFragmentArgs {
      val __imagePath : String?
      if (savedStateHandle.contains("imagePath")) {
        __imagePath = savedStateHandle["imagePath"]
        if (__imagePath == null) {
          throw IllegalArgumentException("Argument \"imagePath\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"imagePath\" is missing and does not have an android:defaultValue")
      }
      return ImageZoomFragmentArgs(__imagePath)
    }
  }
}
