/* Stand-in for the kotlin-android-extensions synthetic view accessors of layout fragment_video_matching (the
 * compiler plugin does not run under Maven): one property per view id the Kotlin code uses, for
 * Activity, Fragment and View receivers, typed as the view in the layout. The Fragment ones, like
 * the plugin's, are null while the fragment has no view. */
package kotlinx.android.synthetic.main.fragment_video_matching

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import kotlinx.android.synthetic.main.fragment_video_match_user.SyntheticViews
import vchat.contacts.R

/**
 * As with every Activity and View accessor below, !! throws NullPointerException at access when
 * the id is absent, where the plugin gives a null platform value; lookups are not cached as the
 * plugin's Activity and Fragment ones are.
 */
inline val Activity.locale_view: FrameLayout get() = findViewById<FrameLayout>(R.id.locale_view)!!
/**
 * Each Fragment access in this file repeats getView().findViewById through SyntheticViews.find,
 * where the plugin serves repeat accesses from its view cache.
 */
inline val Fragment.locale_view get() = SyntheticViews.find<FrameLayout>(this, R.id.locale_view)
inline val View.locale_view: FrameLayout get() = findViewById<FrameLayout>(R.id.locale_view)!!

inline val Activity.animation_view: LottieAnimationView get() = findViewById<LottieAnimationView>(R.id.animation_view)!!
inline val Fragment.animation_view get() = SyntheticViews.find<LottieAnimationView>(this, R.id.animation_view)
inline val View.animation_view: LottieAnimationView get() = findViewById<LottieAnimationView>(R.id.animation_view)!!

inline val Activity.iv_history: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_history)!!
inline val Fragment.iv_history get() = SyntheticViews.find<AppCompatImageView>(this, R.id.iv_history)
inline val View.iv_history: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_history)!!

inline val Activity.iv_beauty_enable: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_beauty_enable)!!
inline val Fragment.iv_beauty_enable get() = SyntheticViews.find<AppCompatImageView>(this, R.id.iv_beauty_enable)
inline val View.iv_beauty_enable: AppCompatImageView get() = findViewById<AppCompatImageView>(R.id.iv_beauty_enable)!!

inline val Activity.tvCoin: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCoin)!!
inline val Fragment.tvCoin get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvCoin)
inline val View.tvCoin: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCoin)!!

inline val Activity.tvCoinGo: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCoinGo)!!
inline val Fragment.tvCoinGo get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvCoinGo)
inline val View.tvCoinGo: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCoinGo)!!

inline val Activity.rlTask: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask)!!
inline val Fragment.rlTask get() = SyntheticViews.find<RelativeLayout>(this, R.id.rlTask)
inline val View.rlTask: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask)!!

inline val Activity.tvVideo: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvVideo)!!
inline val Fragment.tvVideo get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvVideo)
inline val View.tvVideo: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvVideo)!!

inline val Activity.tvVideo2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvVideo2)!!
inline val Fragment.tvVideo2 get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvVideo2)
inline val View.tvVideo2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvVideo2)!!

inline val Activity.rlTask2: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask2)!!
inline val Fragment.rlTask2 get() = SyntheticViews.find<RelativeLayout>(this, R.id.rlTask2)
inline val View.rlTask2: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask2)!!

inline val Activity.tvCall: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCall)!!
inline val Fragment.tvCall get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvCall)
inline val View.tvCall: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCall)!!

inline val Activity.tvCall2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCall2)!!
inline val Fragment.tvCall2 get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvCall2)
inline val View.tvCall2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCall2)!!

inline val Activity.rlTask3: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask3)!!
inline val Fragment.rlTask3 get() = SyntheticViews.find<RelativeLayout>(this, R.id.rlTask3)
inline val View.rlTask3: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask3)!!

inline val Activity.tvGifts: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvGifts)!!
inline val Fragment.tvGifts get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvGifts)
inline val View.tvGifts: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvGifts)!!

inline val Activity.tvGifts2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvGifts2)!!
inline val Fragment.tvGifts2 get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvGifts2)
inline val View.tvGifts2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvGifts2)!!

inline val Activity.rlTask4: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask4)!!
inline val Fragment.rlTask4 get() = SyntheticViews.find<RelativeLayout>(this, R.id.rlTask4)
inline val View.rlTask4: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask4)!!

inline val Activity.tvIndividual: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvIndividual)!!
inline val Fragment.tvIndividual get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvIndividual)
inline val View.tvIndividual: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvIndividual)!!

inline val Activity.tvIndividual2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvIndividual2)!!
inline val Fragment.tvIndividual2 get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvIndividual2)
inline val View.tvIndividual2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvIndividual2)!!

inline val Activity.rlTask5: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask5)!!
inline val Fragment.rlTask5 get() = SyntheticViews.find<RelativeLayout>(this, R.id.rlTask5)
inline val View.rlTask5: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTask5)!!

inline val Activity.tvCheck: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCheck)!!
inline val Fragment.tvCheck get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvCheck)
inline val View.tvCheck: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCheck)!!

inline val Activity.tvCheck2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCheck2)!!
inline val Fragment.tvCheck2 get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvCheck2)
inline val View.tvCheck2: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvCheck2)!!

inline val Activity.tvMore: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvMore)!!
inline val Fragment.tvMore get() = SyntheticViews.find<AppCompatTextView>(this, R.id.tvMore)
inline val View.tvMore: AppCompatTextView get() = findViewById<AppCompatTextView>(R.id.tvMore)!!
