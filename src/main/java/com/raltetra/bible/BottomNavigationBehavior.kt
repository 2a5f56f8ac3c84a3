/*
 * Slides a bottom bar along translationY as the user scrolls vertically inside a
 * CoordinatorLayout, and anchors any Snackbar above it. onStartNestedScroll accepts only vertical
 * scrolls, records the scroll type and cancels a running snap. onNestedPreScroll then shifts the
 * bar by each dy, clamped between 0 (fully shown) and its height (fully hidden).
 * onStopNestedScroll animates it to whichever end is nearer over 150 ms with deceleration.
 */
package com.raltetra.bible

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

import com.google.android.material.snackbar.Snackbar

import kotlin.math.max
import kotlin.math.min

class BottomNavigationBehavior<V : View>(
  context: Context,
  attrs: AttributeSet
) : CoordinatorLayout.Behavior<V>(context, attrs) {

  private var scrollType: Int = 0
  /**
   * Created on the first snap and reused afterwards. Its update listener captures the view passed
   * on that first call.
   */
  private var animator: ValueAnimator? = null
  private var autoHide = true

  override fun onStartNestedScroll(
    coordinatorLayout: CoordinatorLayout,
    child: V,
    directTargetChild: View,
    target: View,
    axes: Int,
    type: Int
  ): Boolean {
    // Exact equality also rejects scrolls that report both axes, and a false return means no
    // further callbacks for that scroll.
    if (axes != ViewCompat.SCROLL_AXIS_VERTICAL) return false
    // Holds the scroll type; onStopNestedScroll reads it.
    scrollType = type
    // Stops a snap in progress so finger movement continues from the current offset.
    if (animator != null) {
      animator!!.cancel()
    }
    return true
  }

  override fun onStopNestedScroll(
    coordinatorLayout: CoordinatorLayout,
    child: V,
    target: View,
    type: Int
  ) {
    if (!App.toggleBarsOnScroll) {
      animateTranslation(child, false)
      return
    }
    if (!autoHide) return

    // Snaps after a touch-started scroll, or when a non-touch (fling) phase stops. For example, a
    // 56 px bar at translationY 30 is at least 28, so it slides to 56 and hides. At 20 it slides
    // back to 0.
    if (scrollType == ViewCompat.TYPE_TOUCH || type == ViewCompat.TYPE_NON_TOUCH) {
      if (child.translationY >= child.height * 0.5f) {
        animateTranslation(child, false)
      } else {
        animateTranslation(child, true)
      }
    }
  }

  private fun animateTranslation(view: View, show: Boolean) {
    if (animator == null) {
      animator = ValueAnimator()
      animator!!.interpolator = DecelerateInterpolator()
      animator!!.duration = 150
      animator!!.addUpdateListener { applyAnimatedValue(view, it) }
    } else {
      animator!!.cancel()
    }
    // Starting from the current offset lets a cancelled snap resume without a jump.
    animator!!.setFloatValues(view.translationY, if (show) 0f else view.height.toFloat())
    animator!!.start()
  }

  private fun applyAnimatedValue(child: View, valueAnimator: ValueAnimator) {
    child.translationY = valueAnimator.animatedValue as Float
  }

  /**
   * The snackbar is anchored here rather than made a dependency: once anchored to the bar it
   * depends on the bar, and a dependency back on it would be a cycle.
   */
  override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
    if (dependency is Snackbar.SnackbarLayout) {
      anchorSnackbar(child, dependency)
    }
    return super.layoutDependsOn(parent, child, dependency)
  }

  override fun onDependentViewChanged(
    parent: CoordinatorLayout,
    child: V,
    dependency: View
  ): Boolean {
    if (dependency is Snackbar.SnackbarLayout) {
      anchorSnackbar(child, dependency)
    }
    return super.onDependentViewChanged(parent, child, dependency)
  }

  override fun onNestedPreScroll(
    coordinatorLayout: CoordinatorLayout,
    child: V,
    target: View,
    dx: Int,
    dy: Int,
    consumed: IntArray,
    type: Int
  ) {
    super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
    if (App.toggleBarsOnScroll) {
      // Example: height 56, translationY 40 and dy 30 give 70, which is clamped to 56. dy -50
      // gives -10, which is clamped to 0. This method never writes to consumed, so the scrolling
      // view still receives the whole distance.
      child.translationY = max(0f, min(child.height.toFloat(), child.translationY + dy))
    }
  }

  private fun anchorSnackbar(dependentView: View, snackbarLayout: Snackbar.SnackbarLayout) {
    // Only CoordinatorLayout params carry anchor fields, so a snackbar with other params is left
    // as it is.
    if (snackbarLayout.layoutParams is CoordinatorLayout.LayoutParams) {
      val params = snackbarLayout.layoutParams as CoordinatorLayout.LayoutParams
      params.anchorId = dependentView.id
      params.anchorGravity = Gravity.TOP
      params.gravity = Gravity.TOP
      snackbarLayout.layoutParams = params
    }
  }

  companion object BottomNavigationCompanion {
    fun showBar(child: View) {
      // Returns at once when the bar is already shown. It uses the view's own animator at 120 ms
      // and does not cancel a running ValueAnimator snap.
      if (child.translationY <= 0f) {
        return
      }
      child.animate().translationY(0f).setDuration(120)
    }
  }
}
