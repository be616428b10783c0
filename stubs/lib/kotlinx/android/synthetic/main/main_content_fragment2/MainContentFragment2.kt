/* Stand-in for the kotlin-android-extensions synthetic view accessors of layout main_content_fragment2 (the
 * compiler plugin does not run under Maven): one property per view id the Kotlin code uses, for
 * Activity, Fragment and View receivers, typed as the view in the layout. The Fragment ones, like
 * the plugin's, are null while the fragment has no view. */
package kotlinx.android.synthetic.main.main_content_fragment2

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.opensource.svgaplayer.SVGAImageView
import vchat.common.widget.RandomCallView
import vchat.common.widget.main.MainTabLangView
import vchat.contacts.R

/**
 * Each Activity and View accessor here ends in !!, so a layout without the id throws
 * NullPointerException as soon as the property is read, unlike the plugin's accessors, which give
 * null; the plugin also caches the views it finds for an Activity, while these look the view up on
 * every read.
 */
inline val Activity.menu: ImageView get() = findViewById<ImageView>(R.id.menu)!!
inline val Fragment.menu get() = SyntheticViews.find<ImageView>(this, R.id.menu)
inline val View.menu: ImageView get() = findViewById<ImageView>(R.id.menu)!!

inline val Activity.main_tab_lang1: MainTabLangView get() = findViewById<MainTabLangView>(R.id.main_tab_lang1)!!
inline val Fragment.main_tab_lang1 get() = SyntheticViews.find<MainTabLangView>(this, R.id.main_tab_lang1)
inline val View.main_tab_lang1: MainTabLangView get() = findViewById<MainTabLangView>(R.id.main_tab_lang1)!!

inline val Activity.main_tab_lang2: MainTabLangView get() = findViewById<MainTabLangView>(R.id.main_tab_lang2)!!
inline val Fragment.main_tab_lang2 get() = SyntheticViews.find<MainTabLangView>(this, R.id.main_tab_lang2)
inline val View.main_tab_lang2: MainTabLangView get() = findViewById<MainTabLangView>(R.id.main_tab_lang2)!!

inline val Activity.ivLive: ImageView get() = findViewById<ImageView>(R.id.ivLive)!!
inline val Fragment.ivLive get() = SyntheticViews.find<ImageView>(this, R.id.ivLive)
inline val View.ivLive: ImageView get() = findViewById<ImageView>(R.id.ivLive)!!

inline val Activity.rlTop: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTop)!!
inline val Fragment.rlTop get() = SyntheticViews.find<RelativeLayout>(this, R.id.rlTop)
inline val View.rlTop: RelativeLayout get() = findViewById<RelativeLayout>(R.id.rlTop)!!

inline val Activity.iv_start_live: SVGAImageView get() = findViewById<SVGAImageView>(R.id.iv_start_live)!!
inline val Fragment.iv_start_live get() = SyntheticViews.find<SVGAImageView>(this, R.id.iv_start_live)
inline val View.iv_start_live: SVGAImageView get() = findViewById<SVGAImageView>(R.id.iv_start_live)!!

inline val Activity.rcv: RandomCallView get() = findViewById<RandomCallView>(R.id.rcv)!!
inline val Fragment.rcv get() = SyntheticViews.find<RandomCallView>(this, R.id.rcv)
inline val View.rcv: RandomCallView get() = findViewById<RandomCallView>(R.id.rcv)!!

inline val Activity.tvOnline: TextView get() = findViewById<TextView>(R.id.tvOnline)!!
inline val Fragment.tvOnline get() = SyntheticViews.find<TextView>(this, R.id.tvOnline)
inline val View.tvOnline: TextView get() = findViewById<TextView>(R.id.tvOnline)!!

inline val Activity.iv_refresh: ImageView get() = findViewById<ImageView>(R.id.iv_refresh)!!
inline val Fragment.iv_refresh get() = SyntheticViews.find<ImageView>(this, R.id.iv_refresh)
inline val View.iv_refresh: ImageView get() = findViewById<ImageView>(R.id.iv_refresh)!!

inline val Activity.svgTurn: SVGAImageView get() = findViewById<SVGAImageView>(R.id.svgTurn)!!
inline val Fragment.svgTurn get() = SyntheticViews.find<SVGAImageView>(this, R.id.svgTurn)
inline val View.svgTurn: SVGAImageView get() = findViewById<SVGAImageView>(R.id.svgTurn)!!

inline val Activity.rv_recommend: RecyclerView get() = findViewById<RecyclerView>(R.id.rv_recommend)!!
inline val Fragment.rv_recommend get() = SyntheticViews.find<RecyclerView>(this, R.id.rv_recommend)
inline val View.rv_recommend: RecyclerView get() = findViewById<RecyclerView>(R.id.rv_recommend)!!

inline val Activity.gpRecommend: Group get() = findViewById<Group>(R.id.gpRecommend)!!
inline val Fragment.gpRecommend get() = SyntheticViews.find<Group>(this, R.id.gpRecommend)
inline val View.gpRecommend: Group get() = findViewById<Group>(R.id.gpRecommend)!!

inline val Activity.realy_group: Group get() = findViewById<Group>(R.id.realy_group)!!
inline val Fragment.realy_group get() = SyntheticViews.find<Group>(this, R.id.realy_group)
inline val View.realy_group: Group get() = findViewById<Group>(R.id.realy_group)!!

inline val Activity.llPullNew: LinearLayout get() = findViewById<LinearLayout>(R.id.llPullNew)!!
inline val Fragment.llPullNew get() = SyntheticViews.find<LinearLayout>(this, R.id.llPullNew)
inline val View.llPullNew: LinearLayout get() = findViewById<LinearLayout>(R.id.llPullNew)!!
