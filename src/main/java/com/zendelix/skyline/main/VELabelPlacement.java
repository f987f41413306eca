/*
 * Chooses which marker labels to show in a field of view, spacing them by angle so that no two
 * overlap. The constructor fixes the window: left edge, width θ, and mPpr as the divisor that
 * turns pixels into angles. calculate keeps the models inside the window in one set ordered by
 * importance and three sets ordered by size. It places the largest uncovered label from each size
 * set first, then adds the rest in order of importance if they are forced visible or uncovered.
 * getResult must follow calculate and returns the placed labels, farthest first.
 */
package com.zendelix.skyline.main;

import com.zendelix.util.AngleMath;
import com.zendelix.util.Cancellable;
import com.zendelix.location3.Marker2;
import com.zendelix.location3.Place;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class VELabelPlacement
{
  /**
   * Holds the three size sets so that add can drop a placed label from each of them.
   */
  private ArrayList<TreeSet<VEBaseMarkerViewModel>> mLabelSetsSize;

  private TreeSet<VEBaseMarkerViewModel> mLabelsByImportance, mPeaksBySize, mWaterBySize, mPlacesBySize;

  private ArrayList<VEBaseMarkerViewModel> mResult = null;

  private Collection<VEBaseMarkerViewModel> mModels;

  /**
   * Angular width of the window, in the same radians as the bearings and as pixel sizes divided by
   * mPpr.
   */
  private double mθ;

  private double mPpr;

  private double mLeftAngle;

  private double mCenterAngle;

  /**
   * Token of the running calculation; it is checked only after the sets are built and after the
   * three best placements.
   */
  private Cancellable mCancel = null;

  public VELabelPlacement(Collection<VEBaseMarkerViewModel> labels, double centerAngle, double leftAngle, double θ, double ppr)
  {
    mModels = labels;
    mLeftAngle = leftAngle;
    mθ = θ;
    mPpr = ppr;
    mCenterAngle = centerAngle;
  }

  /**
   * Cancels the previous token first. Each call rebuilds every set and the result from scratch, so
   * it can be repeated with a new token.
   */
  public void calculate(Cancellable cancel)
  {
    if (mCancel != null)
    {
      mCancel.cancel();
    }

    mCancel      = cancel;

    createDataStructures();

    if (mCancel != null && mCancel.isCancelled())
    {
      return;
    }

    {
      // One label per size set goes first, whatever its importance: the largest that no placed
      // label covers.
      placeBest(mPeaksBySize);
      placeBest(mWaterBySize);
      placeBest(mPlacesBySize);

      if (mCancel != null && mCancel.isCancelled())
      {
        return;
      }

      Iterator<VEBaseMarkerViewModel> iterator = mLabelsByImportance.iterator();
      while (iterator.hasNext())
      {
        VEBaseMarkerViewModel m = iterator.next();
        // The iterator removes the label before add runs, so add's own remove finds nothing to
        // change. The set is never altered behind the iterator, and next does not throw
        // ConcurrentModificationException.
        iterator.remove();

        // Forced labels are added even when covered, and isCovered skips them, so they never push
        // other labels out.
        if (m.isVisibilityEnforced() || !isCovered(m))
        {
          add(m);
        }
      }
    }
  }

  private void add(VEBaseMarkerViewModel m)
  {
    if (m == null)
    {
      return;
    }

    mLabelsByImportance.remove(m);
    for(TreeSet<VEBaseMarkerViewModel> set : mLabelSetsSize)
    {
      set.remove(m);
    }

    mResult.add(m);
  }

  private void placeBest(TreeSet<VEBaseMarkerViewModel> labelsSortedBySize)
  {
    // Every label checked is removed, so larger covered ones leave this set but stay in
    // mLabelsByImportance for the later pass.
    Iterator<VEBaseMarkerViewModel> iterator = labelsSortedBySize.iterator(); // descending size set
    while (iterator.hasNext())
    {
      VEBaseMarkerViewModel model = iterator.next();
      iterator.remove();

      if (!isCovered(model))
      {
        add(model);
        break;
      }
    }
  }

  private void createDataStructures()
  {
    mResult = new ArrayList<>();

    // Orders by importance descending, then nearer first, then by the place's toString. TreeSet
    // treats a zero result as a duplicate, so of two models equal on all three keys only the first
    // is kept.
    Comparator<VEBaseMarkerViewModel> compImportance = new Comparator<VEBaseMarkerViewModel>() {
      @Override
      public int compare(VEBaseMarkerViewModel viewModel, VEBaseMarkerViewModel t1) {
        return compareByImportance(viewModel, t1);
      }

      public int compareByImportance(VEBaseMarkerViewModel o1, VEBaseMarkerViewModel o2) {
        if (o1.getImportance() > o2.getImportance()) {
          return -1;
        }
        if (o1.getImportance() < o2.getImportance()) {
          return 1;
        }

        if (o1.distance < o2.distance) {
          return -1;
        }

        if (o1.distance > o2.distance) {
          return 1;
        }

        return o1.object.toString().compareTo(o2.object.toString());
      }
    };


    mLabelsByImportance = new TreeSet<>(compImportance);


    // Same tie-breaks, with size descending in place of importance.
    Comparator<VEBaseMarkerViewModel> compSize = new Comparator<VEBaseMarkerViewModel>() {
      @Override
      public int compare(VEBaseMarkerViewModel viewModel, VEBaseMarkerViewModel t1) {
        return compareBySize(viewModel, t1);
      }

      public int compareBySize(VEBaseMarkerViewModel o1, VEBaseMarkerViewModel o2) {
        if (o1.getSize() > o2.getSize()) {
          return -1;
        }
        if (o1.getSize() < o2.getSize()) {
          return 1;
        }

        if (o1.distance < o2.distance) {
          return -1;
        }

        if (o1.distance > o2.distance) {
          return 1;
        }

        return o1.object.toString().compareTo(o2.object.toString());
      }
    };

    mPeaksBySize  = new TreeSet<>(compSize);
    mWaterBySize  = new TreeSet<>(compSize);
    mPlacesBySize = new TreeSet<>(compSize);

    for(VEBaseMarkerViewModel viewModel : mModels)
    {
      Place place = viewModel.object;
      if (place == null)
      {
        continue;
      }

      // widen the visible range by the label width, depending on its alignment
      double minAngle = 0;
      double maxAngle = 0;
      // Example: viewWidth 200 and mPpr 1000 give 0.2. Alignment 1 starts the window 0.2 earlier
      // and widens it by 0.2, alignment 2 starts it 0.1 earlier and widens it by 0.2, and other
      // values leave it unchanged.
      if (viewModel.getHorizontalAlignment() == 1)
      {
        minAngle = viewModel.viewWidth / mPpr;
      }
      else if (viewModel.getHorizontalAlignment() == 2)
      {
        minAngle = viewModel.viewWidth / 2.0 / mPpr;
        maxAngle = minAngle;
      }

      if (!AngleMath.isAngleInRange(viewModel.bearingFromNorth,
          AngleMath.normalizeRadians(mLeftAngle - minAngle),
          mθ + minAngle + maxAngle))
      {
        continue;
      }

      // Only Marker2 places compete for space. Ranks 1, 3 and 2 also enter the peak, water and
      // place size sets, while other ranks enter only the importance set.
      if (place instanceof Marker2)
      {
        mLabelsByImportance.add(viewModel);

        Marker2 marker = (Marker2) place;
        if (marker.getRank() == 1)
        {
          mPeaksBySize.add(viewModel);
        }
        else if (marker.getRank() == 3)
        {
          mWaterBySize.add(viewModel);
        }
        else if (marker.getRank() == 2)
        {
          mPlacesBySize.add(viewModel);
        }
      }
      else
      {
        // Other places are kept only if forced visible, and they are never tested for cover.
        if (viewModel.isVisibilityEnforced())
        {
          mResult.add(viewModel);
        }
      }
    }

    mLabelSetsSize = new ArrayList<>();
    mLabelSetsSize.add(mPeaksBySize);
    mLabelSetsSize.add(mWaterBySize);
    mLabelSetsSize.add(mPlacesBySize);
  }

  /**
   * The covering radius is √2 times the label height, turned into an angle through mPpr and
   * widened by 10%; height 40 with mPpr 1000 gives 56.57 px, then 0.0566, then about 0.0622. Each
   * label's position is bearingFromNorth minus bearingFromBottom. The third argument of
   * isAngleInRange is read as a width, as in createDataStructures: r1 tests whether the candidate
   * lies within the radius after a placed label, and r2 whether it lies within the radius before
   * one.
   */
  private boolean isCovered(VEBaseMarkerViewModel viewModel)
  {
    double Sqrt2Margin = 1.1;
    double sqrt2 = Math.sqrt(2.0);

    double markerPixelRadius = sqrt2 * viewModel.viewHeight;
    double markerWinkelRadius = markerPixelRadius / mPpr;
    markerWinkelRadius *= Sqrt2Margin;

    for(VEBaseMarkerViewModel mo : mResult)
    {
      if (mo.isVisibilityEnforced())
      {
        continue;
      }

      double Δ1 = AngleMath.normalizeRadians(viewModel.bearingFromNorth - viewModel.bearingFromBottom);
      double Δ2 = AngleMath.normalizeRadians(mo.bearingFromNorth - mo.bearingFromBottom);

      boolean r1 = AngleMath.isAngleInRange(Δ1, Δ2, markerWinkelRadius);

      boolean r2 = AngleMath.isAngleInRange(Δ1 + markerWinkelRadius, Δ2, markerWinkelRadius);

      if (r1 || r2)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Sorts mResult in place, farthest first with ties broken by the view models' toString, and
   * returns that same list; mResult is null until calculate runs.
   */
  public ArrayList<VEBaseMarkerViewModel> getResult()
  {
    Collections.sort(mResult, new Comparator<VEBaseMarkerViewModel>() {
      @Override
      public int compare(VEBaseMarkerViewModel viewModel, VEBaseMarkerViewModel t1) {
        return compareByDistance(viewModel, t1);
      }

      public int compareByDistance(VEBaseMarkerViewModel a, VEBaseMarkerViewModel b) {
        if (a.distance < b.distance)
          return 1;
        if (a.distance > b.distance)
          return -1;

        return a.toString().compareTo(b.toString());
      }
    });

    return mResult;
  }

  /**
   * Stored only for callers; the placement itself does not use it.
   */
  public double getCenterAngle() {
    return mCenterAngle;
  }
}
