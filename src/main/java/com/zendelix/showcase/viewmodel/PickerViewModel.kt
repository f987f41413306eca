/*
 * Backs a geometry picker. loadPicker creates one GeoJson LiveData, seeded from the input bundle.
 * Edits made through updateGeoJson or clearGeoJson first snapshot the previous value onto a
 * bounded undo stack, and undo and redo move snapshots between the two stacks while writing the
 * popped geometry back to that same LiveData. createSnippets turns a valid picked point into a
 * location snippet, and getActions lists the actions for the current picker type. loadPicker and
 * loadDetail each build their LiveData only on the first call, and onCleared unregisters both.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.livedata.BroadcastLiveData
import com.zendelix.showcase.livedata.OoiDetailLiveData
import com.zendelix.showcase.framework.extensions.toPoint
import com.zendelix.showcase.modules.GeometryPickerModule.PickerType
import java.util.Stack
import java.util.UUID

class PickerViewModel(application: Application) : AndroidViewModel(application) {

    enum class Action {
        SET_POINT
    }

    companion object {

        /**
         * Upper bound on stored undo snapshots; pushUndoState drops the oldest beyond it.
         */
        private const val MAX_UNDO = 25
    }

    private var geoJsonLiveData: BroadcastLiveData<GeoJson>? = null
    private var detailLiveData: OoiDetailLiveData? = null

    private var pickerType: PickerType? = null

    class Snapshot(val geoJson: GeoJson)

    private val undoStack = Stack<Snapshot>()
    private val redoStack = Stack<Snapshot>()

    fun canUndo(): Boolean {
        return !undoStack.isEmpty()
    }

    fun canRedo(): Boolean {
        return !redoStack.isEmpty()
    }

    fun undo() {
        if (!canUndo()) {
            return
        }

        // The current value goes onto the redo stack only when it is non-null, so undoing from a
        // cleared state leaves nothing to redo back to.
        val undoValue = undoStack.pop() ?: return
        val currentValue = geoJsonLiveData?.value
        if (currentValue != null) {
            redoStack.push(Snapshot(currentValue))
        }
        geoJsonLiveData?.value = undoValue.geoJson
    }

    fun redo() {
        if (!canRedo()) {
            return
        }

        // Mirror of undo: the value being replaced becomes undoable again.
        val redoValue = redoStack.pop() ?: return
        val currentValue = geoJsonLiveData?.value
        if (currentValue != null) {
            undoStack.push(Snapshot(currentValue))
        }
        geoJsonLiveData?.value = redoValue.geoJson
    }

    fun isCurrentValid(): Boolean {
        // True only after at least one recorded edit and when the current geometry reports itself
        // valid, so a freshly seeded value that was never edited counts as not valid.
        return canUndo() && (geoJsonLiveData?.value?.isValid ?: false)
    }

    private fun pushUndoState() {
        // A null current value records nothing, so the first edit after clearing cannot be undone
        // back to the empty state.
        val currentValue = geoJsonLiveData?.value ?: return
        undoStack.push(Snapshot(currentValue))

        // Clear the redo stack
        redoStack.clear()

        // Stack only MAX_UNDO
        while (undoStack.size > MAX_UNDO) {
            // Index 0 is the bottom of the Stack, the oldest snapshot; e.g. a 26th push removes
            // the first snapshot and leaves 25.
            undoStack.removeAt(0)
        }
    }

    fun loadDetail(id: String, ooiType: OoiType?, parentId: String? = null): LiveData<OoiDetailed> {
        if (detailLiveData != null) {
            // We only load once
            return detailLiveData!!
        }

        detailLiveData = OoiDetailLiveData(getApplication(), id, ooiType, parentId).apply {
            register()
        }

        return detailLiveData!!
    }

    fun loadPicker(pickerType: PickerType, inputBundle: Bundle?): LiveData<GeoJson> {
        // Later calls return the first loader and ignore a new pickerType or bundle.
        if (geoJsonLiveData != null) {
            // We only load once
            return geoJsonLiveData!!
        }

        this.pickerType = pickerType

        val app: Application = getApplication()
        val loader = PointLoader(pickerType, inputBundle, app)
        geoJsonLiveData = loader
        loader.register()

        return loader
    }

    /**
     * Passing false keeps both stacks unchanged, so the new geometry replaces the current one
     * without an undo entry and any redo history survives.
     */
    fun updateGeoJson(geoJson: GeoJson, pushUndoState: Boolean = true) {
        if (pushUndoState) {
            pushUndoState()
        }
        geoJsonLiveData?.value = geoJson
    }

    fun clearGeoJson() {
        if (geoJsonLiveData?.value == null) {
            return
        }

        pushUndoState()
        geoJsonLiveData?.value = null
    }

    fun createSnippets(): List<OoiSnippet> {
        val snippets = ArrayList<OoiSnippet>()

        if (pickerType == PickerType.POINT) {
            val point = geoJsonLiveData?.value?.point
            if (point != null && point.isValid) {
                // The same random id is used for the snippet and its category, so every call
                // produces fresh ids.
                val uuid = UUID.randomUUID().toString()

                // The title is the point's coordinates, formatted by the app's coordinate
                // formatter.
                val formatter = FormatterFactory.FACTORY.create(getApplication()).createCoordinateFormatter()
                val title = formatter
                        .withCoordinates(point.latitude, point.longitude)
                        .formatCoordinate()

                val snippet = OtherSnippet.builder(OtherSnippetData.Type.LOCATION)
                        .id(uuid)
                        .title(title)
                        .point(point)
                        .category(Category.builder()
                                .id(uuid)
                                .ooiType(OoiType.OTHER)
                                .title(getApplication<Application>().resources.getString(R.string.manually_waypoint))
                                .build())
                        .build()

                snippets.add(snippet)
            }
        }

        return snippets
    }

    fun getActions(): List<Action> {
        return when (pickerType) {
            PickerType.POINT -> listOf(Action.SET_POINT)
            else -> listOf()
        }
    }

    override fun onCleared() {
        super.onCleared()
        detailLiveData?.unregister()
        geoJsonLiveData?.unregister()
    }

    class PointLoader(private val pickerType: PickerType, private val bundle: Bundle?, application: Application) : BroadcastLiveData<GeoJson>(application, null) {

        override fun update() {
            // Seeds from the bundle's "location" entry only while no value is set, so an existing
            // geometry is never overwritten here.
            if (value == null && pickerType == PickerType.POINT && bundle != null) {
                val apiLocation = BundleUtils.getApiLocation(bundle, "location")
                if (apiLocation != null && apiLocation.isValid) {
                    value = apiLocation.toPoint()
                    return
                }
            }

            // A missing bundle, a missing or invalid location, or a non-POINT picker ends here
            // with a default-built Point.
            if (value == null) value = Point.builder().build()
        }
    }
}
