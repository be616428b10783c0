/*
 * Keeps an editable copy of the filter in its own fields. setData fills those fields and the
 * widgets from a Filter, the radio group and the two bars then update gender and ages as the user
 * moves them, and Confirm builds a new Filter from the fields. The country ids live in selected:
 * tapping the countries text hands a copy of them to the callback, and updateCountries later
 * replaces them with the picked set. setData must run first, since until then the callback is null
 * and every button does nothing.
 */
package vchat.contacts.main.filter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import vchat.common.manager.CountryManager
import vchat.contacts.R

/**
 * The newbie list's filter panel: gender, age range and countries. The countries are picked on
 * CountryListActivity (onSelectCountry); Confirm hands the chosen filter to the callback, which
 * decides whether it is kept (VIP) or not.
 */
class FilterDialog(context: Context?) : Dialog(context!!) {

    interface CallBack {
        fun onVipClick()

        /** lastCountryCodes: the ids of the countries selected now. */
        fun onSelectCountry(lastCountryCodes: ArrayList<Int>)

        fun onConfirm(newFilter: Filter)
    }

    private var callBack: CallBack? = null
    private var isVip = false
    private var gender = 0
    /**
     * Ages are whole years from MIN_AGE to MAX_AGE, and a bar's progress is the age minus MIN_AGE,
     * so progress 7 means 25.
     */
    private var minAge = MIN_AGE
    private var maxAge = MAX_AGE
    private var countries: List<CountryManager.Country> = emptyList()
    /**
     * Country ids in the order they were added; Confirm copies them into a new HashSet, so later
     * edits here leave an issued filter unchanged.
     */
    private val selected = LinkedHashSet<Int>()

    private lateinit var ageText: TextView
    private lateinit var countriesText: TextView
    private lateinit var genderGroup: RadioGroup
    private lateinit var minBar: SeekBar
    private lateinit var maxBar: SeekBar
    private lateinit var vipGroup: View

    init {
        setContentView(R.layout.contacts_filter_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ageText = findViewById(R.id.filter_age_text)
        countriesText = findViewById(R.id.filter_countries)
        genderGroup = findViewById(R.id.filter_gender_group)
        minBar = findViewById(R.id.filter_min_age)
        maxBar = findViewById(R.id.filter_max_age)
        vipGroup = findViewById(R.id.filter_vip_group)
        // Both bars run from 0 to 42, which covers every age from 18 to 60.
        minBar.max = MAX_AGE - MIN_AGE
        maxBar.max = MAX_AGE - MIN_AGE

        genderGroup.setOnCheckedChangeListener { _, checkedId ->
            gender = when (checkedId) {
                R.id.filter_gender_male -> 1
                R.id.filter_gender_female -> 2
                else -> 0
            }
        }
        minBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                minAge = MIN_AGE + progress
                // The range never turns over: raising the minimum pushes the maximum up with it.
                if (maxAge < minAge) {
                    // Setting the progress fires maxBar's listener, which sets maxAge to the same
                    // age: with a minimum of 30 over a maximum of 25, the maximum becomes 30 too.
                    maxBar.progress = progress
                }
                showAges()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        maxBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                maxAge = MIN_AGE + progress
                // Same rule the other way: lowering the maximum below the minimum pulls the
                // minimum down to it.
                if (minAge > maxAge) {
                    minBar.progress = progress
                }
                showAges()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        countriesText.setOnClickListener {
            // Passes a copy, so the receiver cannot change selected.
            callBack?.onSelectCountry(ArrayList(selected))
        }
        findViewById<View>(R.id.filter_vip_btn).setOnClickListener {
            callBack?.onVipClick()
        }
        findViewById<View>(R.id.filter_confirm).setOnClickListener {
            callBack?.onConfirm(Filter(gender, minAge, maxAge, HashSet(selected)))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tap outside the panel closes it without calling onConfirm, so the edits are dropped.
        setCanceledOnTouchOutside(true)
    }

    /** Fills the panel with filter; countries is the list the country ids are looked up in. */
    fun setData(isVip: Boolean, filter: Filter, countries: List<CountryManager.Country>, callBack: CallBack) {
        this.isVip = isVip
        this.callBack = callBack
        this.countries = countries
        vipGroup.visibility = if (isVip) View.GONE else View.VISIBLE
        // check fires the group's listener when the checked button changes, and that listener is
        // what sets gender. Values other than 1 and 2 show as any.
        genderGroup.check(
            when (filter.gender) {
                1 -> R.id.filter_gender_male
                2 -> R.id.filter_gender_female
                else -> R.id.filter_gender_any
            }
        )
        // Saved values are clamped so the bars can show them and the range stays ordered: a
        // minimum of 70 becomes 60, and a maximum of 50 with a minimum of 55 becomes 55.
        minAge = filter.minAge.coerceIn(MIN_AGE, MAX_AGE)
        maxAge = filter.maxAge.coerceIn(minAge, MAX_AGE)
        // These calls fire the bars' listeners, which set the same ages again; since min is at
        // most max here, neither bar pushes the other.
        minBar.progress = minAge - MIN_AGE
        maxBar.progress = maxAge - MIN_AGE
        selected.clear()
        selected.addAll(filter.countryCodes)
        showAges()
        showCountries()
    }

    /** Takes the countries picked on CountryListActivity. */
    fun updateCountries(countries: List<CountryManager.Country>, selectedCountries: Set<CountryManager.Country>) {
        this.countries = countries
        selected.clear()
        // Only the picked countries' ids are kept; the earlier selection is dropped.
        selectedCountries.forEach { selected.add(it.id) }
        showCountries()
    }

    private fun showAges() {
        ageText.text = context.getString(R.string.home_filter_age, minAge, maxAge)
    }

    private fun showCountries() {
        // Only ids found in countries get a name, in that list's order. Ids missing from it are
        // left out, and if none are found the "any" text shows.
        val names = countries.filter { selected.contains(it.id) }.map { it.name }
        countriesText.text = if (names.isEmpty()) {
            context.getString(R.string.home_filter_countries_any)
        } else {
            names.joinToString(", ")
        }
    }

    companion object {
        const val MIN_AGE = 18
        const val MAX_AGE = 60
    }
}
