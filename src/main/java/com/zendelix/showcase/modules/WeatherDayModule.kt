/*
 * Shows a swipeable forecast for one object across a fixed number of days, with dot indicators.
 * The arguments carry the object's id and type and the day to open on; onCreate reads them and
 * onCreateView builds the pager. Each page is a WeatherDayModuleFragment for its position, and the
 * TabLayout mirrors the pager as dots.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class WeatherDayModule : ModuleFragment() {

    private var pager: ViewPager? = null
    private var dots: TabLayout? = null
    private var ooiId: String? = null
    private var ooiType: OoiType = OoiType.OTHER
    private var weatherDay: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ooiId = arguments?.getString("ooi_id")
        // ooi_type must be present, because a null value fails the non-null cast and the fragment
        // cannot be created.
        ooiType = arguments?.getSerializable("ooi_type") as OoiType
        // -1 marks "no day given".
        weatherDay = arguments?.getInt("weather_day", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_weather_day_view_pager_module, inflater, container)

        bindToolbar(layoutHolder.findView<Toolbar>(R.id.toolbar))

        layoutHolder.findView<ViewPager>(R.id.weather_day_view_pager)?.also { viewPager ->
            pager = viewPager

            // The pager gets an adapter only when an id was supplied.
            ooiId?.let { viewPager.setAdapter(ViewPagerAdapter(childFragmentManager, it, ooiType)) }
            // ViewPager clamps out-of-range indices, so the default -1 opens the first page.
            viewPager.currentItem = weatherDay
        }

        layoutHolder.findView<TabLayout>(R.id.weather_day_view_pager_dots)?.also { tabLayout ->
            dots = tabLayout
            // This passes the possibly null pager; autoRefresh set to true keeps the dots in step
            // with any change to the adapter.
            tabLayout.setupWithViewPager(pager, true)
        }

        return layoutHolder.view.apply {
            markInsetsApplied(this)
        }
    }

    private inner class ViewPagerAdapter(
            fragmentManager: FragmentManager,
            private val ooiId: String,
            private val ooiType: OoiType
    ) : FragmentPagerAdapter(fragmentManager) {

        override fun getItem(position: Int): Fragment {
            // The page position doubles as the day index, and the title argument is null, so each
            // page falls back to its own default title.
            return WeatherDayModuleFragment.newInstance(ooiId, null, ooiType, position)
        }

        /**
         * The count is fixed at 10, giving day indices 0 through 9 whatever data exists.
         */
        override fun getCount(): Int = 10

    }

    companion object {

        fun newInstance(ooiId: String, moduleTitle: String?, ooiType: OoiType, weatherDay: Int): WeatherDayModule {
            return WeatherDayModule().apply {
                arguments = Bundle().apply {
                    // A caller-given title wins; otherwise the weather-forecast string resource id
                    // is stored for the base module to resolve.
                    if (moduleTitle != null) {
                        putString("module_title", moduleTitle)
                    } else {
                        putInt("module_title_id", R.string.weather_forecast)
                    }
                    putString("ooi_id", ooiId)
                    putSerializable("ooi_type", ooiType)
                    putInt("weather_day", weatherDay)
                }
            }
        }

    }

}
