/*
 * Shows a card holding a single line of text with an optional drawable beside it, and shows or
 * hides the card either at once (type 0), by scaling (type 1) or by sliding down (type 2). Styled
 * attributes are read by index while the view is built. setVisibleAnimated updates the visible
 * flag before createAnimator reads it, and the showing and hiding flags keep a running animation
 * from being restarted. Public setters clear textPristine, so restored state fills in text and
 * image only when nothing was set after construction. The setClickable override ties clickability
 * to the visible flag.
 */
package com.zendelix.showcase.framework.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.zendelix.erzgebirge.R;
import com.zendelix.showcase.ResourceIds;

public class CardTextView extends CardView {

    /**
     * Inner text view from the inflated layout; every text, color, typeface and drawable setter
     * delegates to it.
     */
    private TextView textView;

    /**
     * Last id passed to setImageResource, where 0 means none; written into the saved state.
     */
    private int imageResource;

    /**
     * Target visibility. It changes as soon as setVisibleAnimated is called, while a hide
     * animation may still be running, and it gates every setClickable call.
     */
    private boolean visible;

    /**
     * True while a show animation runs; its listener clears it on end or cancel.
     */
    private boolean showing;
    /**
     * True while a hide animation runs; its listener clears it on end or cancel.
     */
    private boolean hiding;

    /**
     * Set to false when text or image has already been set/restored so that they aren't restored when the state is restored.
     */
    private boolean textPristine;


    // ----------------------------------------------------------------------------------------------------------------
    // Constructor and initialization
    // ----------------------------------------------------------------------------------------------------------------

    public CardTextView(Context context) {
        super(context);
        // A null attribute set skips the styled-attribute block, so only defaults apply.
        initView(context, null);
    }

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflates into this card; it must come before the findViewById lookups below.
        inflate(getContext(), R.layout.view_card_text_view, this);

        textView = findViewById(R.id.card_text_view_text);
        textView.setSingleLine();

        // Taken from the visibility the superclass constructor applied. It has to be set before
        // setClickable, because the override combines the flag with the argument, so a card that
        // starts hidden also starts not clickable.
        visible = getVisibility() == View.VISIBLE;
        setClickable(visible);

