/*
 * Loads an image record by the name in the fragment's navigation arguments, and shows its
 * description and pictures when the image LiveData delivers it. The ImageViewModel belongs to this
 * fragment. The PageInfoViewModel is shared with the activity, and each image shown here is posted
 * to its pageLiveData.
 */
package pl.mp.library.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import pl.mp.library.book.data.ImageViewModel
import pl.mp.library.book.data.PageInfoViewModel
import pl.mp.library.book.room.Image

/**
 * A book image (one picture per part of a multi-part image) with its description; a tap on a
 * picture opens it zoomed.
 */
class ImageFragment : Fragment() {

    private val imageViewModel by viewModels<ImageViewModel>()
    private val pageInfoViewModel by activityViewModels<PageInfoViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to the view's lifecycle, so it is removed when the view is
        // destroyed and a new one is added with the next view.
        imageViewModel.imageLiveData.observe(viewLifecycleOwner) {
            showImage(it)
        }
        arguments?.let {
            // Without arguments nothing is loaded and the screen stays empty.
            imageViewModel.loadImage(ImageFragmentArgs.fromBundle(it).imageName)
        }
    }

    private fun showImage(image: Image?) {
        if (image == null) return
        // Posted before the view check, so the activity receives the page even when the view is
        // already gone.
        pageInfoViewModel.pageLiveData.postValue(image)
        val view = view ?: return
        view.findViewById<TextView>(R.id.tv_text).text = image.descr
        val images = view.findViewById<LinearLayout>(R.id.images)
        // Pictures from an earlier delivery are cleared before the new ones are added.
        images.removeAllViews()
        // A null count gives one picture, and so does any count below one; a count of 3 gives
        // positions 0, 1 and 2.
        for (position in 0 until (image.count ?: 1).coerceAtLeast(1)) {
            val url = image.getImageUrl(position)
            val imageView = ImageView(requireContext()).apply {
                adjustViewBounds = true
                setOnClickListener {
                    findNavController().navigate(ImageFragmentDirections.actionImageFragmentToImageZoomFragment(url))
                }
            }
            images.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            Glide.with(this).load(url).into(imageView)
        }
    }
}
