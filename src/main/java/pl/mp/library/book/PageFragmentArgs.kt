/*
 * Holds the four navigation arguments of the page screen and converts them to and from a Bundle or
 * a SavedStateHandle under the same string keys. Reading and writing must use identical keys, or
 * values silently fall back to defaults. When a key is absent, pageId becomes 0 and the three
 * strings become null, matching the constructor defaults.
 */
package pl.mp.library.book

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class PageFragmentArgs(
    val pageId: Int = 0,
    val pageName: String? = null,
    val anchor: String? = null,
    val query: String? = null
) : NavArgs {
    /**
     * Writes every field, nulls included, so fromBundle reads back an equal instance.
     */
    fun toBundle(): Bundle {
        val __outBundle: Bundle = Bundle()
        __outBundle.putInt("pageId", this.pageId)
        __outBundle.putString("pageName", this.pageName)
        __outBundle.putString("anchor", this.anchor)
        __outBundle.putString("query", this.query)
        return __outBundle
    }

    /**
     * Mirrors toBundle for ViewModel state, using the same keys fromSavedStateHandle expects.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val __outSavedStateHandle: SavedStateHandle = SavedStateHandle()
        __outSavedStateHandle["pageId"] = this.pageId
        __outSavedStateHandle["pageName"] = this.pageName
        __outSavedStateHandle["anchor"] = this.anchor
        __outSavedStateHandle["query"] = this.query
        return __outSavedStateHandle
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PageFragmentArgs {
            // Sets the class loader before any value is read from the bundle.
            bundle.classLoader = PageFragmentArgs::class.java.classLoader
            // A missing pageId yields 0, as in the constructor default; missing strings come back
            // as null.
            return PageFragmentArgs(
                pageId = if (bundle.containsKey("pageId")) bundle.getInt("pageId") else 0,
                pageName = bundle.getString("pageName"),
                anchor = bundle.getString("anchor"),
                query = bundle.getString("query")
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PageFragmentArgs {
            return PageFragmentArgs(
                pageId = if (savedStateHandle.contains("pageId")) {
                    // A key that is present but mapped to null is rejected with
                    // IllegalArgumentException, whereas an absent key falls back to 0.
                    savedStateHandle.get<Int>("pageId")
                        ?: throw IllegalArgumentException("Argument \"pageId\" of type integer does not support null values")
                } else {
                    0
                },
                pageName = savedStateHandle["pageName"],
                anchor = savedStateHandle["anchor"],
                query = savedStateHandle["query"]
            )
        }
    }
}
