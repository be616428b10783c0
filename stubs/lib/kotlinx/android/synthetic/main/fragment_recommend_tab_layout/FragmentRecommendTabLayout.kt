/* Stand-in for the kotlin-android-extensions synthetic view accessors of layout fragment_recommend_tab_layout (the
 * compiler plugin does not run under Maven): one property per view id the Kotlin code uses, for
 * Activity, Fragment and View receivers, typed as the view in the layout. The Fragment ones, like
 * the plugin's, are null while the fragment has no view. */
package kotlinx.android.synthetic.main.fragment_recommend_tab_layout

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import vchat.common.widget.RandomCallView
import vchat.contacts.R

/**
 * Activity and View accessors throw NullPointerException for a missing id, where the plugin's give
 * null.
 */
inline val Activity.tab_layout: TabLayout get() = findViewById<TabLayout>(R.id.tab_layout)!!
inline val Fragment.tab_layout get() = SyntheticViews.find<TabLayout>(this, R.id.tab_layout)
inline val View.tab_layout: TabLayout get() = findViewById<TabLayout>(R.id.tab_layout)!!

inline val Activity.view_pager: ViewPager get() = findViewById<ViewPager>(R.id.view_pager)!!
inline val Fragment.view_pager get() = SyntheticViews.find<ViewPager>(this, R.id.view_pager)
inline val View.view_pager: ViewPager get() = findViewById<ViewPager>(R.id.view_pager)!!

inline val Activity.country_root_view: LinearLayout get() = findViewById<LinearLayout>(R.id.country_root_view)!!
inline val Fragment.country_root_view get() = SyntheticViews.find<LinearLayout>(this, R.id.country_root_view)
inline val View.country_root_view: LinearLayout get() = findViewById<LinearLayout>(R.id.country_root_view)!!

inline val Activity.rcv: RandomCallView get() = findViewById<RandomCallView>(R.id.rcv)!!
inline val Fragment.rcv get() = SyntheticViews.find<RandomCallView>(this, R.id.rcv)
inline val View.rcv: RandomCallView get() = findViewById<RandomCallView>(R.id.rcv)!!
