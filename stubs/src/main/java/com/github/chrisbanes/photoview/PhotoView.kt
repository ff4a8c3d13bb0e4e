// Stand-in for PhotoView's PhotoView (com.github.chrisbanes:PhotoView, served only by JitPack).
// A plain ImageView that reports finger drags over it to its OnViewDragListener.
package com.github.chrisbanes.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

fun interface OnViewDragListener {
    fun onDrag(dx: Float, dy: Float)
}

/**
 * Unlike the library's PhotoView, which zooms and pans its image, this stub never moves the image
 * and only reports each move's offset.
 */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {

    private var dragListener: OnViewDragListener? = null
    private var lastX = 0f
    private var lastY = 0f

    fun setOnViewDragListener(listener: OnViewDragListener?) {
        dragListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                dragListener?.onDrag(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
            }
        }
        return true
    }
}
