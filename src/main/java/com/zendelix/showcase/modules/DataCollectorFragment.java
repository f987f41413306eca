/*
 * Shows live tracking figures from a TrackRecorderService and lets the user start, pause and stop
 * recording through it. onStart starts the service and binds to it. Once the connection reports,
 * the fragment registers itself as the service's tracking listener. onStop removes the listener,
 * stops the service unless a route course is active, and unbinds. Updates arrive through the
 * DataCollectorListener callbacks: onDataUpdated copies each figure of a DataCollectorBundle into
 * its own text view, and onStateChanged shows the service's recording state. The button handlers
 * forward to the service only while a connection is held.
 */
package com.zendelix.showcase.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.zendelix.datacollector.DataCollector;
import com.zendelix.datacollector.DataCollectorBundle;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.CoordinateFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import com.zendelix.units.CoordinateFormat;

import java.util.List;

/**
 * Registered with the service as its tracking listener. The callbacks write into text view fields
 * that are assigned only in onCreateView.
 */
public class DataCollectorFragment extends ModuleFragment implements DataCollector.DataCollectorListener {

  /**
   * Set in onServiceConnected and cleared on disconnect or in releaseService. While it is null,
   * each recording action does nothing.
   */
  private TrackRecorderService recorderService;
  private TextView recordingStatus;

  private TextView totalAscent;
  private TextView totalDescent;
  private TextView totalDistance;
  private TextView minAltitude;
  private TextView maxAltitude;
  private TextView currentAltitude;
  private TextView currentSpeed;
  private TextView maxSpeed;
  private TextView averageSpeed;
  private TextView totalAverageSpeed;
  private TextView minutesPerMeter;
  private TextView averageMinutesPerMeter;
  private TextView metersPerMinute;
  private TextView averageMetersPerMinute;
  private TextView climbRate;
  private TextView bearing;
  private TextView acceleration;
  private TextView recordedTime;
  private TextView movedTime;
  private TextView pausedTime;

  private TextView signalAccuracy;
  private TextView signalStrength;
  private TextView locationGeo;
  private TextView locationDec;
  private TextView locationUtm;
  private TextView lowSpeedStatus;

  /**
   * True from the bind request in startAndBindService until releaseService unbinds. It records the
   * request rather than the connection, because bindService returns before onServiceConnected
   * runs.
   */
  private boolean serviceBound;

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

