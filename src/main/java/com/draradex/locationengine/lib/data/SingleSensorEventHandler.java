package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.model.ModelSingleSensorData;
import com.draradex.locationengine.lib.util.TimeUtils;

/**
 * Averages raw values into 66 ms windows and emits each average once a later sample passes the
 * window end.
 */
public class SingleSensorEventHandler {

	static final long sSampleDuration = 66L;

	final OnSingleSensorDataListener mListener;
	double mAccumulated;
	long mSampleNextTimestamp;
	int mNumSamples;

	public SingleSensorEventHandler(OnSingleSensorDataListener l) {
		mListener = l;
		mSampleNextTimestamp = System.currentTimeMillis() + sSampleDuration;
		mAccumulated = 0.0d;
		mNumSamples = 0;
	}

	public OnSingleSensorDataListener getListener() {
		return mListener;
	}

	public void onSingleSensorEvent(long nanosEpoch, float value) {

		OnSingleSensorDataListener l = mListener;

		if (l != null) {

			long timestamp = TimeUtils.convertNanos(nanosEpoch);

			// Example: with the window end at 1066 and a sample at 1200, the end steps through
			// 1132, 1198 and 1264. The pending average is stamped with the centre of the window
			// it was gathered in, 1066 - 33 = 1033, and the new value opens the next average.
			if (timestamp > mSampleNextTimestamp) {

				long windowEnd = mSampleNextTimestamp;
				while (mSampleNextTimestamp < timestamp) {
					mSampleNextTimestamp += sSampleDuration;
				}

				if (mNumSamples > 0) {

					double avg = mAccumulated / mNumSamples;
					long sampleTimestamp = windowEnd - sSampleDuration / 2L;

					l.onSingleSensorData(new ModelSingleSensorData(sampleTimestamp, avg));

					mAccumulated = 0.0d;
					mNumSamples = 0;
				}
			}

			mAccumulated += value;
			mNumSamples++;
		}
	}

	public interface OnSingleSensorDataListener {
		void onSingleSensorData(ModelSingleSensorData data);
	}
}
