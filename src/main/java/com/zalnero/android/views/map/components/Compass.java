package com.zalnero.android.views.map.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import com.zalnero.android.R;

import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * The map's compass: its arrow points north, turned by the device's heading (from the rotation
 * sensor) and the map's rotation.
 */
public class Compass extends Layer implements SensorEventListener {

	private final ImageView arrow;
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];
	private final SensorManager sensors;
	private float mapRotation;

	public Compass(View rootView, Map map) {
		super(map);
		arrow = (ImageView) rootView.findViewById(R.id.map_compass_arrow);
		sensors = (SensorManager) rootView.getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotation != null) {
			sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public ImageView getArrowView() {
		return arrow;
	}

	@Override
	public void onDetach() {
		if (sensors != null) {
			sensors.unregisterListener(this);
		}
		super.onDetach();
	}

	/** turns the arrow to north for the device heading and the map rotation, both in degrees */
	public void adjustArrow(float heading, float rotation) {
		mapRotation = rotation;
		arrow.setRotation(-heading + rotation);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		SensorManager.getOrientation(rotationMatrix, orientation);
		adjustArrow((float) Math.toDegrees(orientation[0]), mapRotation);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
