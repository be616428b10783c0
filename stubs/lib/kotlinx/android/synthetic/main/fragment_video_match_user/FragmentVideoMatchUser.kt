/* Stand-in for the kotlin-android-extensions synthetic view accessors of layout fragment_video_match_user (the
 * compiler plugin does not run under Maven): one property per view id the Kotlin code uses, for
 * Activity, Fragment and View receivers, typed as the view in the layout. The Fragment ones, like
 * the plugin's, are null while the fragment has no view. */
package kotlinx.android.synthetic.main.fragment_video_match_user

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.opensource.svgaplayer.SVGAImageView
import vchat.contacts.R

/**
 * As with every Activity and View accessor below, !! throws NullPointerException at access when
 * the id is absent, where the plugin gives a null platform value; lookups are not cached as the
 * plugin's Activity and Fragment ones are.
 */
inline val Activity.locale_view: FrameLayout get() = findViewById<FrameLayout>(R.id.locale_view)!!
inline val Fragment.locale_view get() = SyntheticViews.find<FrameLayout>(this, R.id.locale_view)
inline val View.locale_view: FrameLayout get() = findViewById<FrameLayout>(R.id.locale_view)!!

inline val Activity.animation_view: LottieAnimationView get() = findViewById<LottieAnimationView>(R.id.animation_view)!!
inline val Fragment.animation_view get() = SyntheticViews.find<LottieAnimationView>(this, R.id.animation_view)
inline val View.animation_view: LottieAnimationView get() = findViewById<LottieAnimationView>(R.id.animation_view)!!

inline val Activity.svga_view: SVGAImageView get() = findViewById<SVGAImageView>(R.id.svga_view)!!
inline val Fragment.svga_view get() = SyntheticViews.find<SVGAImageView>(this, R.id.svga_view)
inline val View.svga_view: SVGAImageView get() = findViewById<SVGAImageView>(R.id.svga_view)!!

inline val Activity.iv_history: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_history)!!
inline val Fragment.iv_history get() = SyntheticViews.find<AppCompatImageView>(this, R.id.iv_history)
inline val View.iv_history: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_history)!!

inline val Activity.iv_beauty_enable: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_beauty_enable)!!
inline val Fragment.iv_beauty_enable get() = SyntheticViews.find<AppCompatImageView>(this, R.id.iv_beauty_enable)
inline val View.iv_beauty_enable: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_beauty_enable)!!

inline val Activity.iv_vip_tips: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_vip_tips)!!
inline val Fragment.iv_vip_tips get() = SyntheticViews.find<AppCompatImageView>(this, R.id.iv_vip_tips)
inline val View.iv_vip_tips: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_vip_tips)!!

inline val Activity.tv_match_tips: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tv_match_tips)!!
inline val Fragment.tv_match_tips get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tv_match_tips)
inline val View.tv_match_tips: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tv_match_tips)!!

inline val Activity.rlMatch: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlMatch)!!
inline val Fragment.rlMatch get() = SyntheticViews.find<RelativeLayout>(this, R.id.rlMatch)
inline val View.rlMatch: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlMatch)!!

inline val Activity.iv_filter: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.iv_filter)!!
inline val Fragment.iv_filter get() = SyntheticViews.find<AppCompatTextView>(this, R.id.iv_filter)
inline val View.iv_filter: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.iv_filter)!!

inline val Activity.tv_free: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tv_free)!!
inline val Fragment.tv_free get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tv_free)
inline val View.tv_free: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tv_free)!!

inline val Activity.cl_every_match: ConstraintLayout get() = findViewById<ConstraintLayout>(R.id.cl_every_match)!!
inline val Fragment.cl_every_match get() = SyntheticViews.find<ConstraintLayout>(this, R.id.cl_every_match)
inline val View.cl_every_match: ConstraintLayout get() = findViewById<ConstraintLayout>(R.id.cl_every_match)!!

inline val Activity.price_match: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.price_match)!!
inline val Fragment.price_match get() = SyntheticViews.find<AppCompatTextView>(this, R.id.price_match)
inline val View.price_match: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.price_match)!!