    final LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_data_collector_module, inflater, container);

    bindToolbar(layoutHolder.findView(R.id.toolbar));

    // Each button goes through a small handler to the matching recording method below.
    layoutHolder.<Button>findView(R.id.start_button).setOnClickListener(this::onStartClicked);
    layoutHolder.<Button>findView(R.id.pause_button).setOnClickListener(this::onPauseClicked);
    layoutHolder.<Button>findView(R.id.stop_button).setOnClickListener(this::onStopClicked);

    // Each view is looked up once here and kept in its field for the update callbacks.
    recordingStatus = layoutHolder.findView(R.id.is_recording);
    currentAltitude = layoutHolder.findView(R.id.tacho_altitude);
    minAltitude = layoutHolder.findView(R.id.tacho_minimum_altitude);
    maxAltitude = layoutHolder.findView(R.id.tacho_maximum_altitude);
    currentSpeed = layoutHolder.findView(R.id.tacho_current_speed);
    totalDistance = layoutHolder.findView(R.id.tacho_total_distance);
    totalAscent = layoutHolder.findView(R.id.tacho_total_ascent);
    totalDescent = layoutHolder.findView(R.id.tacho_total_descent);
    maxSpeed = layoutHolder.findView(R.id.tacho_max_speed);
    averageSpeed = layoutHolder.findView(R.id.tacho_average_speed);
    totalAverageSpeed = layoutHolder.findView(R.id.tacho_total_average_speed);
    minutesPerMeter = layoutHolder.findView(R.id.tacho_minutes_per_meter);
    averageMinutesPerMeter = layoutHolder.findView(R.id.tacho_average_minutes_per_meter);
    metersPerMinute = layoutHolder.findView(R.id.tacho_meters_per_minute);
    averageMetersPerMinute = layoutHolder.findView(R.id.tacho_average_meters_per_minute);
    climbRate = layoutHolder.findView(R.id.tacho_climb_rate);
    bearing = layoutHolder.findView(R.id.tacho_bearing);
    acceleration = layoutHolder.findView(R.id.tacho_acceleration);
    recordedTime = layoutHolder.findView(R.id.tacho_recorded_time);
    movedTime = layoutHolder.findView(R.id.tacho_moved_time);
    pausedTime = layoutHolder.findView(R.id.tacho_paused_time);

    signalAccuracy = layoutHolder.findView(R.id.signal_accuracy);
    signalStrength = layoutHolder.findView(R.id.signal_strength);
    locationGeo = layoutHolder.findView(R.id.location_geo);
    locationDec = layoutHolder.findView(R.id.location_dec);
    locationUtm = layoutHolder.findView(R.id.location_utm);
    lowSpeedStatus = layoutHolder.findView(R.id.is_low_speed);

    View view = layoutHolder.getView();
    markInsetsApplied(view);
    return view;
  }

  private void onStartClicked(View view) {
    startRecording();
  }

  private void onPauseClicked(View view) {
    pauseRecording();
  }

  private void onStopClicked(View view) {
    stopRecording();
  }

  /**
   * Kept as one final instance so the same connection object is passed to both bindService and
   * unbindService, which Android requires to match a binding.
   */
  private final ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Bound to TrackRecorderService: cast the IBinder and get the service instance
      TrackRecorderService.LocalBinder binder = (TrackRecorderService.LocalBinder) service;
      // The cast to LocalBinder means this only works when the service runs in the same process.
      // The fragment then subscribes itself to tracking updates.
      recorderService = binder.getService();
      recorderService.addTrackingListener(DataCollectorFragment.this);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Guarded because the reference may already be null when this callback runs.
      if (recorderService != null) {
        recorderService.removeTrackingListener(DataCollectorFragment.this);
      }
      // The reference is cleared so the button handlers and the listener removal in releaseService
      // become no-ops until the next bind.
      recorderService = null;
    }
  };

  @Override
  public void onStart() {
    super.onStart();

    // Paired with releaseService in onStop, so the fragment holds a binding only while it is
    // started.
    startAndBindService();
  }

  @Override
  public void onStop() {
    super.onStop();

    releaseService();
  }

  /**
   * startService comes before bindService, so the service keeps running on its own after this
   * client unbinds. A service created only through BIND_AUTO_CREATE would end when its last client
   * unbinds.
   */
  private void startAndBindService() {
    // Without an attached activity nothing is started, and serviceBound stays false, so
    // releaseService will not try to unbind.
    if (getActivity() == null) {
      return;
    }
    Intent intent = new Intent(getActivity(), TrackRecorderService.class);
    getActivity().startService(intent);
    getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    serviceBound = true;
  }

  /**
   * Undoes startAndBindService in order: first detach the listener, then stop the service unless a
   * route course is still active, and then unbind.
   */
  private void releaseService() {
    if (recorderService != null && getActivity() != null) {
      recorderService.removeTrackingListener(this);

      if (!recorderService.isRouteCourseActive()) {
        getActivity().stopService(new Intent(getActivity(), TrackRecorderService.class));
      }
      recorderService = null;
    }
    // Unbinding happens whenever a bind was requested, even if the service never connected or
    // disconnected unexpectedly.
    if (serviceBound && getActivity() != null) {
      // Unbinding happens whenever a bind was requested, even if the connection never came up.
      getActivity().unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  /**
   * Each of the three recording actions is a no-op while recorderService is null, for example
   * after a click that comes before onServiceConnected has run.
   */
  private void startRecording() {
    if (recorderService != null) {
      recorderService.startRecording();
    }
  }

  private void pauseRecording() {
    if (recorderService != null) {
      recorderService.pauseRecording();
    }
  }

  private void stopRecording() {
    if (recorderService != null) {
      recorderService.stopRecording();
    }
  }

  /**
   * Ignores both state arguments and reads the current recording state from the service instead.
   */
  @Override
  public void onStateChanged(DataCollector.TrackingState lastState, DataCollector.TrackingState newState) {
    recordingStatus.setText(recorderService.getRecordingState().name());
  }

  /**
   * Most figures are written with String.valueOf, so they appear as raw numbers. Only the three
   * durations and the coordinates are formatted.
   */
  @Override
  public void onDataUpdated(DataCollectorBundle bundle) {
    totalAscent.setText(String.valueOf(bundle.getTotalAscent()));
    totalDescent.setText(String.valueOf(bundle.getTotalDescent()));
    totalDistance.setText(String.valueOf(bundle.getTotalDistance()));
    minAltitude.setText(String.valueOf(bundle.getMinAltitude()));
    maxAltitude.setText(String.valueOf(bundle.getMaxAltitude()));
    currentAltitude.setText(String.valueOf(bundle.getCurrentAltitude()));

    currentSpeed.setText(String.valueOf(bundle.getCurrentSpeed()));
    maxSpeed.setText(String.valueOf(bundle.getMaxSpeed()));
    averageSpeed.setText(String.valueOf(bundle.getAverageSpeed()));
    totalAverageSpeed.setText(String.valueOf(bundle.getTotalAverageSpeed()));

    minutesPerMeter.setText(String.valueOf(bundle.getMinutesPerMeter()));
    averageMinutesPerMeter.setText(String.valueOf(bundle.getAverageMinutesPerMeter()));
    metersPerMinute.setText(String.valueOf(bundle.getMetersPerMinute()));
    averageMetersPerMinute.setText(String.valueOf(bundle.getAverageMetersPerMinute()));

    climbRate.setText(String.valueOf(bundle.getClimbRate()));

    bearing.setText(String.valueOf(bundle.getBearing()));
    acceleration.setText(String.valueOf(bundle.getAcceleration()));

    // Durations arrive in milliseconds and are shown as seconds with two decimals: 90500 ms gives
    // 90.50. String.format uses the default locale, so the decimal separator follows that locale.
    recordedTime.setText(String.format("%.2f", bundle.getTrackedMilliseconds() / 1000f));
    movedTime.setText(String.format("%.2f", bundle.getMovedMilliseconds() / 1000f));
    pausedTime.setText(String.format("%.2f", bundle.getPausedMilliseconds() / 1000f));

    signalAccuracy.setText(String.valueOf(bundle.getGpsAccuracy()));
    signalStrength.setText(String.valueOf(bundle.getGpsSignalStrength()));

    // One formatter holds the bundle's latitude and longitude and is rendered once per coordinate
    // format.
    CoordinateFormatter coordinateFormatter = FormatterFactory.fromContext(requireContext())
        .createCoordinateFormatter()
        .withCoordinates(bundle.getLatitude(), bundle.getLongitude());
    locationGeo.setText(coordinateFormatter.withType(CoordinateFormat.GEOGRAPHIC).formatDefault());
    locationDec.setText(coordinateFormatter.withType(CoordinateFormat.DECIMAL).formatDefault());
    locationUtm.setText(coordinateFormatter.withType(CoordinateFormat.UTM).formatDefault());

    lowSpeedStatus.setText(String.valueOf(bundle.isLowSpeed()));
  }

  @Override
  public void onLocationsUpdated(List<? extends Location> locations) {
    // Not used
  }

  @Override
  public void onTrackingThresholdCrossed(boolean isLowSpeed) {
    // Only reports the crossing in a short toast. The low-speed label is refreshed separately by
    // onDataUpdated.
    Toast.makeText(getContext(), "onTrackingThresholdCrossed, isLowSpeed:" + isLowSpeed, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onGPSSignalStateChanged(boolean signalOK, boolean wasInSignal) {
    // Not used
  }
}
