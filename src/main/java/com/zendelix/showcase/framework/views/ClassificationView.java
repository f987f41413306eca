/*
 * Shows a label beside six circle images and tints circles 1 to N with the active color and the
 * rest gray, where N is the classification. Setting a non-null listener switches to interactive
 * mode: tapping a circle selects that level, or clears it to 0 when it is already selected, then
 * notifies the listener and recolors. Layout weights swap between modes, with the label taking 0.7
 * normally and the circles 0.7 when interactive.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

public class ClassificationView extends LinearLayout {
    /**
     * A color resource id, not a color value; colorForLevel resolves it.
     */
    private int activeColor;
    private int classification = 0;
    private boolean interactive = false;
    /**
     * Holds only the last tapped level: -1 before any tap and 0 after a tap clears it.
     * setClassification does not update it.
     */
    private int selected = -1;
    private TextView label;
    private ImageView[] circles;
    private LinearLayout circleGroup;
    private ClassificationListener listener;

    public ClassificationView(Context context) {
        super(context);
        initView(context, null);
    }

    public ClassificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_classification, this);

        // Six circles in order, so circles[i] stands for level i + 1.
        circles = new ImageView[6];
        circles[0] = findViewById(R.id.circle_one);
        circles[1] = findViewById(R.id.circle_two);
        circles[2] = findViewById(R.id.circle_three);
        circles[3] = findViewById(R.id.circle_four);
        circles[4] = findViewById(R.id.circle_five);
        circles[5] = findViewById(R.id.circle_six);
        activeColor = R.color.customer_colors__group_b;

        circleGroup = findViewById(R.id.classification_view_circle_group);
        label = findViewById(R.id.classification_view_text_label);
        // With width 0, the weights split the row 0.7 to 0.3 between label and circles.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.7f));
        circleGroup.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3f));
        // Reads android:text. For the no-attribute constructor the set is null and no text is
        // found.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        if (text != null) {
            label.setText(text.toString());
        }

        a.recycle();
    }

    public void setActiveColor(int colorId) {
        activeColor = colorId;
    }

    public int getClassification() {
        return classification;
    }

    public void setClassification(int classification) {
        // A value outside 0..6 hides every circle and keeps the stored classification. A later
        // valid call makes them visible again.
        if (classification < 0 || classification > 6) {
            for (ImageView imageView : circles) {
                imageView.setVisibility(View.GONE);
            }
            return;
        }

        this.classification = classification;
        // For example, 4 colors circles 1 to 4 with the active color and 5 and 6 gray, while 0
        // leaves all six gray.
        for (int i = 0; i < circles.length; i++) {
            circles[i].setVisibility(View.VISIBLE);
            circles[i].setColorFilter(colorForLevel(i + 1), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * The level is 1-based and compared with the current classification.
     */
    private int colorForLevel(int level) {
        return ContextCompat.getColor(getContext(), level <= classification ? activeColor : R.color.oa_gray_e7);
    }

    public void setTextLabel(String text) {
        label.setText(text);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;

        if (interactive) {
            // Interactive mode gives the circles the larger share. It also resets the active color
            // to the default, replacing any earlier setActiveColor.
            circleGroup.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.7f
            ));
            label.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.3f
            ));
            // 14 dp of vertical padding on each circle gives a larger tap area. Turning
            // interactive mode off does not remove this padding.
            int padding = DisplayUtils.dpToPixelSize(getContext(), 14);
            setActiveColor(R.color.customer_colors__group_b);
            for (int i = 0; i < circles.length; i++) {
                final int level = i + 1;
                circles[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the selected level again clears it to 0, and any other tap
                        // selects that level. For example, with 3 selected, tapping 3 gives 0 and
                        // tapping 5 gives 5. The listener is notified before the circles are
                        // recolored.
                        selected = selected == level ? 0 : level;
                        if (listener != null) {
                            listener.onClassificationChanged(selected);
                        }
                        setClassification(selected);
                    }
                });
                circles[i].setPadding(0, padding, 0, padding);
                circles[i].setColorFilter(colorForLevel(level), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            label.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.7f
            ));
            circleGroup.setLayoutParams(new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.3f
            ));
            setActiveColor(R.color.customer_colors__group_b);
            for (int i = 0; i < circles.length; i++) {
                // Removes the click handlers so the circles become display-only.
                circles[i].setOnClickListener(null);
                circles[i].setColorFilter(colorForLevel(i + 1), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    public void setListener(ClassificationListener listener) {
        // A null listener turns interactive mode off. Interactive mode is set before the field is
        // assigned, but the field is read only when a tap happens.
        setInteractive(listener != null);
        this.listener = listener;
    }

    public interface ClassificationListener {
        void onClassificationChanged(int selected);
    }
}
