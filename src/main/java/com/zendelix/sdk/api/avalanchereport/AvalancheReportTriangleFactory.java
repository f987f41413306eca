/*
 * Maps one or two avalanche danger levels to colours and labels and renders them through
 * AvalancheReportTriangleConfiguration into a bitmap of the requested size. Equal levels give a
 * SINGLE triangle in the top level's colour. Differing levels switch to SPLIT, where the bottom
 * level colours and labels the apex triangle, and a non-null additionalText upgrades that to
 * SPLIT_TEXT_RIGHT. Colours come from app resources through the Context, and label text is white.
 */
package com.zendelix.sdk.api.avalanchereport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.zendelix.resources.AppResourceIds;

public class AvalancheReportTriangleFactory {

  public static Bitmap createTriangleViewBitmap(
    Context context,
    int width,
    int height,
    int dangerLevelTop,
    int dangerLevelBottom,
    String additionalText) {

    AvalancheReportTriangleConfiguration triangleConfiguration = new AvalancheReportTriangleConfiguration(width, height);
    triangleConfiguration.setTextColor(Color.WHITE);

    triangleConfiguration.setMainColor(getColorForDangerLevel(context, dangerLevelTop));
    triangleConfiguration.setMainText(getStringForDangerLevel(dangerLevelTop));

    // additionalText is only used when the levels differ; with equal levels it is ignored.
    if (dangerLevelTop != dangerLevelBottom) {

      triangleConfiguration.setMode(AvalancheReportTriangleConfiguration.Mode.SPLIT);
      triangleConfiguration.setSecondaryColor(getColorForDangerLevel(context, dangerLevelBottom));
      triangleConfiguration.setSecondaryText(getStringForDangerLevel(dangerLevelBottom));

      if (additionalText != null) {
        triangleConfiguration.setMode(AvalancheReportTriangleConfiguration.Mode.SPLIT_TEXT_RIGHT);
        triangleConfiguration.setAdditionalTextColor(ContextCompat.getColor(context, AppResourceIds.Colors.ADDITIONAL_TEXT));
        triangleConfiguration.setAdditionalText(additionalText);
      }
    }

    return triangleConfiguration.createBitmap();
  }

  private static int getColorForDangerLevel(Context context, int avalancheDangerRating) {
    // Levels outside 1 to 5, such as 0 or -1, fall back to the unknown-level colour.
    switch (avalancheDangerRating) {
      case 1:
        return ContextCompat.getColor(context, AppResourceIds.Colors.LEVEL_1);

      case 2:
        return ContextCompat.getColor(context, AppResourceIds.Colors.LEVEL_2);

      case 3:
        return ContextCompat.getColor(context, AppResourceIds.Colors.LEVEL_3);

      case 4:
        return ContextCompat.getColor(context, AppResourceIds.Colors.LEVEL_4);

      case 5:
        return ContextCompat.getColor(context, AppResourceIds.Colors.LEVEL_5);

      default:
        return ContextCompat.getColor(context, AppResourceIds.Colors.LEVEL_UNKNOWN);
    }
  }

  private static String getStringForDangerLevel(int avalancheDangerRating) {
    // Uses the same range as the colour lookup: 3 gives "3", while 0, 6 or -1 give "?".
    return avalancheDangerRating > 0 && avalancheDangerRating <= 5 ? Integer.toString(avalancheDangerRating) : "?";
  }
}
