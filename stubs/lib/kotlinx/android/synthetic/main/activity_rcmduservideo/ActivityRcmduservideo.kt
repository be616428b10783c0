/* Stand-in for the kotlin-android-extensions synthetic view accessors of layout activity_rcmduservideo (the
 * compiler plugin does not run under Maven): one property per view id the Kotlin code uses, for
 * Activity, Fragment and View receivers, typed as the view in the layout. The Fragment ones, like
 * the plugin's, are null while the fragment has no view. */
package kotlinx.android.synthetic.main.activity_rcmduservideo

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.kevin.core.imageloader.FaceImageView
import vchat.common.widget.QttVideoView
import vchat.contacts.R

/**
 * The !! makes a missing id throw NullPointerException at access time, whereas the plugin's
 * accessor yields a null platform value; the stub also calls findViewById on every access, where
 * the plugin caches Activity and Fragment lookups.
 */
inline val Activity.video_view: QttVideoView get() = findViewById<QttVideoView>(R.id.video_view)!!
/**
 * Each access repeats the lookup through SyntheticViews.find, unlike the plugin's cached lookup.
 */
inline val Fragment.video_view get() = SyntheticViews.find<QttVideoView>(this, R.id.video_view)
inline val View.video_view: QttVideoView get() = findViewById<QttVideoView>(R.id.video_view)!!

inline val Activity.video_progress: ProgressBar get() = findViewById<ProgressBar>(R.id.video_progress)!!
inline val Fragment.video_progress get() = SyntheticViews.find<ProgressBar>(this, R.id.video_progress)
inline val View.video_progress: ProgressBar get() = findViewById<ProgressBar>(R.id.video_progress)!!

inline val Activity.user_avatar: FaceImageView get() = findViewById<FaceImageView>(R.id.user_avatar)!!
inline val Fragment.user_avatar get() = SyntheticViews.find<FaceImageView>(this, R.id.user_avatar)
inline val View.user_avatar: FaceImageView get() = findViewById<FaceImageView>(R.id.user_avatar)!!

inline val Activity.user_name: TextView get() = findViewById<TextView>(R.id.user_name)!!
inline val Fragment.user_name get() = SyntheticViews.find<TextView>(this, R.id.user_name)
inline val View.user_name: TextView get() = findViewById<TextView>(R.id.user_name)!!

inline val Activity.user_online_layout: LinearLayout get() = findViewById<LinearLayout>(R.id.user_online_layout)!!
inline val Fragment.user_online_layout get() = SyntheticViews.find<LinearLayout>(this, R.id.user_online_layout)
inline val View.user_online_layout: LinearLayout get() = findViewById<LinearLayout>(R.id.user_online_layout)!!

inline val Activity.video_cost: TextView get() = findViewById<TextView>(R.id.video_cost)!!
inline val Fragment.video_cost get() = SyntheticViews.find<TextView>(this, R.id.video_cost)
inline val View.video_cost: TextView get() = findViewById<TextView>(R.id.video_cost)!!

inline val Activity.cost_unit: TextView get() = findViewById<TextView>(R.id.cost_unit)!!
inline val Fragment.cost_unit get() = SyntheticViews.find<TextView>(this, R.id.cost_unit)
inline val View.cost_unit: TextView get() = findViewById<TextView>(R.id.cost_unit)!!

inline val Activity.videocall_img: ImageView get() = findViewById<ImageView>(R.id.videocall_img)!!
inline val Fragment.videocall_img get() = SyntheticViews.find<ImageView>(this, R.id.videocall_img)
inline val View.videocall_img: ImageView get() = findViewById<ImageView>(R.id.videocall_img)!!

inline val Activity.page_close: ImageView get() = findViewById<ImageView>(R.id.page_close)!!
inline val Fragment.page_close get() = SyntheticViews.find<ImageView>(this, R.id.page_close)
inline val View.page_close: ImageView get() = findViewById<ImageView>(R.id.page_close)!!

inline val Activity.country_view: FaceImageView get() = findViewById<FaceImageView>(R.id.country_view)!!
inline val Fragment.country_view get() = SyntheticViews.find<FaceImageView>(this, R.id.country_view)
inline val View.country_view: FaceImageView get() = findViewById<FaceImageView>(R.id.country_view)!!
