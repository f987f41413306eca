/*
 * Converts coordinates for a screen: a point becomes a W3W string through the platform data
 * client, a W3W query becomes a point through a single coordinate suggestion, and a formatter
 * becomes label/value pairs in an order the caller picks. Each result is published on its own
 * LiveData, so callers observe changes instead of receiving return values. The list of grid names
 * is loaded the first time it is read and falls back to a fixed list of types. Clearing the model
 * unregisters that loader and calls cancel on the client.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.format.CoordinateFormatter
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.units.CoordinateFormat

class CoordinatesViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This one client serves the conversion, the search and nothing else here, and onCleared calls
     * cancel on it.
     */
    private val oax = OAX(application)
    /**
     * Stays null until gridNames is first read, then holds the loader so that later reads return
     * it and onCleared can unregister it.
     */
    private var gridLoader: BroadcastLiveData<List<String>>? = null

    /**
     * Fallback list, used only when the grid load yields null; callers see the names in this
     * order. All keys except W3W match branches in formatCoordinates, and W3W is skipped there.
     */
    private val coordinateTypes: Array<String> = arrayOf(
        CoordinatesItem.Type.DD.mRawValue,
        CoordinatesItem.Type.DMS.mRawValue,
        CoordinatesItem.Type.UTM.mRawValue,
        "british",
        "swiss",
        CoordinatesItem.Type.W3W.mRawValue
    )

    val gridNames: LiveData<List<String>>
        get() {
            // The first read creates, stores and registers the loader; every later read returns
            // the stored instance without registering again.
            return gridLoader ?: CoordinateGridsLiveData(getApplication<Application>()).apply {
                gridLoader = this
                this.register()
            }
        }

    private val w3wValue = MutableLiveData<String?>()
    val w3wResult: LiveData<String?>
        get() = w3wValue

    private val pointValue = MutableLiveData<ApiLocation?>()
    val pointResult: LiveData<ApiLocation?>
        get() = pointValue

    private val formattedValue = MutableLiveData<List<Pair<String, String?>>?>(null)
    val formattedResult: LiveData<List<Pair<String, String?>>?>
        get() = formattedValue

    fun convertToW3W(point: ApiLocation) {
        oax.platformData().convertCoordinate(point).async { coordinates ->
            applyW3WResult(coordinates)
        }
    }

    /**
     * A null list clears the result, while a non-null list with no W3W entry leaves the previous
     * value in place, so observers get no update.
     */
    private fun applyW3WResult(coordinates: List<CoordinatesItem>?) {
        if (coordinates != null) {
            val w3wItem = coordinates.firstOrNull { it.type == CoordinatesItem.Type.W3W }
            if (w3wItem != null) {
                w3wValue.value = w3wItem.value
            }
        } else {
            w3wValue.value = null
        }
    }

    fun resolveW3W(coordinateW3W: String) {
        // Only one coordinate-type suggestion is requested, so only the top match can become the
        // point.
        oax.search().suggest(
            SuggestQuery.builder()
                .query(coordinateW3W)
                .type(Suggestion.Type.COORDINATE)
                .count(1)
                .build()
        )
            .async { suggestions ->
                applySuggestion(suggestions)
            }
    }

    private fun applySuggestion(suggestions: List<Suggestion>?) {
        // A null or empty list clears the point; a first entry that is not a valid
        // CoordinateSuggestion leaves the previous point unchanged.
        if (suggestions.isNullOrEmpty()) {
            pointValue.value = null
            return
        }

        val what = suggestions.first() as? CoordinateSuggestion
        if (what != null && what.isValid) {
            pointValue.value = what.point
        }
    }

    /**
     * Builds label/value pairs in the caller's order. Unknown keys, including W3W, are skipped.
     * With a null formatter or an empty order list the result is null.
     */
    fun formatCoordinates(coordinatesListOrder: List<String>, formatter: CoordinateFormatter?) {
        if (coordinatesListOrder.isEmpty() || formatter == null) {
            formattedValue.value = null
            return
        }

        val formatted = arrayListOf<Pair<String, String?>>()
        // Pairs follow the given order, including duplicates: an order of UTM's raw value and then
        // DD's yields the UTM pair first and the DD pair second.
        for (order in coordinatesListOrder) {
            if (order == CoordinatesItem.Type.DD.mRawValue) {
                // Decimal output comes from formatAlternate passed through String.format, while
                // every other type here uses formatAccessible.
                val ddValue = formatter?.withType(CoordinateFormat.DECIMAL)?.formatAlternate()
                    ?.let { String.format(it) }
                formatted.add(order to ddValue)
            } else if (order == CoordinatesItem.Type.DMS.mRawValue) {
                val dmsValue = formatter?.withType(CoordinateFormat.GEOGRAPHIC)?.formatAccessible()
                formatted.add(order to dmsValue)
            } else if (order == CoordinatesItem.Type.UTM.mRawValue) {
                val utmValue = formatter?.withType(CoordinateFormat.UTM)?.formatAccessible()
                formatted.add(order to utmValue)
            } else if (order == "british") {
                val britishValue =
                    formatter?.withType(CoordinateFormat.BRITISH_GRID)?.formatAccessible()
                formatted.add(order to britishValue)
            } else if (order == "swiss") {
                val swissValue = formatter?.withType(CoordinateFormat.SWISS_LV95)?.formatAccessible()
                formatted.add(order to swissValue)
            }
        }

        // A non-empty order that holds only unknown keys publishes an empty list, not null.
        formattedValue.value = formatted
    }

    override fun onCleared() {
        super.onCleared()
        // Only does anything if gridNames was read at least once.
        gridLoader?.unregister()
        oax.cancel()
    }

    inner class CoordinateGridsLiveData(application: Application) :
        BroadcastLiveData<List<String>>(application) {
        /**
         * Each call starts a new asynchronous grid load, and grids whose name is null are dropped
         * by mapNotNull.
         */
        override fun update() {
            client.platformData().loadCoordinateGrids()
                .async {
                    // Falls back to the built-in coordinate types when no grids could be loaded
                    this.value = it?.mapNotNull { grid -> grid.name } ?: coordinateTypes.asList()
                }
        }
    }
}
