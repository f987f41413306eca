/*
 * A preference row that shows a title, a summary and a logo loaded from a URL. The URL is stored
 * by a setter, and each time the row binds it fills in the texts and starts a fresh image load
 * into the logo view through the SDK's Glide wrapper.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;

public class ImagePreference extends Preference {

    @Nullable
    private String imageUrl;

    public ImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePreference(Context context) {
        super(context);
    }

    /**
     * The URL is only stored, and the preference is not told it changed, so a new URL shows once
     * the row is next bound.
     */
    public void setImageUrl(@Nullable String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // All three views are looked up without null checks, so the layout used for this
        // preference must contain the title, logo and summary ids.
        TextView nameTextView = (TextView) holder.itemView.findViewById(R.id.title);
        ImageView logoImageView = (ImageView) holder.itemView.findViewById(com.zendelix.erzgebirge.R.id.preference_logo);
        TextView description = (TextView) holder.itemView.findViewById(com.zendelix.erzgebirge.R.id.summary);
        nameTextView.setText(getTitle());
        description.setText(getSummary());

        // Asks for an image with alpha kept and passes the logo size dimension, converted to
        // pixels, as the width to keep the aspect ratio against.
        OAImage oaImage = OAImage.builder(imageUrl)
                .alpha(true)
                .maintainAspectWidth(getContext().getResources().getDimensionPixelSize(com.zendelix.erzgebirge.R.dimen.organization_logo_image_size))
                .build();

        // The load runs at low priority and prefers 32-bit ARGB decoding, which keeps the alpha
        // channel asked for above. The original-size override stops Glide from scaling to the
        // view's measured size, and the cross-fade softens the swap from the placeholder.
        OAGlide.with(getContext())
                .load(oaImage)
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(logoImageView);
    }

}
