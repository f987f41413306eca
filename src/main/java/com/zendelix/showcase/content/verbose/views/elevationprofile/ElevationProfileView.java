/*
 * Draws a route's elevation profile and lets the user scrub along it with a cursor. Input comes
 * through setData, setGeoJson or setGeoJsonWithLength, which call processGeoJson to resample the
 * points and to derive the altitude range, per-point distances and total length. onMeasure builds
 * the altitude and distance axes and sizes the view. onDraw maps every location to a pixel, builds
 * the profile line, the selection and user-distance fills and the POI and waypoint rings, and
 * draws the cursor label. Touch input only stores touchPoint and requests layout; the cursor
 * position is resolved during drawing, and listeners are notified from onDraw. In right-to-left
 * mode plotLeft is the right edge of the plot and x values decrease from it.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zendelix.converter.ConverterFactory;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.ElevationFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.ScreenSize;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Element;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.GeoJsonSimplification;
import com.zendelix.showcase.ResourceIds;
import com.zendelix.showcase.content.verbose.DetailedCallback;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.geo.GeoUtils;
import com.zendelix.showcase.map.icon.MarkerFactory;
import com.zendelix.showcase.tourplanner.WayTypes;
import com.zendelix.units2.DistanceType;
import com.zendelix.units2.Measurement;
import com.zendelix.units2.UnitSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Has no child views: onLayout is empty and all content is painted in onDraw from the fields
 * below, which are shared across the measure, draw and setter methods.
 */
public class ElevationProfileView extends ViewGroup {

    /**
     * Resampled points that are actually plotted; null until data is set, and onMeasure and onDraw
     * return early while it is null.
     */
    private List<ApiLocation> locations;
    /**
     * Per-location distance values from buildElevationProfile, indexed like locations; onDraw
     * treats the last entry as the route length.
     */
    private List<Double> distances;
    private int yAxisWidth;
    /**
     * Pixel x at which distance zero is drawn: the left edge of the plot, or the right edge when
     * rightToLeft is set.
     */
    private int plotLeft;
    private int plotWidth;
    private int plotTop;
    /**
     * Vertical space reserved below the lowest grid line for the distance labels.
     */
    private int textAreaHeight;
    /**
     * Altitude bounds in display units: processGeoJson converts them for imperial systems.
     */
    private double maxAltitude;
    private double minAltitude;
    /**
     * Holds the SCALED_DISTANCE value of the route length once processGeoJson has run; it starts
     * at 100 so the axes have a non-zero span before data arrives.
     */
    private double totalDistance;
    /**
     * Route length as a SHORT_DISTANCE value; onDraw divides point distances by it to get each
     * point's fraction of the route.
     */
    private double shortTotalDistance;
    private float minTickValue;
    private float maxTickValue;
    private float valueStep;
    private float distanceStep;
    /**
     * Share of one distance step covered by the last, partial interval; 0.8 means the route ends
     * 80% of the way into the final step.
     */
    private double distanceFraction;
    private int labelCount;
    /**
     * Pixel width of one distance step.
     */
    private float unitSpacing;
    /**
     * Pixel x of the route end. Touches outside plotLeft..endX do not move the cursor.
     */
    private double endX;
    private Rect textBounds;
    private Path profilePath, userDistancePath, selectionPath;

    /**
     * Cursor position in view pixels. An x of 0 means no cursor, and onMeasure then moves it to a
     * default 10% into the plot.
     */
    private float[] touchPoint;
    /**
     * Last touch action seen in OPEN_EXTENDED_ELEVATION_PROFILE mode; a down followed directly by
     * an up opens the extended profile.
     */
    private Integer touchAction = null;

    private Paint cursorPaint;
    private Paint linePaint;
    private Paint gridPaint;
    private Paint textPaint;
    private Paint selectionPaint;
    private Paint userDistancePaint;

    private Bitmap cursorBitmap;
    private Bitmap userDistanceBitmap;
    private Bitmap startMarkerBitmap;
    private Bitmap endMarkerBitmap;
    /**
     * Stays NaN until setUserDistance gives a value, and returns to NaN when it is cleared.
     */
    private Double userDistance;
    /**
     * Selection bounds as fractions of the plot width between 0 and 1, NaN when no selection is
     * set.
     */
    private Double selectionStart;
    private Double selectionEnd;

    private boolean mapEnabled = true;
    private boolean rightToLeft;

    private UnitSystem unitSystem;
    private ElevationFormatter altitudeFormatter;
    private DistanceFormatter distanceConverter;
    private DecimalFormat valueFormat;
    private boolean isImperial;

    private HashMap<String, LegendEntry> elementMap = new HashMap<>();

    private List<ElevationProfileListener> listeners;

    /**
     * Base step size handed to calculateNiceStep for the altitude axis.
     */
    private static final float ALTITUDE_STEP_MAX = 50f;

    private int tickCount;

    private static final float DISTANCE_STEP_MAX = 250f;

    private int gridColor;
    private int gridAlpha;
    private int lineColor;

    /**
     * Pixel height of the plot from plotTop to the lowest grid line drawn. onDraw only ever grows
     * it, and only setLegendHeight resets it to 0.
     */
    private float extraHeight;
    /**
     * Last vertex added to the profile path, used to restart the path after a colour change.
     */
    private final float[] lastPoint;
    private int padding;
    private WayTypeInfo wayTypeInfo;

    private boolean withWayInfo;
    private boolean withPois;
    private boolean withWaypoints;
    private boolean extendedProfile;
    private boolean isStatic;
    /**
     * Keyed by the index of the nearest location, so markers are placed while that location is
     * drawn.
     */
    private HashMap<Integer, MarkerEntry> poiMarkers;
    private HashMap<Integer, MarkerEntry> waypointMarkers;
    private boolean poisLoaded;
    private int legendHeight;

    private boolean simplificationEnabled;

    private InteractionMode interactionMode;

    /**
     * The int values match the interaction-mode attribute read in initializeWithAttributes.
     */
    public enum InteractionMode {
        NONE(1), TOUCH_EVERYWHERE(2), TOUCH_DOT(3), OPEN_EXTENDED_ELEVATION_PROFILE(4);
        private final int value;

        InteractionMode(int value) {
            this.value = value;
        }

        /**
         * Returns null for an unknown value; the caller then keeps the current mode.
         */
        public static InteractionMode fromValue(int value) {
            for (InteractionMode item : values()) {
                if (item.value == value) return item;
            }
            return null;
        }
    }

    public interface ElevationProfileListener {
        void onDragStart();

        void onDragEnd();

        void onLocationSelected(ApiLocation location, String text);
    }

    /**
     * Both constructors set the same defaults. This one has no XML attributes, so the colours and
     * flags come from the defaults in initializeWithAttributes; touchPoint is set last, after
     * initialisation.
     */
    public ElevationProfileView(Context context) {
        super(context);
        unitSystem = null;
        simplificationEnabled = true;
        interactionMode = InteractionMode.TOUCH_EVERYWHERE;
        userDistance = Double.NaN;
        selectionStart = Double.NaN;
        selectionEnd = Double.NaN;
        gridColor = Color.TRANSPARENT;
        gridAlpha = 255;
        lineColor = Color.TRANSPARENT;
        locations = null;
        extraHeight = 0f;
        lastPoint = new float[2];
        withWayInfo = false;
        withPois = false;
        withWaypoints = false;
        extendedProfile = false;
        isStatic = false;
        poisLoaded = false;
        tickCount = 0;
        initialize(context);

        touchPoint = new float[]{0, 0};
        touchAction = null;
    }

    /**
     * Used when the view is inflated from XML; styled attributes may override the defaults set
     * above.
     */
    public ElevationProfileView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        unitSystem = null;
        simplificationEnabled = true;
        interactionMode = InteractionMode.TOUCH_EVERYWHERE;
        userDistance = Double.NaN;
        selectionStart = Double.NaN;
        selectionEnd = Double.NaN;
        gridColor = Color.TRANSPARENT;
        gridAlpha = 255;
        lineColor = Color.TRANSPARENT;
        locations = null;
        extraHeight = 0f;
        lastPoint = new float[2];
        withWayInfo = false;
        withPois = false;
        withWaypoints = false;
        extendedProfile = false;
        isStatic = false;
        poisLoaded = false;
        tickCount = 0;
        initializeWithAttributes(context, attributeSet);