        // The theme's selectable-item background is applied as the foreground only on API 23 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(com.zendelix.erzgebirge.R.attr.selectableItemBackground, outValue, true);
            setForeground(
                ResourcesCompat.getDrawable(
                    getContext().getResources(),
                    outValue.resourceId,
                    getContext().getTheme()
                )
            );
        }

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CardTextView);

            // Styleable indices as this code uses them: 2 is the text, 4 the max width, 3 the text
            // color, 0 the image and 1 the drawable padding. A null or zero value is skipped and
            // the layout default stays.
            CharSequence text = a.getText(2);
            if (text != null) {
                textView.setText(text);
            }

            int maxWidth = a.getDimensionPixelSize(4, 0);
            if (maxWidth != 0) {
                textView.setMaxWidth(maxWidth);
            }

            // A color of 0, which is fully transparent black, counts as unset and cannot be
            // applied through XML.
            int textColor = a.getColor(3, 0);
            if (textColor != 0) {
                textView.setTextColor(textColor);
            }

            setImageResource(a.getResourceId(0, 0));

            int padding = a.getDimensionPixelSize(1, 0);
            if (padding != 0) {
                textView.setCompoundDrawablePadding(padding);
            }

            a.recycle();
        }
        // After construction the card counts as pristine, so saved text and image replace the XML
        // values on restore.
        textPristine = true;
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Accessors
    // ----------------------------------------------------------------------------------------------------------------

    public void setTextMaxWidth(int maxWidth) {
        textView.setMaxWidth(maxWidth);
    }

    /**
     * Clears textPristine so a later restore does not overwrite this image. A zero id stores 0 but
     * leaves any drawable already on the text view in place.
     */
    public void setImageResource(int image) {
        textPristine = false;
        imageResource = image;
        if (image != 0) {
            // Uses the resource configuration's layout direction. In right-to-left layouts the
            // drawable goes into the right slot, otherwise into the left.
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, image, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
            }
        }
    }

    /**
     * Unlike the CharSequence overload, this one does not mark the text view selected.
     */
    public void setText(int resourceId) {
        textPristine = false;
        textView.setText(resourceId);
    }

    public void setText(CharSequence text) {
        textPristine = false;
        textView.setText(text);
        // Selected state is what a single-line TextView needs to run a marquee.
        textView.setSelected(true);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTypeface(Typeface typeface) {
        // A null typeface is ignored and the current one stays.
        if (typeface == null) {
            return;
        }
        textView.setTypeface(typeface);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextColor(int textColor) {
        textView.setTextColor(textColor);
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Visibility with animation
    // ----------------------------------------------------------------------------------------------------------------


    public void setVisibleAnimated(int animationType, boolean visible) {
        setClickable(visible);
        // Asking for the current state does nothing, so repeated calls do not restart animations.
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;

        if (animationType == 0) {
            // If another show or hide operation was in progress, these need to be cancelled.
            createAnimator(animationType);
            hiding = false;
            showing = false;
            setScaleY(1.0f);
            setScaleX(1.0f);
            setTranslationY(0.0f);

            if (this.visible) {
                setScaleY(1.0f);
                setScaleX(1.0f);
                setTranslationY(0.0f);
                setVisibility(VISIBLE);
            } else {
                // The hidden card is left in the state a finished scale or slide hide would leave
                // it: scale 0 and shifted down by measured height plus paddings. INVISIBLE, not
                // GONE, keeps its place in the layout.
                setScaleY(0.0f);
                setScaleX(0.0f);
                setTranslationY(getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
                setVisibility(INVISIBLE);
            }
        } else if (this.visible) {
            // Show

            if (!showing) {
                showing = true;
                // The animator is shared per view, so this cancels any running hide. The cancelled
                // listener then clears hiding before this listener replaces it.
                createAnimator(animationType)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                showing = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                showing = false;
                            }
                        })
                        .start();
            }

            // Set after the animator is created and started, so the card ends up visible whatever
            // the cancelled hide's listener does, and the animation can be seen from its first
            // frame.
            setVisibility(VISIBLE);
        } else {
            // Hide

            if (!hiding) {
                hiding = true;
                createAnimator(animationType)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                hiding = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                hiding = false;
                                // The card becomes INVISIBLE only when the hide finishes normally,
                                // so the scale or slide plays out. A cancelled hide leaves
                                // visibility to the call that cancelled it.
                                setVisibility(INVISIBLE);
                            }
                        })
                        .start();
            }
        }

        // Applies clickability again with the new flag. For example, a show ends clickable only if
        // the caller passed true.
        setClickable(this.visible);
    }

    /**
     * Cancels whatever runs on this view's animator, then sets start values and targets from
     * this.visible, so the flag must already hold the new value. For type 0 or any unknown type
     * the animator comes back without targets.
     */
    private ViewPropertyAnimator createAnimator(int animationType) {
        ViewPropertyAnimator animator = animate();
        animator.cancel();

        switch (animationType) {
            case 1:
                // Scale in / out
                setTranslationY(0.0f);
                setScaleX(visible ? 0.0f : 1.0f);
                setScaleY(visible ? 0.0f : 1.0f);
                animator
                        .scaleY(visible ? 1.0f : 0.0f)
                        .scaleX(visible ? 1.0f : 0.0f);
                break;
            case 2:
                // Slide in / out
                setScaleX(1.0f);
                setScaleY(1.0f);
                // Slide distance is the measured height plus top and bottom padding. For example,
                // 120 + 8 + 8 = 136 px, so a show starts 136 px down and moves to 0, and a hide
                // does the reverse.
                int translationY = getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
                setTranslationY(visible ? translationY : 0);
                animator.translationY(visible ? 0 : translationY);
                break;
            default:
                break;
        }

        return animator;
    }

    @Override
    public void setClickable(boolean clickable) {
        // While the card is logically hidden it never becomes clickable; setClickable(true) then
        // passes false to the superclass.
        super.setClickable(clickable && visible);
    }


    // ----------------------------------------------------------------------------------------------------------------
    // State saving
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        CardTextViewSavedState textViewSavedState = new CardTextViewSavedState(superState);
        // Saved as a plain String, so any spans on the text are not kept.
        textViewSavedState.text = textView.getText()
                                          .toString();
        textViewSavedState.imageResource = imageResource;

        return textViewSavedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State objects of any other type go straight to the superclass.
        if (!(state instanceof CardTextViewSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        CardTextViewSavedState textViewSavedState = (CardTextViewSavedState) state;

        // Don't restore if something was already set.
        if (textPristine) {
            textView.setText(textViewSavedState.text);
            setImageResource(textViewSavedState.imageResource);
        }

        super.onRestoreInstanceState(textViewSavedState.getSuperState());
    }


    // ----------------------------------------------------------------------------------------------------------------
    // Helper classes
    // ----------------------------------------------------------------------------------------------------------------

    private static class CardTextViewSavedState extends BaseSavedState {
        /**
         * Text as a plain string; it may be null when the parcel held none.
         */
        String text;
        int imageResource;

        /**
         * Parcelable creator the framework uses to rebuild this state from a Parcel.
         */
        public static final Creator<CardTextViewSavedState> CREATOR = new Creator<CardTextViewSavedState>() {
            @Override
            public CardTextViewSavedState createFromParcel(Parcel in) {
                return new CardTextViewSavedState(in);
            }

            @Override
            public CardTextViewSavedState[] newArray(int size) {
                return new CardTextViewSavedState[size];
            }
        };

        CardTextViewSavedState(Parcelable superState) {
            super(superState);
        }

        private CardTextViewSavedState(Parcel in) {
            super(in);
            // Fields are read in the order writeToParcel writes them, string first and then int;
            // the two methods have to match.
            text = in.readString();
            imageResource = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
            out.writeInt(imageResource);
        }
    }

}
