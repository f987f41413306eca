/*
 * Shows twelve month labels whose backgrounds mark which months of a Season are fully or partly in
 * season, and can let the user toggle months by tapping them. setSeason turns each month's state
 * and its neighbours' states into flags, then picks a background shape so that adjacent in-season
 * months join up visually, mirrored for right-to-left layouts. configure picks the mode: it seeds
 * the season if none is held, attaches or clears the tap handlers, and redraws. A tap builds a new
 * Season through newBuilder with one month changed, redraws, and reports the result to the
 * listener. The fill and text colours resolved in applyColors are read by every redraw, so they
 * must be set before setSeason runs; initView makes sure of this.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.format.DateFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Season;
import com.zendelix.showcase.framework.DebugLog;

public class SeasonsView extends LinearLayout {

    /**
     * Index 0 is January through 11 for December, matching the indexes passed to setMonthStates
     * and onMonthClicked.
     */
    private TextView[] monthViews;
    /**
     * The season last drawn; null until setSeason or configure runs, and replaced on every tap.
     */
    private Season season;
    /**
     * Resolved ARGB colour ints, not resource ids, set by applyColors and used to tint both
     * circles and every month background.
     */
    private int fillColor;
    private int textColor;
    /**
     * Only one listener is held; setListener replaces it, and while it is null taps update the
     * view without reporting.
     */
    private OnSeasonsChangedListener listener;
    private LinearLayout legendLayout;
    private View secondLabel;
    private ImageView circleOne;
    private ImageView circleTwo;

    /**
     * In configure, STATIC clears tap handling and shows the second label; TWO_STATE_TOGGLE cycles
     * between NO and YES; THREE_STATE_TOGGLE cycles through NO, YES and PARTLY and also shows the
     * second label.
     */
    public enum Mode {
        STATIC,
        TWO_STATE_TOGGLE,
        THREE_STATE_TOGGLE
    }

    /**
     * Called after each tap with the new Season, which is already drawn when the call arrives.
     */
    public interface OnSeasonsChangedListener {
        void onSeasonsChanged(Season season);
    }

    public SeasonsView(Context context) {
        super(context);
        initView(context, null);
    }

    public SeasonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    /**
     * Inflates view_seasons into this view and gives each month label a short formatted month as
     * its text and the full month name as its content description for screen readers. It then
     * caches the labels, the legend and the circles.
     */
    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_seasons, this);

        TextView janText = findViewById(R.id.text_jan);
        TextView febText = findViewById(R.id.text_feb);
        TextView marText = findViewById(R.id.text_mar);
        TextView aprText = findViewById(R.id.text_apr);
        TextView mayText = findViewById(R.id.text_may);
        TextView junText = findViewById(R.id.text_jun);
        TextView julText = findViewById(R.id.text_jul);
        TextView augText = findViewById(R.id.text_aug);
        TextView sepText = findViewById(R.id.text_sep);
        TextView octText = findViewById(R.id.text_oct);
        TextView novText = findViewById(R.id.text_nov);
        TextView decText = findViewById(R.id.text_dec);

        // Month indexes passed to the formatter are zero-based, from 0 for January to 11 for
        // December.
        DateFormatter formatter = FormatterFactory.fromContext(context).createDateFormatter();

        janText.setText(formatter.formatMonthNumber(0));
        febText.setText(formatter.formatMonthNumber(1));
        marText.setText(formatter.formatMonthNumber(2));
        aprText.setText(formatter.formatMonthNumber(3));
        mayText.setText(formatter.formatMonthNumber(4));
        junText.setText(formatter.formatMonthNumber(5));
        julText.setText(formatter.formatMonthNumber(6));
        augText.setText(formatter.formatMonthNumber(7));
        sepText.setText(formatter.formatMonthNumber(8));
        octText.setText(formatter.formatMonthNumber(9));
        novText.setText(formatter.formatMonthNumber(10));
        decText.setText(formatter.formatMonthNumber(11));

        janText.setContentDescription(formatter.monthName(0));
        febText.setContentDescription(formatter.monthName(1));
        marText.setContentDescription(formatter.monthName(2));
        aprText.setContentDescription(formatter.monthName(3));
        mayText.setContentDescription(formatter.monthName(4));
        junText.setContentDescription(formatter.monthName(5));
        julText.setContentDescription(formatter.monthName(6));
        augText.setContentDescription(formatter.monthName(7));
        sepText.setContentDescription(formatter.monthName(8));
        octText.setContentDescription(formatter.monthName(9));
        novText.setContentDescription(formatter.monthName(10));
        decText.setContentDescription(formatter.monthName(11));

        monthViews = new TextView[]{janText, febText, marText, aprText, mayText, junText, julText, augText, sepText, octText, novText, decText};
        legendLayout = findViewById(R.id.seasons_legend);
        secondLabel = findViewById(R.id.seasons_view_second_label);

        circleOne = findViewById(R.id.circle_one);
        circleTwo = findViewById(R.id.circle_two);
        // The second circle gets the same tint as the first but is drawn at 48% opacity.
        circleTwo.setAlpha(0.48000002f);

        // Must run here, before any setSeason call, because updateMonthView reads fillColor and
        // textColor and both stay 0 until this sets them.
        applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);
    }

    /**
     * The text colour resource comes first and the fill colour resource second. Both are resolved
     * through the view's context, and the circles are then tinted by multiplying their pixels with
     * the fill colour.
     */
    private void applyColors(int textColor, int color) {
        fillColor = ContextCompat.getColor(getContext(), color);
        this.textColor = ContextCompat.getColor(getContext(), textColor);

        circleOne.setColorFilter(fillColor, PorterDuff.Mode.MULTIPLY);
        circleTwo.setColorFilter(fillColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * season must not be null, because its getters are called directly. Each month is drawn from
     * its own state and the states of its neighbours. The neighbour is passed as null before
     * January and July and after June and December, so June and July are never joined and the year
     * is drawn as two runs of six months.
     */
    public void setSeason(Season season) {
        this.season = season;

        setMonthStates(0, season.getJanuary(), null, season.getFebruary());
        setMonthStates(1, season.getFebruary(), season.getJanuary(), season.getMarch());
        setMonthStates(2, season.getMarch(), season.getFebruary(), season.getApril());
        setMonthStates(3, season.getApril(), season.getMarch(), season.getMay());
        setMonthStates(4, season.getMay(), season.getApril(), season.getJune());
        setMonthStates(5, season.getJune(), season.getMay(), null);
        setMonthStates(6, season.getJuly(), null, season.getAugust());
        setMonthStates(7, season.getAugust(), season.getJuly(), season.getSeptember());
        setMonthStates(8, season.getSeptember(), season.getAugust(), season.getOctober());
        setMonthStates(9, season.getOctober(), season.getSeptember(), season.getNovember());
        setMonthStates(10, season.getNovember(), season.getOctober(), season.getDecember());
        setMonthStates(11, season.getDecember(), season.getNovember(), null);
    }

    /**
     * @param index The index of the month.
     * @param currentState The state of the month.
     * @param previousState The state of the previous month or null.
     * @param nextState The state of the next month or null.
     */
    private void setMonthStates(int index, Season.State currentState, Season.State previousState,
                                Season.State nextState) {
        // A null state and NO both reduce to false for the yes and partly flags, so a missing
        // month looks the same as a month that is off.
        updateMonthView(index,
                currentState != null && currentState == Season.State.YES,
                currentState != null && currentState == Season.State.PARTLY,
                previousState != null && previousState == Season.State.YES,
                previousState != null && previousState == Season.State.PARTLY,
                nextState != null && nextState == Season.State.YES,
                nextState != null && nextState == Season.State.PARTLY);
    }

    /**
     * Picks the label background from the month's flags. A YES month is drawn at full opacity, and
     * its shape depends on whether each neighbour is YES, PARTLY or neither. For example, YES
     * before, YES now and NO after in a left-to-right layout gives label_half_right. A PARTLY
     * month uses opacity 153 and only checks whether each neighbour is in season at all. A month
     * that is neither gets grey text and no background.
     */
    private void updateMonthView(int index, boolean isYes, boolean isPartly, boolean previousYes,
                                 boolean previousPartly, boolean nextYes, boolean nextPartly) {
        TextView view = monthViews[index];
        // When true, each left drawable below is swapped for its right counterpart and the other
        // way round, so the shape still faces the same neighbouring month in reading order.
        boolean isRtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
        int grey = ContextCompat.getColor(getContext(), R.color.oa_gray);
        // 255 × 0.6 truncates to 153, about 60% opacity, used for PARTLY months.
        int alpha = (int) (255f * 0.6f);

        if (isYes) {
            if (previousYes) {
                if (nextYes) {
                    applyLabelDrawable(view, R.drawable.label_full, fillColor, 255);
                } else if (nextPartly) {
                    if (isRtl) {
                        applyLabelDrawable(view, R.drawable.label_half_left_transparent, fillColor, 255);
                    } else {
                        applyLabelDrawable(view, R.drawable.label_half_right_transparent, fillColor, 255);
                    }
                } else {
                    if (isRtl) {
                        applyLabelDrawable(view, R.drawable.label_half_left, fillColor, 255);
                    } else {
                        applyLabelDrawable(view, R.drawable.label_half_right, fillColor, 255);
                    }
                }
            } else if (previousPartly) {
                if (nextYes) {
                    if (isRtl) {
                        applyLabelDrawable(view, R.drawable.label_half_right_transparent, fillColor, 255);
                    } else {
                        applyLabelDrawable(view, R.drawable.label_half_left_transparent, fillColor, 255);
                    }
                } else if (nextPartly) {
                    applyLabelDrawable(view, R.drawable.label_oval_transparent, fillColor, 255);
                } else {
                    if (isRtl) {
                        applyLabelDrawable(view, R.drawable.label_oval_right_transparent, fillColor, 255);
                    } else {
                        applyLabelDrawable(view, R.drawable.label_oval_left_transparent, fillColor, 255);
                    }
                }
            } else {
                if (nextYes) {
                    if (isRtl) {
                        applyLabelDrawable(view, R.drawable.label_half_right, fillColor, 255);
                    } else {
                        applyLabelDrawable(view, R.drawable.label_half_left, fillColor, 255);
                    }
                } else if (nextPartly) {
                    if (isRtl) {
                        applyLabelDrawable(view, R.drawable.label_oval_left_transparent, fillColor, 255);
                    } else {
                        applyLabelDrawable(view, R.drawable.label_oval_right_transparent, fillColor, 255);
                    }
                } else {
                    // With no in-season neighbour on either side, the month gets a standalone
                    // oval.
                    applyLabelDrawable(view, R.drawable.label_oval, fillColor, 255);
                }
            }
            view.setTextColor(textColor);
        } else if (isPartly) {
            // Unlike YES months, PARTLY months treat a YES neighbour and a PARTLY neighbour the
            // same way. Example: NO, PARTLY, YES in a left-to-right layout reaches the third
            // branch and gets label_half_left at opacity 153.
            if ((previousYes || previousPartly) && (nextYes || nextPartly)) {
                applyLabelDrawable(view, R.drawable.label_full, fillColor, alpha);
            } else if ((previousYes || previousPartly) && (!nextYes && !nextPartly)) {
                if (isRtl) {
                    applyLabelDrawable(view, R.drawable.label_half_left, fillColor, alpha);
                } else {
                    applyLabelDrawable(view, R.drawable.label_half_right, fillColor, alpha);
                }
            } else if ((!previousYes && !previousPartly) && (nextYes || nextPartly)) {
                if (isRtl) {
                    applyLabelDrawable(view, R.drawable.label_half_right, fillColor, alpha);
                } else {
                    applyLabelDrawable(view, R.drawable.label_half_left, fillColor, alpha);
                }
            } else {
                applyLabelDrawable(view, R.drawable.label_oval, fillColor, alpha);
            }
            view.setTextColor(textColor);
        } else {
            view.setTextColor(grey);
            // Clears any drawable left from an earlier state, so turning a month off removes its
            // highlight.
            view.setBackground(null);
        }
    }

    /**
     * Each call loads the drawable from resources, multiplies its pixels by the colour, sets the
     * given alpha (0 to 255) and installs it as the background.
     */
    private void applyLabelDrawable(TextView view, int drawableId, int color, int alpha) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableId);
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        drawable.setAlpha(alpha);
        view.setBackground(drawable);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden label takes no space in the layout.
     */
    public void setSecondLabelVisible(boolean show) {
        if(show){
            secondLabel.setVisibility(VISIBLE);
        } else {
            secondLabel.setVisibility(GONE);
        }
    }

    public void setLegendVisible(boolean show) {
        if(show){
            legendLayout.setVisibility(VISIBLE);
        } else {
            legendLayout.setVisibility(GONE);
        }
    }

    /**
     * Configures the toggle behaviour of the month views of the {@link SeasonsView}.
     *
     * @param mode   The toggle mode of the month views.
     * @param season The initial {@link Season} value, used if none is set yet.
     * @return The resulting {@link Season}.
     */
    public Season configure(Mode mode, Season season) {
        // A season already held takes priority over the argument, which is used only when nothing
        // is held yet. If both are null, a default season is built from the month states listed
        // below.
        if (this.season == null && season != null) {
            this.season = season;
        } else if (this.season == null) {
            this.season = Season.builder()
                    .january(Season.State.NO)
                    .february(Season.State.NO)
                    .march(Season.State.NO)
                    .may(Season.State.NO)
                    .june(Season.State.NO)
                    .july(Season.State.NO)
                    .august(Season.State.NO)
                    .september(Season.State.NO)
                    .october(Season.State.NO)
                    .november(Season.State.NO)
                    .december(Season.State.NO)
                    .build();
        }

        // Converts 8 dp to pixels for the current display; the value pads the top and bottom of
        // each clickable month.
        int verticalPadding = DisplayUtils.dpToPixelSize(getContext(), 8.0f);
        // Resets first, so a later call with TWO_STATE_TOGGLE hides a label that an earlier call
        // showed.
        setSecondLabelVisible(false);

        switch (mode) {
            // There is no break, so this case falls through into TWO_STATE_TOGGLE. Three-state
            // mode therefore gets the same colours, padding and click handlers, and differs only
            // in the visible second label and in the mode the handlers capture.
            case THREE_STATE_TOGGLE:
                setSecondLabelVisible(true);

            case TWO_STATE_TOGGLE:
                applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);

                for (int i = 0; i < monthViews.length; i++) {
                    monthViews[i].setPadding(0, verticalPadding, 0, verticalPadding);
                    // Copied into an effectively final local, so each lambda captures its own
                    // month index instead of the loop variable.
                    final int index = i;
                    monthViews[i].setOnClickListener(v -> onMonthClicked(index, mode, v));
                }

                break;
            case STATIC:
                applyColors(R.color.customer_colors__group_b_text, R.color.customer_colors__group_b);

                // Clearing the listener removes any tap handling set by an earlier toggle
                // configure.
                for (TextView tv : monthViews) {
                    tv.setOnClickListener(null);
                    setSecondLabelVisible(true);
                }

                break;
        }

        // Redraws with whichever season was kept or created above and returns that same instance,
        // so the caller gets the starting value.
        setSeason(this.season);

        return this.season;
    }

    /**
     * Builds a new Season from the current one with only the tapped month's state advanced, stores
     * it, redraws all twelve labels and then notifies the listener. An index outside 0 to 11
     * changes no month but still redraws and notifies.
     */
    private void onMonthClicked(int index, Mode mode, View view) {
        switch (index) {
            case 0:
                season = season.newBuilder()
                        .january(nextState(mode, season.getJanuary()))
                        .build();
                break;
            case 1:
                season = season.newBuilder()
                        .february(nextState(mode, season.getFebruary()))
                        .build();
                break;
            case 2:
                season = season.newBuilder()
                        .march(nextState(mode, season.getMarch()))
                        .build();
                break;
            case 3:
                season = season.newBuilder()
                        .april(nextState(mode, season.getApril()))
                        .build();
                break;
            case 4:
                season = season.newBuilder()
                        .may(nextState(mode, season.getMay()))
                        .build();
                break;
            case 5:
                season = season.newBuilder()
                        .june(nextState(mode, season.getJune()))
                        .build();
                break;
            case 6:
                season = season.newBuilder()
                        .july(nextState(mode, season.getJuly()))
                        .build();
                break;
            case 7:
                season = season.newBuilder()
                        .august(nextState(mode, season.getAugust()))
                        .build();
                break;
            case 8:
                season = season.newBuilder()
                        .september(nextState(mode, season.getSeptember()))
                        .build();
                break;
            case 9:
                season = season.newBuilder()
                        .october(nextState(mode, season.getOctober()))
                        .build();
                break;
            case 10:
                season = season.newBuilder()
                        .november(nextState(mode, season.getNovember()))
                        .build();
                break;
            case 11:
                season = season.newBuilder()
                        .december(nextState(mode, season.getDecember()))
                        .build();
                break;
        }
        // The redraw comes before the callback, so the listener already sees a view that matches
        // the season it receives.
        setSeason(season);
        if (listener != null) {
            listener.onSeasonsChanged(season);
        }
    }

    /**
     * Maps a month's state to its state after one tap. A null state becomes NO. In
     * TWO_STATE_TOGGLE, YES and NO swap and PARTLY becomes NO. In THREE_STATE_TOGGLE the cycle
     * runs NO to YES to PARTLY and back to NO. Any other mode logs an error and returns null.
     */
    private Season.State nextState(Mode mode, Season.State state) {
        if (state == null) {
            return Season.State.NO;
        } else {
            if (mode == Mode.TWO_STATE_TOGGLE) {
                switch (state) {
                    case YES:
                        return Season.State.NO;
                    case NO:
                        return Season.State.YES;
                }
            } else if (mode == Mode.THREE_STATE_TOGGLE) {
                switch (state) {
                    case YES:
                        return Season.State.PARTLY;
                    case NO:
                        return Season.State.YES;
                    case PARTLY:
                        return Season.State.NO;
                }
            } else {
                DebugLog.logError(getClass().getName(), "The current SeasonsView.Mode '" + mode.toString() + "' is not supported yet!");
                return null;
            }

            // Reached only when the switch above has no matching case, such as PARTLY in two-state
            // mode.
            return Season.State.NO;
        }
    }

    public void setListener(OnSeasonsChangedListener listener) {
        this.listener = listener;
    }
}
