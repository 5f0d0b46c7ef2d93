package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.model.ModelSensorData;
import com.draradex.locationengine.lib.util.TimeUtils;

/*
 * Averages three-axis sensor readings over fixed sample windows and reports
 * the mean of each completed window to the listener.
 */
public class SensorEventHandler {

	static final long sSampleDuration = 66L;

	double[] mAccumulated;

	final OnSensorDataListener mListener;

	int mNumSamples;

	long mSampleNextTimestamp;

	public interface OnSensorDataListener {

		void onSensorData(ModelSensorData data);

	}

	public SensorEventHandler(OnSensorDataListener listener) {

		mListener = listener;
		mSampleNextTimestamp = System.currentTimeMillis() + sSampleDuration;
		mAccumulated = new double[3];
		mNumSamples = 0;
	}

	public OnSensorDataListener getListener() {

		return mListener;
	}

	public void onSensorEvent(long nanoTime, float[] values) {

		if (mListener == null || mAccumulated == null)
			return;

		// convert nano to ms
		long eventTimestamp = TimeUtils.convertNanos(nanoTime);

		// Windows are 66 ms long. An event exactly at the boundary stays in the current window. A
		// later event moves the boundary in 66 ms steps until it is at or past the event: boundary
		// 1066 with an event at 1070 gives 1132, and the completed window's mean is stamped 1033.
		if (eventTimestamp > mSampleNextTimestamp) {

			long windowEnd = mSampleNextTimestamp;
			while (mSampleNextTimestamp < eventTimestamp) {

				mSampleNextTimestamp += sSampleDuration;
			}

			// An empty window emits nothing. The event that closes a window is added after the
			// reset, so it counts toward the next mean.
			if (mNumSamples > 0) {

				long sampleTimestamp = windowEnd
						- (sSampleDuration / 2);

				mListener.onSensorData(new ModelSensorData(sampleTimestamp,
						mAccumulated[0] / mNumSamples,
						mAccumulated[1] / mNumSamples,
						mAccumulated[2] / mNumSamples));

				mAccumulated = new double[3];
				mNumSamples = 0;
			}
		}

		// add values for averaging
		for (int axis = 0; axis < 3; axis++) {

			// values must hold at least three entries.
			mAccumulated[axis] += values[axis];
		}

		// increment total sample count
		mNumSamples++;
	}
}
