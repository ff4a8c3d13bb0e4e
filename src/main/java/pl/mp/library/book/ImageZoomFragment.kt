/*
 * Shows one image with pinch and drag zoom: onViewCreated reads imagePath from the fragment
 * arguments, has Glide load it into the PhotoView, and hides the banner whenever the image is
 * dragged.
 */
package pl.mp.library.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import pl.mp.library.appbase.kotlin.BannerDisplay

class ImageZoomFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_image_zoom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageView = view.findViewById<PhotoView>(R.id.image_view)
        // With no arguments set, the image stays empty, but the drag listener below is still
        // attached.
        arguments?.let {
            val imagePath = ImageZoomFragmentArgs.fromBundle(it).imagePath
            Glide.with(requireView())
                .load(imagePath)
                .into(imageView)
        }

        // The cast throws ClassCastException if the hosting activity does not implement
        // BannerDisplay.
        imageView.setOnViewDragListener { _, _ ->
            (requireActivity() as BannerDisplay).forceBannerHide(requireActivity())
        }
    }
}