        touchPoint = new float[]{0, 0};
        touchAction = null;
    }

    /**
     * A null mode, TOUCH_EVERYWHERE and TOUCH_DOT move the cursor. NONE ignores the touch.
     * OPEN_EXTENDED_ELEVATION_PROFILE only detects a tap. super.onTouchEvent still runs first in
     * every case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (interactionMode == null || interactionMode != InteractionMode.NONE && interactionMode != InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {
            float tolerance = DisplayUtils.dpToPixelSize(getContext(), 10f);
            // In TOUCH_DOT mode a down event (action 0) more than 10dp to either side of an
            // existing cursor is rejected, so only a drag that starts on the dot moves it.
            if (interactionMode == InteractionMode.TOUCH_DOT && event.getAction() == 0 && touchPoint[0] != 0) {
                if ((touchPoint[0] - tolerance > event.getX()) || touchPoint[0] + tolerance < event.getX()) return false;
            }
            // The position is stored even when it lies outside the plot; only touches between
            // plotLeft and endX trigger a new layout pass.
            touchPoint = new float[]{event.getX(), event.getY()};
            // Lifting the finger ends the drag but requests no relayout, so the cursor stays where
            // the last move left it.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mapEnabled) notifyDragEnd();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mapEnabled) notifyDragStart();
            }
            // In right-to-left mode endX is smaller than plotLeft, so the range test is mirrored.
            if (!rightToLeft && event.getX() >= plotLeft && event.getX() <= endX) {
                requestLayout();
            } else if (rightToLeft && event.getX() <= plotLeft && event.getX() >= endX) {
                requestLayout();
            }
            return true;
        } else if (interactionMode == InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {
            if (verboseActionListener == null) return false;
            // A tap fires only when an up (1) directly follows a down (0); any other action in
            // between, such as a move, replaces the stored action and cancels the tap.
            if (touchAction != null && touchAction == 0 && event.getAction() == 1) {
                touchAction = null;
                verboseActionListener.handleResult(OoiAction.EXTENDED_ELEVATION_PROFILE);
            } else {
                touchAction = event.getAction();
            }
        } else {
            return false;
        }
        return true;
    }

    private DetailedCallback verboseActionListener = null;

    public void setVerboseActionListener(DetailedCallback verboseActionListener) {
        this.verboseActionListener = verboseActionListener;
    }

    /**
     * An x of 0 makes the next onMeasure place the cursor back at its default position.
     */
    public void clearTouchPoint() {
        touchPoint = new float[]{0, 0};
        requestLayout();
    }

    /**
     * listeners is created in initializeWithAttributes, which both constructors call, so it is
     * never null here.
     */
    private void notifyDragStart() {
        for (ElevationProfileListener listener : listeners) {
            if (listener != null) listener.onDragStart();
        }
    }

    private void notifyDragEnd() {
        for (ElevationProfileListener listener : listeners) {
            if (listener != null) {
                listener.onDragEnd();
            }
        }
    }

    private void notifyLocationSelected(ApiLocation location, String text) {
        for (ElevationProfileListener listener : listeners) {
            if (listener != null) {
                listener.onLocationSelected(location, text);
            }
        }
    }

    /**
     * Ignores null and listeners that are already registered, as judged by equals.
     */
    public void addListener(ElevationProfileListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void setSimplificationEnabled(boolean value) {
        simplificationEnabled = value;
    }

    public void setInteractionMode(InteractionMode interactionMode) {
        this.interactionMode = interactionMode;
    }

    /**
     * When false, neither axis draws labels, and onMeasure reuses plotLeft as the right margin.
     */
    private boolean showLabels = true;

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    private void initialize(Context context) {
        initializeWithAttributes(context, null);
    }

    /**
     * Attribute indices are positions in the ElevationProfileView styleable array. Every read
     * falls back to the value set before, so a missing attribute keeps the default.
     */
    private void initializeWithAttributes(Context context, AttributeSet attributeSet) {
        this.gridColor = ContextCompat.getColor(context, R.color.oa_gray_d7);
        this.lineColor = ContextCompat.getColor(context, R.color.oa_gray_3f);

        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, ResourceIds.Styleable.ElevationProfileView);

            this.gridColor = typedArray.getColor(4, this.gridColor);
            this.lineColor = typedArray.getColor(1, this.lineColor);
            this.isStatic = typedArray.getBoolean(3, false);
            this.simplificationEnabled = typedArray.getBoolean(7, true);
            this.mapEnabled = typedArray.getBoolean(5, true);
            this.showLabels = typedArray.getBoolean(6, true);
            this.gridAlpha = typedArray.getInt(0, this.gridAlpha);

            // -1 marks an absent interaction-mode attribute; an unknown value also leaves the mode
            // unchanged.
            int value = typedArray.getInt(2, -1);
            if (value != -1) {
                InteractionMode mode = InteractionMode.fromValue(value);
                if (mode != null) interactionMode = mode;
            }
            // The TypedArray is recycled as soon as every value has been copied into fields.
            typedArray.recycle();
        }

        // Runs for both constructors; addListener and the notify methods depend on this list.
        listeners = new ArrayList<>();
        totalDistance = 100;
        textBounds = new Rect();
        userDistancePath = new Path();
        profilePath = new Path();
        selectionPath = new Path();

        setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white));

        yAxisWidth = DisplayUtils.dpToPixelSize(context, 20);
        // Space above the plot for the cursor label. setGeoJsonWithLength may later replace this
        // value.
        plotTop = DisplayUtils.dpToPixelSize(context, 22.5f) + DisplayUtils.dpToPixelSize(context, 11.25f);
        FormatterFactory formatterFactory = FormatterFactory.fromContext(context);
        distanceConverter = formatterFactory.createDistanceFormatter();
        altitudeFormatter = formatterFactory.createElevationFormatter();
        unitSystem = formatterFactory.resolveUnitSystem();
        // Imperial mode makes onMeasure and onDraw format values with setFeet and setMiles, and
        // makes onDraw convert cursor readings with feetToMeters.
        isImperial = unitSystem == UnitSystem.IMPERIAL;

        gridPaint = new Paint();
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(DisplayUtils.dpToPixelSize(context, 1f));
        gridPaint.setAlpha(gridAlpha);

        float textSize = DisplayUtils.dpToPx(context, 13f);
        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Shows at most two decimals and drops trailing zeros: 1.50 becomes "1.5" and 2.0 becomes
        // "2".
        valueFormat = new DecimalFormat("#.##");

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(DisplayUtils.dpToPixelSize(context, 1f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setDither(true);

        cursorPaint = new Paint();
        cursorPaint.setColor(ContextCompat.getColor(context, R.color.oa_gray_3f));
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cursorPaint.setStrokeWidth(DisplayUtils.dpToPixelSize(context, 1f));

        selectionPaint = new Paint();
        selectionPaint.setColor(ContextCompat.getColor(context, R.color.oa_gray_3f));
        selectionPaint.setAntiAlias(true);
        // An alpha of 76 out of 255 makes the selection fill about 30% opaque; the user-distance
        // fill below uses the same value.
        selectionPaint.setAlpha(76);
        selectionPaint.setStrokeWidth(DisplayUtils.dpToPixelSize(context, 1.5f));

        userDistancePaint = new Paint();
        userDistancePaint.setColor(ContextCompat.getColor(context, R.color.oa_map_position_color));
        userDistancePaint.setAntiAlias(true);
        userDistancePaint.setAlpha(76);
        userDistancePaint.setStrokeWidth(DisplayUtils.dpToPixelSize(context, 1.5f));

        cursorBitmap = MarkerFactory.createDefaultMarker(getContext());

        // Measures a capital T so that textBounds holds the line height used to reserve room for
        // the distance labels.
        textPaint.getTextBounds("T", 0, 1, textBounds);

        textAreaHeight = textBounds.height() + DisplayUtils.dpToPixelSize(context, 6)
                         + DisplayUtils.dpToPixelSize(context, 24)
                         + DisplayUtils.dpToPixelSize(context, 11.25f);

        padding = DisplayUtils.dpToPixelSize(context, 2f);
        // Read from a resource, so the layout follows the configured direction rather than a
        // runtime layout direction.
        rightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
    }

    /**
     * Searches candidate sizes base / {2,5,10} * stepSize, with base shrinking by a factor of 10
     * each round, until one is no larger than pixelsMax. It then returns the first {2,5,10}
     * multiple of it whose product with stepSize reaches pixelsMin. Example with stepSize 250,
     * pixelsMax 20 and pixelsMin 5: 125, 50 and 25 are too large, then 12.5 fits and 2 * 12.5 = 25
     * is returned. Callers skip it when pixelsMax is zero.
     */
    private float calculateNiceStep(float stepSize, float pixelsMin, float pixelsMax) {
        float steps[] = {2, 5, 10};
        float base = 1;
        while (true) {
            for (int i = 0; i < steps.length; i++) {
                float newStepSize = base / steps[i] * stepSize;
                if (newStepSize <= pixelsMax) {
                    while (true) {
                        for (int j = 0; j < steps.length; j++) {
                            float candidateStep = steps[j] * newStepSize;
                            if (candidateStep * stepSize >= pixelsMin) {
                                return candidateStep;
                            }
                        }
                        newStepSize *= steps[steps.length - 1];
                    }
                }
            }
            base /= steps[steps.length - 1];
        }
    }

    /**
     * Needs plotWidth and plotLeft, so onMeasure calls it only after setting them. Example:
     * totalDistance 120 and labels shown give unitSpaceMax 20 and step 25, so labelCount is
     * ceil(120/25) = 5 and distanceFraction is (120 - 4*25)/25 = 0.8. unitSpacing is then
     * plotWidth / 4.8, and endX is plotLeft plus plotWidth.
     */
    private void calculateDistanceAxis() {
        double distTotal = totalDistance;
        int length = plotWidth;
        if (this.showLabels) {
            float unitSpaceMax = (float) distTotal / 6;
            if (unitSpaceMax != 0) {
                distanceStep = calculateNiceStep(DISTANCE_STEP_MAX, 5f, unitSpaceMax);
                labelCount = (int) Math.ceil(distTotal / distanceStep);
                // Doubles the step until there are at most 6 labels, then halves it until there
                // are at least 3.
                while (labelCount > 6) {
                    distanceStep *= 2;
                    labelCount = (int) Math.ceil(distTotal / distanceStep);
                }
                while (labelCount <= 2) {
                    distanceStep /= 2;
                    labelCount = (int) Math.ceil(distTotal / distanceStep);
                }

                // The *100 and /100 cancel; the result is the leftover distance after labelCount -
                // 1 full steps, as a fraction of one step.
                distanceFraction = (distTotal - (labelCount - 1) * distanceStep) * 100 / distanceStep / 100;
                unitSpacing = (float) (length / ((float) (labelCount - 1) + distanceFraction));

                if (rightToLeft) {
                    endX = plotLeft - unitSpacing * (labelCount - 1 + distanceFraction);
                } else {
                    endX = plotLeft + unitSpacing * (labelCount - 1 + distanceFraction);
                }
            } else {
                // A zero-length route gets a single label, and the other axis fields keep their
                // previous values.
                labelCount = 1;
            }
        } else {
            // Without labels the axis is split into five fixed intervals spanning plotWidth, and
            // no partial interval remains.
            labelCount = 6;
            distanceFraction = 0;
            unitSpacing = (float) length / (labelCount - 1);
            distanceStep = (float) distTotal / 6;

            endX = plotLeft + unitSpacing * (labelCount - 1);
        }
    }

    /**
     * Pads the altitude span by 10% (5% at each end), with a minimum range of 50. It then picks a
     * step so that at most count rows fit and sets gridStep to the pixel height of one row.
     * Example: altitudes 300..700 give range 440 and a first step of 50, which makes 9 rows. That
     * is over 6, so the step doubles to 100 with 5 rows, maxTickValue becomes ceil(720/100)*100 =
     * 800 and minTickValue becomes 300.
     */
    private void calculateAltitudeAxis() {
        double range = Math.max((maxAltitude - minAltitude) * 1.1, 50);
        double extraRange = 0;
        double altitudeTopBorder = 0;
        // When the 50 minimum is used, the range is not padded.
        if (range != 50) {
            extraRange = ((maxAltitude - minAltitude) * 1.1 - (maxAltitude - minAltitude)) / 2.0;
        }
        // Row limit: 6 in portrait, 9 in the extended portrait view, 4 in compact landscape and 6
        // in extended landscape.
        int count = 6;
        if (!LayoutBuilder.isLandscape(getContext())) {
            // altitudeTopBorder is the pixel height given to the grid. It is a fixed 100dp for the
            // compact view, or the space left from a share of the screen for the extended view.
            if (!extendedProfile) {
                altitudeTopBorder = DisplayUtils.dpToPx(getContext(), 100);
            } else {
                altitudeTopBorder = (ScreenSize.fromContext(getContext()).getWidth() / 3 * 2) - plotTop - textAreaHeight;
                count = 9;
            }
        } else {
            if (!extendedProfile) {
                altitudeTopBorder = DisplayUtils.dpToPx(getContext(), 100);
                count = 4;
            } else {
                altitudeTopBorder = (ScreenSize.fromContext(getContext()).getHeight() * 0.75) - plotTop - textAreaHeight - legendHeight;
            }
        }
        altitudeTopBorder += Math.abs(plotTop - textAreaHeight);
        // The grid spacing in altitude units is capped at 50 before rounding to a nice step.
        float unitSpace = Math.min((float) range / count, 50f);
        if (unitSpace < 1) {
            minAltitude = (float) (minAltitude - minAltitude % 10);
            maxAltitude = minAltitude + 10;
            range = maxAltitude - minAltitude;
            unitSpace = (float) range / 6;
        }
        if (unitSpace != 0) {
            valueStep = calculateNiceStep(ALTITUDE_STEP_MAX, 5f, unitSpace);
            tickCount = (int) Math.ceil(range / valueStep);
            while (tickCount > count) {
                valueStep *= 2;
                tickCount = (int) Math.ceil(range / valueStep);
            }
            // Keeps at least three rows even for a very flat profile.
            if (tickCount <= 2) {
                tickCount = 3;
            }
            maxTickValue = (float) Math.ceil((maxAltitude + extraRange) / valueStep) * valueStep;
            minTickValue = maxTickValue - tickCount * valueStep;
            // If the lowest altitude falls below the grid that counts down from the top tick, the
            // bottom is rounded down separately and one extra row is added.
            if (minAltitude < minTickValue) {
                minTickValue = (float) Math.floor((minAltitude - extraRange) / valueStep) * valueStep;
                tickCount++;
            }
        } else {
            valueStep = 20f;
            tickCount = 4;
            minTickValue = (float) (minAltitude - minAltitude % 5);
            maxTickValue = minTickValue + 60f;
            maxAltitude = minAltitude + 60;
        }
        gridStep = (float) (altitudeTopBorder / (float) tickCount);
    }

    /**
     * Pixel distance between neighbouring horizontal grid lines.
     */
    private float gridStep;
    /**
     * Width of the last full axis computation, so static views skip recomputing when the width is
     * unchanged.
     */
    private int lastMeasuredWidth;

    /**
     * Does nothing beyond the default measure until locations is set. It recomputes the axes when
     * the width changes or the view is not static. The widest altitude label sets plotLeft,
     * because the labels are drawn right-aligned 6dp before it.
     */
    @Override
    protected void onMeasure(int widthSpecification, int heightSpecification) {
        super.onMeasure(widthSpecification, heightSpecification);
        if (locations == null) {
            return;
        }
        int measure = getMeasuredWidth();
        if (lastMeasuredWidth != measure || !isStatic) {
            lastMeasuredWidth = measure;
            int length = measure - getPaddingLeft() - getPaddingRight();
            calculateAltitudeAxis();

            Rect it;

            float maxWidth = 0;
            if (this.showLabels) {
                for (int i = 0; i < tickCount; i++) {
                    int altitude = (int) (maxTickValue - valueStep * i);
                    // Measures the same value-only strings that onDraw shows, so the label column
                    // is as wide as its longest label.
                    DistanceFormatter measurement = isImperial
                            ? distanceConverter.setFeet(altitude)
                            : distanceConverter.setValue(altitude);
                    String unitText = measurement.setMeasureType(DistanceType.SHORT_DISTANCE).formatValueOnly();
                    textPaint.getTextBounds(unitText, 0, unitText.length(), (it = textBounds));
                    if (it.width() > maxWidth) {
                        maxWidth = it.width();
                    }
                }
            }

            if (rightToLeft) {
                // In right-to-left mode the labels sit on the right side, so plotLeft is measured
                // from the screen width rather than from the measured view width.
                plotLeft = (int) (ScreenSize.fromContext(getContext()).getWidth() - maxWidth - DisplayUtils.dpToPixelSize(getContext(), 14f));
                // Without labels, yAxisWidth is replaced by plotLeft, giving the plot equal
                // margins on both sides; the field keeps this value for later passes.
                yAxisWidth = (this.showLabels)
                        ? yAxisWidth
                        : plotLeft;
                plotWidth = length - (measure - plotLeft) - yAxisWidth;
            } else {
                plotLeft = (int) maxWidth + DisplayUtils.dpToPixelSize(getContext(), 14f);
                yAxisWidth = (this.showLabels)
                        ? yAxisWidth
                        : plotLeft;
                plotWidth = length - plotLeft - yAxisWidth;
            }

            calculateDistanceAxis();
            // Adds a row when the lowest tick is still above the lowest altitude, so the grid
            // reaches below the profile.
            if (minTickValue > minAltitude) {
                tickCount++;
            }
        }

        // Counts the grid rows actually drawn, with one more when labels are shown, and stops at
        // the first row below minTickValue. The height below depends on this count.
        int stepCount = this.showLabels ? tickCount + 1 : tickCount;
        int verticalStepCount = 0;
        for (int step = 0; step <= stepCount; step++) {
            float stepHeight = maxTickValue - valueStep * step;
            if (stepHeight < minTickValue && minTickValue <= minAltitude) {
                break;
            }
            verticalStepCount++;
        }

        // Places the default cursor 10% into the plot, measured in the drawing direction.
        if (touchPoint == null || touchPoint[0] == 0) {
            touchPoint = new float[]{(rightToLeft) ? (plotLeft - (float) (plotWidth * 0.1)) : ((float) (plotWidth * 0.1) + plotLeft), 0};
        }

        // Height covers the label area above the plot, one gridStep per row gap, and the distance
        // label area below, plus padding.
        setMeasuredDimension(measure, Math.round(plotTop + (verticalStepCount - 1) * gridStep + textAreaHeight) + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Draws in order: the horizontal grid with altitude labels, the vertical grid with distance
     * labels, the profile line, the selection fill and markers, the cursor with its label or a POI
     * label, and finally the user-distance fill.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (locations == null) {
            return;
        }

        float extraPadding;
        int textX;
        if (rightToLeft) {
            textX = plotLeft + DisplayUtils.dpToPixelSize(getContext(), 6);
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            textX = plotLeft - DisplayUtils.dpToPixelSize(getContext(), 6);
            textPaint.setTextAlign(Paint.Align.RIGHT);
        }

        float stepWidth;
        int recentTickValue = 0;
        // The lowest line drawn becomes the baseline: extraHeight grows to its offset and
        // recentTickValue ends as its altitude value.
        for (int i = 0; i <= tickCount; i++) {
            if (maxTickValue - valueStep * i < minTickValue && minTickValue < minAltitude) {
                break;
            }
            canvas.drawLine(plotLeft, plotTop + gridStep * i, (float) endX, plotTop + gridStep * i, gridPaint);

            if (extraHeight <= gridStep * i) {
                extraHeight = gridStep * i;
            }
            recentTickValue = (int) (maxTickValue - valueStep * i);
            if (i < tickCount) {
                if (this.showLabels) {
                    DistanceFormatter measurement = isImperial
                            ? distanceConverter.setFeet(recentTickValue)
                            : distanceConverter.setValue(recentTickValue);
                    measurement = measurement.setMeasureType(DistanceType.SHORT_DISTANCE);
                    // The top label shows only the unit, and the labels below show only numbers.
                    String unitText = i == 0
                            ? measurement.formatUnitOnly()
                            : measurement.formatValueOnly();
                    textPaint.getTextBounds(unitText, 0, unitText.length(), textBounds);
                    canvas.drawText(unitText, textX, plotTop + gridStep * i + textBounds.height() / 2.0f, textPaint);
                }
            }
        }
        double distTotal = totalDistance;
        boolean unitM = false;
        // Takes the scaled length of the last distance entry. unitM records whether the formatter
        // switched to the larger unit, which decides between short and long distance labels.
        if (distances != null && distances.size() > 0) {
            Measurement measurement = distanceConverter.setValue(distances.get(distances.size() - 1)).
                    setMeasureType(DistanceType.SCALED_DISTANCE).toMeasure();
            distTotal = measurement.getValue() == 0 ? totalDistance : measurement.getValue();
            unitM = measurement.isScaled();
        }
        // Pixels per unit of distTotal: the plot span from plotLeft to endX divided by the route
        // length.
        double xStep = ((labelCount - 1 + distanceFraction) * unitSpacing) / distTotal;

        float textY;
        textPaint.getTextBounds("T", 0, 1, textBounds);

        DistanceType distanceUnit;
        textY = extraHeight + plotTop + textBounds.height() + DisplayUtils.dpToPixelSize(getContext(), 6);
        distanceUnit = (unitM) ? DistanceType.LONG_DISTANCE : DistanceType.SHORT_DISTANCE;
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < labelCount; i++) {
            // i never reaches labelCount + 1 inside this loop, so every tick is placed at
            // plotLeft ± unitSpacing * i.
            if (i == labelCount + 1) {
                stepWidth = (float) endX;
            } else {
                if (rightToLeft) {
                    stepWidth = plotLeft - unitSpacing * i;
                } else {
                    stepWidth = plotLeft + unitSpacing * i;
                }
            }
            canvas.drawLine(stepWidth, plotTop, stepWidth, plotTop + extraHeight, gridPaint);
            if (showLabels) {
                String unit;
                if (i == 0) {
                    // The first label shows only the unit name, taken from the route total, so the
                    // numbers that follow need no unit.
                    DistanceFormatter measurement = isImperial ? distanceConverter.setFeet(totalDistance) : distanceConverter.setValue(totalDistance * 1000);
                    unit = measurement.setMeasureType(distanceUnit).formatUnitOnly();
                } else {
                    DistanceFormatter stepFormatter = isImperial
                            ? (unitM
                            ? distanceConverter.setMiles(distanceStep * i)
                            : distanceConverter.setFeet(distanceStep * i))
                            : (unitM
                            ? distanceConverter.setKilometers(distanceStep * i)
                            : distanceConverter.setValue(distanceStep * i));
                    unit = valueFormat.format(stepFormatter.setMeasureType(distanceUnit).getValue());
                }
                // Since (labelCount - 1 + distanceFraction) * distanceStep equals totalDistance,
                // this x equals plotLeft ± unitSpacing * i whenever distTotal equals
                // totalDistance.
                canvas.drawText(unit, (float) (rightToLeft ? plotLeft - distanceStep * i * xStep : plotLeft + distanceStep * i * xStep), textY, textPaint);
            }
        }

        extraPadding = DisplayUtils.dpToPixelSize(getContext(), 1);

        // Converts the selection fractions to pixels across the plotLeft..endX span. In
        // right-to-left mode that span is negative, so larger fractions move left; the 1dp
        // extraPadding keeps both edges inside the range.
        float selectionStartXValue = (float) ((endX - plotLeft) * selectionStart) + this.plotLeft + extraPadding;
        float selectionEndXValue = (float) ((endX - plotLeft) * selectionEnd) + this.plotLeft - extraPadding;

        profilePath.reset();
        selectionPath.reset();
        userDistancePath.reset();
        // The user-distance fill starts at the baseline under the route start and later follows
        // the profile.
        userDistancePath.moveTo((float) plotLeft, extraHeight + plotTop);

        // Per-point x values come from SHORT_DISTANCE values, so when the axis is scaled, xStep is
        // rebuilt against the SHORT_DISTANCE total to stay in the same units.
        if (unitM && distances != null && distances.size() > 0) {
            double distanceKmReduct = (labelCount - 1 + distanceFraction) * unitSpacing;
            double shortUnitTotal = distanceConverter.setValue(distances.get(distances.size() - 1))
                    .setMeasureType(DistanceType.SHORT_DISTANCE).getValue();
            xStep = distanceKmReduct / shortUnitTotal;
        }

        Bitmap ring = null;

        // Without POIs ring stays null, which also stops waypoint markers from being positioned
        // and drawn.
        if (withPois) ring = MarkerFactory.createRingMarker(getContext(), DisplayUtils.dpToPx(getContext(), 10));

        // Route length in SHORT_DISTANCE units, used to turn each way-type element's from/to
        // fractions into distances; it is 0 without way info.
        double totalDistanceReduced = (distances != null && distances.size() > 0 && withWayInfo) ? distanceConverter.setValue(distances.get(distances.size() - 1))
                .setMeasureType(DistanceType.SHORT_DISTANCE).getValue() : 0;

        // Pixels per altitude unit. Example: extraHeight 400, top tick 800 and baseline 300 give
        // 0.8, so an elevation of 550 is drawn 200px below plotTop.
        float verticalStep = extraHeight / (maxTickValue - recentTickValue);

        if (totalDistance > 0) {
            DistanceFormatter distanceFormatter = this.distanceConverter.setValue(totalDistance);
            double totalDistanceInKm = distanceFormatter.setMeasureType(DistanceType.SHORT_DISTANCE).getValue();
            // Pixel offset of a point 25% along the route, used as the default TOUCH_DOT cursor
            // position.
            double infoLegendOffset = totalDistanceInKm * 0.25 * xStep;

            float startMarkerY = Float.NaN;
            float endMarkerY = Float.NaN;
            float xMarker = 0;
            float yValueMarker = 0;
            float cursorY = 0;
            int elementIndex = 0;
            boolean searchAltitude = true;
            float minXValue = Float.POSITIVE_INFINITY;
            float minYValue = Float.POSITIVE_INFINITY;
            double elevationMarker = 0;
            LegendEntry lastLegend = null;
            ApiLocation selectedLocation = null;
            int indexMarker = -1;

            // Points are visited in route order, so each flag such as posEqualOrCrossed ends on
            // the last point before the cursor, and each path is built left to right, or right to
            // left.
            for (int j = 0; j < locations.size(); j++) {
                ApiLocation location = locations.get(j);
                double elevation = minTickValue;
                if (location.hasAltitude()) {
                    elevation = altitudeFormatter.altitudeMeasure(location.getAltitude()).getValue();
                } else if (searchAltitude) {
                    // Borrow the altitude of the next point ahead, else of the closest one behind;
                    // once nothing is found, later points without altitude are drawn at zero
                    searchAltitude = false;
                    if (locations.size() > j + 1) {
                        for (int k = j + 1; k < locations.size() - 1; k++) {
                            ApiLocation neighbour = locations.get(k);
                            if (neighbour.hasAltitude()) {
                                elevation = altitudeFormatter.altitudeMeasure(neighbour.getAltitude()).getValue();
                                searchAltitude = true;
                                break;
                            }
                        }
                    }
                    if (!searchAltitude && j > 0) {
                        for (int k = j - 1; k > 0; k--) {
                            ApiLocation neighbour = locations.get(k);
                            if (neighbour.hasAltitude()) {
                                elevation = altitudeFormatter.altitudeMeasure(neighbour.getAltitude()).getValue();
                                searchAltitude = true;
                                break;
                            }
                        }
                    }
                    if (!searchAltitude) {
                        elevation = 0;
                    }
                } else {
                    elevation = 0;
                }

                // Distance of this point from the start, in the same SHORT_DISTANCE units that
                // xStep maps to pixels.
                double xStepValue = distanceConverter.setValue(distances.get(j)).setMeasureType(DistanceType.SHORT_DISTANCE).getValue();

                float lastLineX;
                float defaultTouchX;
                if (rightToLeft) {
                    lastLineX = (float) plotLeft - (float) (xStep * xStepValue);
                    defaultTouchX = (float) plotLeft - (float) infoLegendOffset;
                } else {
                    lastLineX = (float) plotLeft + (float) (xStep * xStepValue);
                    defaultTouchX = (float) plotLeft + (float) infoLegendOffset;
                }

                float lineY = (float) (plotTop + extraHeight - (elevation - recentTickValue) * verticalStep);

                // userDistance is compared with the point's share of the route length. Every point
                // before it extends the fill, and the last such point becomes the marker position.
                if (!userDistance.isNaN() && userDistance > xStepValue / shortTotalDistance) {
                    userDistancePath.lineTo(lastLineX, lineY);
                    if (lastLineX != 0 && lineY != 0) {
                        minYValue = lineY;
                        minXValue = lastLineX;
                    }
                }

                if (touchPoint != null) {
                    // Before any touch in TOUCH_DOT mode, the cursor snaps to the last point drawn
                    // before the 25% offset.
                    if (touchPoint[0] == 0 && touchPoint[1] == 0 &&
                        interactionMode == InteractionMode.TOUCH_DOT) {

                        if (rightToLeft && defaultTouchX > lastLineX || (!rightToLeft && defaultTouchX > lastLineX)) {
                            touchPoint[0] = defaultTouchX;
                            touchPoint[1] = lineY;
                        }
                    }

                    // True once the cursor is at or past this point in the drawing direction.
                    boolean posEqualOrCrossed;

                    if (rightToLeft) {
                        posEqualOrCrossed = this.touchPoint[0] <= lastLineX;
                    } else {
                        posEqualOrCrossed = this.touchPoint[0] >= lastLineX;
                    }

                    if (withWayInfo && wayTypeInfo != null && elementIndex >= 0 && elementIndex < wayTypeInfo.getElements().size()) {
                        Element element = wayTypeInfo.getElements().get(elementIndex);
                        double start = element.getFrom() * totalDistanceReduced;
                        double end = element.getTo() * totalDistanceReduced;

                        // elementIndex only moves forward, so elements must be ordered along the
                        // route. It stops at the element whose range contains this point, or at
                        // the last element.
                        while (!((start <= xStepValue && end > xStepValue) || elementIndex >= wayTypeInfo.getElements().size() - 1)) {
                            elementIndex++;
                            if (elementIndex < wayTypeInfo.getElements().size() - 1) {
                                element = wayTypeInfo.getElements().get(elementIndex);
                                end = element.getTo() * totalDistanceReduced;
                            }
                        }

                        if (elementMap.containsKey(element.getTitle())) {
                            LegendEntry legendEntry = elementMap.get(element.getTitle());
                            int elementColor = ColorUtils.parseColorOrDefault(legendEntry != null ? legendEntry.getColor() : null, linePaint.getColor());
                            // On a colour change, the path so far is drawn in the old colour and
                            // then restarted at the previous vertex, so the line stays connected
                            // across segments.
                            if (linePaint.getColor() != elementColor) {
                                canvas.drawPath(profilePath, linePaint);
                                profilePath.reset();
                                profilePath.moveTo(lastPoint[0], lastPoint[1]);
                                linePaint.setColor(elementColor);
                            }
                        }

                        if (posEqualOrCrossed) {
                            lastLegend = elementMap.get(element.getTitle());
                        }
                    }

                    // Centres the ring on this point. The positions stored here are used by
                    // drawPoiMarkers later in this draw.
                    if (poiMarkers != null && withPois && poiMarkers.containsKey(j) && ring != null) {
                        MarkerEntry poiMarker = poiMarkers.get(j);
                        if (poiMarker != null) {
                            poiMarker.position = new Point((int) lastLineX - ring.getWidth() / 2, (int) lineY - ring.getHeight() / 2);
                        }
                    }

                    if (waypointMarkers != null && withWaypoints && waypointMarkers.containsKey(j) && ring != null) {
                        MarkerEntry waypointMarker = waypointMarkers.get(j);
                        if (waypointMarker != null) {
                            waypointMarker.position = new Point((int) lastLineX - ring.getWidth() / 2, (int) lineY - ring.getHeight() / 2);
                        }
                    }

                    if (posEqualOrCrossed) {
                        cursorY = lineY;
                        selectedLocation = location;
                    }

                    // The selection fill follows the profile through the points inside the range.
                    // The first inside point also fixes the start marker's height, and the first
                    // point past the end fixes the end marker's height.
                    if (!Double.isNaN(selectionStart) && !Double.isNaN(selectionEnd)) {
                        if ((!rightToLeft && (lastLineX >= selectionStartXValue - extraPadding && lastLineX < selectionEndXValue + extraPadding))
                            || rightToLeft && (lastLineX < selectionStartXValue && lastLineX >= selectionEndXValue)) {
                            if (selectionPath.isEmpty()) {
                                selectionPath.moveTo(lastLineX, lineY);
                                startMarkerY = lineY;
                            } else {
                                selectionPath.lineTo(lastLineX, lineY);
                            }
                        }

                        if (Float.isNaN(endMarkerY)) {
                            if ((!rightToLeft && lastLineX > selectionEndXValue + extraPadding) ||
                                rightToLeft && lastLineX < selectionEndXValue) {
                                endMarkerY = lineY;
                            }
                        }

                        // A selection that ends at 1 has no point beyond it, so the last point
                        // supplies the end marker's height.
                        if (j == locations.size() - 1 && Float.isNaN(endMarkerY) && selectionEnd == 1) {
                            endMarkerY = lineY;
                        }
                    }
                    // The final point is snapped to endX so the line ends exactly at the axis end;
                    // a single-point route gets a moveTo first so the path is valid.
                    if (j == locations.size() - 1) {
                        lastLineX = (int) endX;
                        if (locations.size() - 1 == 0) {
                            profilePath.moveTo(lastLineX, lineY);
                        }
                        profilePath.lineTo(lastLineX, lineY);
                    } else {
                        if (j == 0) {
                            profilePath.moveTo(lastLineX, lineY);
                        } else {
                            profilePath.lineTo(lastLineX, lineY);
                        }
                        // Only points before the last can become the marker point, so
                        // interpolation below always has a next point to use.
                        if (posEqualOrCrossed) {
                            indexMarker = j;
                            yValueMarker = lineY;
                            xMarker = lastLineX;
                            elevationMarker = elevation;
                        }
                    }

                    lastPoint[0] = lastLineX;
                    lastPoint[1] = lineY;
                }
            }

            canvas.drawPath(profilePath, linePaint);

            // Closes the selection path down to the baseline at the end and back at the start, so
            // it fills the area under that stretch of profile.
            if (!Double.isNaN(selectionStart) && !Double.isNaN(selectionEnd)) {
                if (!selectionPath.isEmpty()) {
                    selectionPath.lineTo(selectionEndXValue, extraHeight + plotTop);
                    selectionPath.lineTo(selectionStartXValue - extraPadding, extraHeight + plotTop);
                    canvas.drawPath(selectionPath, selectionPaint);
                }

                canvas.drawBitmap(startMarkerBitmap, selectionStartXValue - startMarkerBitmap.getWidth() / 2f,
                        startMarkerY - startMarkerBitmap.getHeight() / 2f, null);
                canvas.drawBitmap(endMarkerBitmap, selectionEndXValue - endMarkerBitmap.getWidth() / 2f,
                        endMarkerY - endMarkerBitmap.getHeight() / 2f, null);
            }

            if (touchPoint != null) {
                boolean touchPointInPlotArea = rightToLeft && touchPoint[0] <= this.plotLeft && touchPoint[0] >= endX
                        || !rightToLeft && touchPoint[0] >= this.plotLeft && touchPoint[0] <= endX;

                if (touchPointInPlotArea && indexMarker != -1 && locations.size() > indexMarker
                    && interactionMode != InteractionMode.NONE && interactionMode != InteractionMode.OPEN_EXTENDED_ELEVATION_PROFILE) {
                    // Vertical offset of the cursor, interpolated towards the next point
                    float yOffset;
                    // Between two points the cursor height is interpolated linearly. Example:
                    // marker at (100, 200) and next point at (110, 180) give a slope of -2, so a
                    // touch at x 105 yields yOffset -10 and the dot is drawn at y 190.
                    if ((rightToLeft && touchPoint[0] < xMarker
                         || !rightToLeft && touchPoint[0] > xMarker)
                        && indexMarker < locations.size() - 1) {
                        int nextIndex = indexMarker + 1;
                        double distanceX = distanceConverter.setValue(distances.get(nextIndex)).setMeasureType(DistanceType.SHORT_DISTANCE).getValue();
                        float lengthX;
                        if (rightToLeft) {
                            lengthX = (float) plotLeft - (float) (distanceX * xStep);
                        } else {
                            lengthX = (float) plotLeft + (float) (distanceX * xStep);
                        }
                        lengthX -= xMarker;
                        double currentElevation = locations.get(nextIndex).hasAltitude()
                                ? locations.get(nextIndex).getAltitude()
                                : elevationMarker;

                        double elevationOffset;
                        if (locations.get(nextIndex).hasAltitude()) {
                            elevationOffset = altitudeFormatter.altitudeMeasure(currentElevation).getValue() - minTickValue;
                        } else {
                            elevationOffset = currentElevation - minTickValue;
                        }
                        float slope = ((float) (plotTop + extraHeight - elevationOffset * verticalStep) - yValueMarker) / lengthX;
                        yOffset = (touchPoint[0] - xMarker) * slope;
                    } else {
                        yOffset = 0.0F;
                    }
                    // Inverts the altitude-to-pixel mapping to read the altitude under the cursor,
                    // and turns the pixel offset back into distance through xStep.
                    double currentElevationMarker = (extraHeight + plotTop - yValueMarker - yOffset) / verticalStep + minTickValue;
                    double currentDistance;
                    if (rightToLeft) {
                        currentDistance = (plotLeft - touchPoint[0]) / xStep;
                    } else {
                        currentDistance = (touchPoint[0] - plotLeft) / xStep;
                    }

                    // Imperial readings are turned back into meters before being given to the
                    // default formatters.
                    if (isImperial) {
                        currentDistance = ConverterFactory.getLengthConverter().feetToMeters(currentDistance);
                        currentElevationMarker = ConverterFactory.getLengthConverter().feetToMeters(currentElevationMarker);
                    }

                    String height;
                    // The two parts swap order in right-to-left mode, so altitude stays at the
                    // reading end.
                    if (rightToLeft) {
                        height = distanceConverter.formatDefault(currentDistance) + " / " + altitudeFormatter.formatAltitudeDefault(currentElevationMarker);
                    } else {
                        height = altitudeFormatter.formatAltitudeDefault(currentElevationMarker) + " / " + distanceConverter.formatDefault(currentDistance);
                    }
                    textPaint.getTextBounds(height, 0, height.length(), textBounds);
                    // Centres the label box on the cursor, keeps it 10px from the right edge, and
                    // pins it at x 10 if it would start left of 0. Example: width 1080, text 200
                    // and touch 1050 give right 970, left 868 and a final right of 1072.
                    int right = (int) touchPoint[0];
                    if (textBounds.width() / 2 + right + 10 > getMeasuredWidth()) {
                        right = getMeasuredWidth() - textBounds.width() / 2 - 10;
                    }
                    int left = right - textBounds.width() / 2 - padding;
                    if (left < 0) {
                        right = textBounds.width() + 10 + padding * 2;
                        left = 10;
                    } else {
                        right = right + textBounds.width() / 2 + padding;
                    }
                    if (right > getMeasuredWidth()) {
                        right = getMeasuredWidth();
                        left = right - textBounds.width() - padding * 2;
                    }

                    // A POI or waypoint label near the cursor replaces the altitude label;
                    // textBounds then holds that label's box, so the cursor line starts below it.
                    if (!drawPoiMarkers(ring, canvas)) {
                        int labelTop;
                        if (lastLegend != null) {
                            // With way info, the segment's legend bitmap is drawn under the
                            // reading, and the box bottom moves below the legend.
                            Bitmap legend = ElevationProfileLegendView.createLegendBitmap(getContext(), lastLegend, textBounds.width() + padding * 2);
                            float distanceYValS = plotTop - legend.getHeight() - padding - DisplayUtils.dpToPixelSize(getContext(), 10);
                            int distanceY = (int) distanceYValS;
                            labelTop = distanceY - textBounds.height();
                            canvas.drawText(height, (right - left) / 2F + left, distanceYValS, textPaint);
                            canvas.drawBitmap(legend, left, distanceYValS + padding, null);
                            textBounds.bottom = distanceY + padding + legend.getHeight();
                        } else {
                            labelTop = plotTop - textBounds.height() - padding * 2 - 10;
                            canvas.drawText(height, left + (right - left) / 2F, padding + labelTop + textBounds.height(), textPaint);
                            textBounds.bottom = padding * 2 + labelTop + textBounds.height();
                        }
                        textBounds.left = left;
                        textBounds.top = labelTop;
                        textBounds.right = right;
                    }

                    // The cursor line runs from the bottom of whichever label box was drawn down
                    // to the baseline.
                    canvas.drawLine(touchPoint[0], textBounds.bottom, touchPoint[0], extraHeight + plotTop, cursorPaint);
                    if (cursorY != 0) {
                        canvas.drawBitmap(cursorBitmap, touchPoint[0] - (cursorBitmap.getWidth() / 2f),
                                cursorY + yOffset - (cursorBitmap.getHeight() / 2f), null);
                    }
                    // Stores the top of the dot so the next touch comparisons use the dot's
                    // height.
                    touchPoint[1] = cursorY + yOffset - (cursorBitmap.getHeight() / 2f);

                    if (mapEnabled) {
                        // Called on every draw while the cursor is in the plot, so listeners
                        // receive repeated updates for the same point.
                        notifyLocationSelected(selectedLocation, height);
                    }
                    // cursorPaint switches to a stroke here to outline the label box and keeps
                    // that style for later frames.
                    cursorPaint.setStyle(Paint.Style.STROKE);
                    cursorPaint.setColor(ContextCompat.getColor(getContext(), R.color.oa_gray_3f));
                    canvas.drawRect(textBounds, cursorPaint);
                } else {
                    drawPoiMarkers(ring, canvas);
                }
            } else {
                drawPoiMarkers(ring, canvas);
            }

            // Closes the user-distance fill at the baseline below its last point and draws the
            // position marker there.
            if (!userDistance.isNaN() && !Float.isNaN(minXValue) && !Float.isInfinite(minXValue)) {
                userDistancePath.lineTo(minXValue, extraHeight + plotTop);
                canvas.drawPath(userDistancePath, userDistancePaint);
                canvas.drawBitmap(userDistanceBitmap, minXValue - userDistanceBitmap.getWidth() / 2F,
                        minYValue - userDistanceBitmap.getHeight() / 2F, null);
            }
        }
        setClickable(false);
    }


    /**
     * Accepts 0 to 100. NaN or out-of-range values clear the distance and recycle its bitmap, and
     * clearing an already-clear value does nothing. The marker bitmap is created only once and
     * reused while a value is set.
     */
    public void setUserDistance(double userDistance) {
        if (Double.isNaN(userDistance) || userDistance > 100 || userDistance < 0) {
            if (this.userDistance.isNaN()) return;
            if (userDistanceBitmap != null && !userDistanceBitmap.isRecycled()) {
                userDistanceBitmap.recycle();
            }
            userDistanceBitmap = null;
            this.userDistance = Double.NaN;
        } else {
            this.userDistance = userDistance;
            if (userDistanceBitmap == null) {
                userDistanceBitmap = MarkerFactory.createCircleMarker(getContext(), R.color.oa_map_position_color);
            }
        }
        requestLayout();
    }

    /**
     * Needs 0 <= min < max <= 1 and silently ignores any other pair. A valid range also hides POIs
     * and turns off interaction, so the cursor is no longer drawn.
     */
    public void setSelectionRange(double min, double max) {
        if (Double.isNaN(min) || Double.isNaN(max) || min >= 1 || max > 1 || min < 0 || max <= 0 || max <= min) return;
        this.selectionStart = min;
        this.selectionEnd = max;
        startMarkerBitmap = MarkerFactory.createMarker(getContext(), true);
        endMarkerBitmap = MarkerFactory.createPlainMarker(getContext());
        setWithPois(false);
        setInteractionMode(InteractionMode.NONE);
        requestLayout();
    }

    public void setData(Tour tour) {
        if (tour == null || tour.getGeoJson() == null) return;

        // Premium tours are shown only when the meta data grants the user access; otherwise the
        // view keeps its previous data.
        boolean hasValidFreeAccess = tour.getMeta() != null && tour.getMeta().getPremium() != null && tour.getMeta().getPremium().isUserAccess();

        if (tour.hasLabel(Label.PREMIUM) && !hasValidFreeAccess) return;

        // The tour's metric length, when present, is used in place of a length computed from the
        // geometry.
        setGeoJsonWithLength(tour.getGeoJson(), tour.getWayTypeInfo(), tour.getMetrics() != null ? tour.getMetrics().getLength() : 0);

        // Waypoints are placed only after processGeoJson, because placement needs the resampled
        // locations.
        if (withWaypoints && tour.getWaypoints() != null) {
            setWaypoints(tour.getWaypoints());
        }
    }

    public void setData(Track track) {
        // No way-type info is passed, so setGeoJsonWithLength builds it from the geometry.
        setGeoJsonWithLength(track.getGeoJson(), null, track.getMetrics() != null ? track.getMetrics().getLength() : 0);
    }

    public void setGeoJson(GeoJson geoJson, WayTypeInfo wayTypeInfo) {
        setGeoJsonWithLength(geoJson, wayTypeInfo, 0);
    }

    /**
     * fallbackLength 0 means the length is computed from the geometry. The points are processed
     * first, so way-type and layout changes see the new locations.
     */
    public void setGeoJsonWithLength(GeoJson geoJson, WayTypeInfo wayTypeInfo, int fallbackLength) {
        if (geoJson == null) return;

        boolean alreadyLayoutedOnce = locations != null;
        processGeoJson(geoJson, fallbackLength);

        // A view not yet laid out gets measured anyway, so relayout is requested only after a
        // first layout or when data was already present.
        if (isLaidOut() || alreadyLayoutedOnce) {
            requestLayout();
        }
        if (wayTypeInfo == null) {
            wayTypeInfo = WayTypes.buildWayTypeInfo(getContext(), geoJson);
        }
        // Way info is adopted only when the view has none or none with elements, or when the
        // legend or element counts differ. It also needs setWithWayInfo(true) to be called first.
        if (withWayInfo && (this.wayTypeInfo == null || this.wayTypeInfo.getElements().size() == 0 ||
                            this.wayTypeInfo.getLegend().size() != wayTypeInfo.getLegend().size() ||
                            this.wayTypeInfo.getElements().size() != wayTypeInfo.getElements().size())) {

            this.wayTypeInfo = wayTypeInfo;
            // Entries are keyed by title; a repeated title overwrites the older entry, and no
            // entry is ever removed.
            for (LegendEntry legendEntry : wayTypeInfo.getLegend()) {
                getElementMap().put(legendEntry.getTitle(), legendEntry);
            }
            // Room above the plot is raised to 45dp for the legend shown with the cursor label.
            if (showLabels) {
                plotTop = DisplayUtils.dpToPixelSize(getContext(), 45f);
                textPaint.getTextBounds("T", 0, 1, textBounds);
            }

            float h = textBounds.height() + DisplayUtils.dpToPixelSize(getContext(), 6)
                      + DisplayUtils.dpToPixelSize(getContext(), 16);

            textAreaHeight = (int) h;
        } else {
            // Without way info, only 6dp remains below the plot, and a non-interactive view also
            // drops the top label space.
            textAreaHeight = DisplayUtils.dpToPixelSize(getContext(), 6);

            if (interactionMode == InteractionMode.NONE) {
                plotTop = DisplayUtils.dpToPixelSize(getContext(), 6f);
            }
        }
    }

    /**
     * More than 1000 points are simplified with a tolerance of length / plot pixels / 12, at least
     * 1. Between 2 and 399 points are densified to 400; other counts are kept as they are.
     * Example: 12000 m over a 1000px plot gives tolerance 1.
     */
    private void processGeoJson(GeoJson geoJson, int fallbackLength) {
        int length = fallbackLength > 0 ? fallbackLength : (int) Math.round(GeoJsonUtils.length(geoJson));
        List<ApiLocation> locations = geoJson.joinedCoordinates();
        if (simplificationEnabled && locations.size() > 1000) {
            this.locations = GeoJsonSimplification.simplify(locations, Math.max((double) length / (ScreenSize.fromContext(getContext()).getWidth() - this.yAxisWidth - this.plotLeft) / 12, 1));
        } else {
            if (locations.size() < 400 && locations.size() > 1) {
                this.locations = GeoUtils.densifyTrack(locations, 400, (int) Math.round((double) length / (ScreenSize.fromContext(getContext()).getWidth() - this.yAxisWidth - this.plotLeft)));
            } else {
                this.locations = locations;
            }
        }

        // Receives both the original and the resampled points.
        GeoUtils.ElevationProfile elevationProfile =
                GeoUtils.buildElevationProfile(locations, this.locations);

        // Missing altitudes fall back to a 0..80 range, and a flat profile is widened by 10 so the
        // axis span is never zero.
        minAltitude = elevationProfile.hasMinAltitude() ? elevationProfile.getMinAltitude() : 0;
        maxAltitude = elevationProfile.hasMaxAltitude() ? elevationProfile.getMaxAltitude() : 80;

        if (minAltitude == maxAltitude) maxAltitude += 10;

        totalDistance = elevationProfile.hasTotalDistance() ? elevationProfile.getTotalDistance() : length;
        if (totalDistance <= 0) totalDistance = 100;

        distances = elevationProfile.getDistances();

        // Both lengths are derived from the same raw value, so shortTotalDistance must be computed
        // before totalDistance is overwritten with its scaled value.
        shortTotalDistance = distanceConverter.setValue(totalDistance).setMeasureType(DistanceType.SHORT_DISTANCE).getValue();
        totalDistance = distanceConverter.setValue(totalDistance).setMeasureType(DistanceType.SCALED_DISTANCE).getValue();

        // Altitudes are converted only when the unit system resolves to imperial for the default
        // locale.
        if (unitSystem.resolve(Locale.getDefault()) == UnitSystem.IMPERIAL) {
            minAltitude = altitudeFormatter.altitudeMeasure(minAltitude).getValue();
            maxAltitude = altitudeFormatter.altitudeMeasure(maxAltitude).getValue();
        }
    }

    public void setWithWayInfo(boolean value) {
        withWayInfo = value;
        // Way-type colouring uses a thicker 1.5dp line, and turning the flag off leaves the width
        // unchanged.
        if (withWayInfo) {
            updateStrokeWidth();
        }
    }

    /**
     * Static views recompute their axes only when the width changes or setLegendHeight is called.
     */
    public void setStatic(boolean value) {
        isStatic = value;
    }

    private void updateStrokeWidth() {
        linePaint.setStrokeWidth(DisplayUtils.dpToPixelSize(getContext(), 1.5f));
    }

    public void setHasMapEnabled(boolean mapEnabled) {
        this.mapEnabled = mapEnabled;
    }

    public HashMap<String, LegendEntry> getElementMap() {
        if (elementMap == null) {
            elementMap = new HashMap<>();
        }
        return elementMap;
    }

    /**
     * onMeasure recomputes plotLeft, so this value only affects the resampling tolerance in
     * processGeoJson before the first measure.
     */
    public void setYAxisLayout(int yAxisWidth, int paddingRight) {
        this.yAxisWidth = yAxisWidth;
        plotLeft = paddingRight;
    }

    public void setExtendedElevationProfile(boolean value) {
        extendedProfile = value;
    }

    /**
     * POI rings are drawn over a transparent background; turning the flag off does not restore the
     * white one.
     */
    public void setWithPois(boolean value) {
        this.withPois = value;
        if (this.withPois) {
            setBackgroundColor(getResources().getColor(R.color.oa_transparent));
        }
    }

    public void setWithWaypoints(boolean value) {
        this.withWaypoints = value;
        if (this.withWaypoints) {
            setBackgroundColor(getResources().getColor(R.color.oa_transparent));
        }
    }

    /**
     * Maps each waypoint to the index of its nearest location, keeping the first index on ties.
     * Two waypoints nearest to the same index keep only the later one. Positions are filled in
     * during onDraw.
     */
    public void setWaypoints(List<Waypoint> waypoints) {
        if (!withWaypoints || locations == null || locations.isEmpty()) return;

        waypointMarkers = new HashMap<>();
        for (Waypoint waypoint : waypoints) {
            ApiLocation lastLocation = locations.get(0);
            double distance = Double.NaN;
            int index = 0;
            for (int i = 0; i < locations.size(); i++) {
                double distanceToPoi = waypoint.getPoint().distanceTo(locations.get(i));
                if (Double.isNaN(distance)) {
                    distance = distanceToPoi;
                    lastLocation = locations.get(i);
                    continue;
                }
                if (distanceToPoi < distance) {
                    distance = distanceToPoi;
                    index = i;
                }
                lastLocation = locations.get(i);
            }
            waypointMarkers.put(index, new MarkerEntry(null, waypoint));
        }
        requestLayout();
    }

    public void setPois(List<OoiSnippet> pois) {
        // Loads only once: after a successful call, later lists are ignored.
        if (!withPois || poisLoaded || locations == null || locations.isEmpty()) return;

        poiMarkers = new HashMap<>();
        for (OoiSnippet snippet : pois) {
            ApiLocation lastLocation = locations.get(0);
            double distance = Double.NaN;
            int index = 0;
            for (int i = 0; i < locations.size(); i++) {
                double distanceToPoi = snippet.getPoint().distanceTo(locations.get(i));
                if (Double.isNaN(distance)) {
                    distance = distanceToPoi;
                    lastLocation = locations.get(i);
                    continue;
                }
                if (distanceToPoi < distance) {
                    distance = distanceToPoi;
                    index = i;
                }
                lastLocation = locations.get(i);
            }
            poiMarkers.put(index, new MarkerEntry(null, snippet));
        }
        this.poisLoaded = true;
        requestLayout();
    }

    /**
     * position stays null until onDraw has drawn the matching location; until then drawPoiLabel
     * skips the entry.
     */
    class MarkerEntry {
        private OoiSnippet snippet;
        private Waypoint waypoint;
        private Point position;

        MarkerEntry(Point position, OoiSnippet snippet) {
            this.position = position;
            this.snippet = snippet;
        }

        MarkerEntry(Point position, Waypoint waypoint) {
            this.position = position;
            this.waypoint = waypoint;
        }

        /**
         * True only for entries built from a waypoint; snippet entries leave waypoint null.
         */
        public boolean isWaypoint() {
            return this.waypoint != null && this.snippet == null;
        }
    }

    /**
     * Draws every positioned ring but at most one label, the first one found under the cursor.
     * HashMap order is unspecified, so which label wins among overlapping markers is not fixed.
     * Returns whether a label was drawn.
     */
    private boolean drawPoiMarkers(Bitmap marker, Canvas canvas) {
        if ((!withPois || !poisLoaded) && !withWaypoints) return false;
        float extraPadding = DisplayUtils.dpToPx(getContext(), 2f);
        Rect subtitleBounds = new Rect();
        Rect titleBounds = new Rect();
        boolean drawing = false;
        if (poiMarkers != null) {
            for (Map.Entry<Integer, MarkerEntry> poi : poiMarkers.entrySet()) {
                drawing = drawPoiLabel(poi, drawing, marker, canvas, extraPadding, subtitleBounds, titleBounds);
            }
        }

        if (waypointMarkers != null) {
            for (Map.Entry<Integer, MarkerEntry> waypoint : waypointMarkers.entrySet()) {
                drawing = drawPoiLabel(waypoint, drawing, marker, canvas, extraPadding, subtitleBounds, titleBounds);
            }
        }
        return drawing;
    }

    /**
     * Shows a label when the cursor lies within 6dp of the ring, and only if no label was drawn
     * before. Waypoints show their title on the first line with an empty bold line; snippets show
     * category and region above a bold title. The label's box is written into textBounds for the
     * cursor line.
     */
    private boolean drawPoiLabel(Map.Entry<Integer, MarkerEntry> marker, boolean drawing, Bitmap ring, Canvas canvas, float extraPadding, Rect subtitleBounds, Rect titleBounds) {
        if (marker.getValue().position != null) {
            if (ring != null) {
                canvas.drawBitmap(ring, marker.getValue().position.x, marker.getValue().position.y, linePaint);
            }

            if (touchPoint[0] > marker.getValue().position.x - DisplayUtils.dpToPixelSize(getContext(), 6)
                && ring != null && touchPoint[0] < marker.getValue().position.x + ring.getWidth() + DisplayUtils.dpToPixelSize(getContext(), 6)
                && textBounds != null && !drawing) {
                String categorySpace = null;
                String regionSpace;
                String title;
                String region;
                if (marker.getValue().isWaypoint()) {
                    region = marker.getValue().waypoint.getTitle();
                    title = "";
                } else {
                    categorySpace = marker.getValue().snippet.getCategory() != null ? marker.getValue().snippet.getCategory().getTitle() : null;
                    regionSpace = marker.getValue().snippet.getPrimaryRegion() != null ? marker.getValue().snippet.getPrimaryRegion().getTitle() : null;
                    title = marker.getValue().snippet.getTitle();
                    region = regionSpace;
                }
                categorySpace = categorySpace == null ? "" : categorySpace;
                regionSpace = region == null ? "" : region;
                // Category and region are joined with a bullet, and their order is reversed in
                // right-to-left mode.
                if (rightToLeft) {
                    if (!regionSpace.isEmpty() && !categorySpace.isEmpty()) {
                        regionSpace += " \u2022 " + categorySpace;
                    } else {
                        regionSpace += categorySpace;
                    }
                } else if (!categorySpace.isEmpty() && !regionSpace.isEmpty()) {
                    regionSpace = categorySpace + " \u2022 " + regionSpace;
                } else {
                    regionSpace = categorySpace + regionSpace;
                }

                ScreenSize screenSize = ScreenSize.fromContext(getContext());
                float middle;
                float y;
                float baseLinePosition;
                int horizontalPosition;
                TextPaint tp = new TextPaint(textPaint);
                // Both lines are shortened with an ellipsis to fit the screen width minus the
                // margins.
                regionSpace = TextUtils.ellipsize(regionSpace, tp, screenSize.getWidth() - extraPadding * 2 - DisplayUtils.dpToPixelSize(getContext(), 10), TextUtils.TruncateAt.END).toString();
                textPaint.getTextBounds(regionSpace, 0, regionSpace.length(), subtitleBounds);

                // Fake bold is switched on only to measure and draw the title, then switched off
                // again, because textPaint is shared with the axis labels.
                textPaint.setFakeBoldText(true);
                tp = new TextPaint(textPaint);
                title = TextUtils.ellipsize(title, tp,
                        screenSize.getWidth() - extraPadding * 2 - DisplayUtils.dpToPixelSize(getContext(), 10),
                        TextUtils.TruncateAt.END).toString();

                textPaint.getTextBounds(title, 0, title.length(), titleBounds);
                textPaint.setFakeBoldText(false);

                baseLinePosition = (float) (plotTop - DisplayUtils.dpToPixelSize(getContext(), 5)) -
                                   (float) (titleBounds.height() * 1.3) - extraPadding * 2;
                y = baseLinePosition;

                float width = Math.max(titleBounds.width(), subtitleBounds.width());
                // The label is pushed left if it would run past the screen edge, centred on the
                // cursor when it fits, or pinned 5dp from the left edge otherwise.
                if (touchPoint[0] + subtitleBounds.width() / 2f + extraPadding * 2 > screenSize.getWidth()) {
                    textBounds.left = (int) (screenSize.getWidth() - width - extraPadding * 2 - DisplayUtils.dpToPixelSize(getContext(), 5));
                    textBounds.left = textBounds.left < 0 ? DisplayUtils.dpToPixelSize(getContext(), 5) : textBounds.left;
                    middle = textBounds.left + (textBounds.left + width + extraPadding * 2 - textBounds.left) / 2;
                    horizontalPosition = (int) middle;
                } else if (touchPoint[0] - width / 2f - extraPadding > 0) {
                    textBounds.left = (int) (touchPoint[0] - width / 2f - extraPadding);
                    horizontalPosition = (int) touchPoint[0];
                } else {
                    textBounds.left = DisplayUtils.dpToPixelSize(getContext(), 5);
                    horizontalPosition = (int) (textBounds.left + (width / 2) + extraPadding);
                }

                canvas.drawText(regionSpace, horizontalPosition, y, textPaint);
                textPaint.setFakeBoldText(true);
                canvas.drawText(title, horizontalPosition, y + titleBounds.height() + extraPadding, textPaint);
                textPaint.setFakeBoldText(false);
                textBounds.top = (int) (y - subtitleBounds.height() - extraPadding);
                textBounds.right = (int) (textBounds.left + width + extraPadding * 2);
                textBounds.bottom = (int) (textBounds.top + subtitleBounds.height() + titleBounds.height() * 1.3 + 3 * extraPadding);

                drawing = true;
            }
        }
        return drawing;
    }

    /**
     * Clears extraHeight and lastMeasuredWidth so the next pass rebuilds the axes with the new
     * legend height, even for static views.
     */
    public void setLegendHeight(int legendHeight) {
        this.legendHeight = legendHeight;
        this.extraHeight = 0;
        this.lastMeasuredWidth = 0;
        requestLayout();
    }

    /**
     * Left empty because the view has no children to place.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
