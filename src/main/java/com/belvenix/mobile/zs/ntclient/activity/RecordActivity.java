/*
 * A screen with start and stop buttons for recording microphone audio as AMR-NB into a new
 * timestamp-named file. startRecord creates and starts the MediaRecorder and swaps which button is
 * enabled. stopRecord stops it, sets the path as the result and closes the screen. onDestroy
 * releases any recorder still held.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.ntclient.utils.ModelUtils;
import com.belvenix.mobile.zs.ntclient.utils.SDcardUtils;

import java.io.File;

/**
 * 录音界面: records from the microphone into the upload folder. Stopping returns RESULT_OK with
 * the file path as extra "audioname" to the caller (AddFileActivity) and closes the screen.
 */
public class RecordActivity extends BaseActivity implements View.OnClickListener {
	private static final String AUDIO_PATH = SDcardUtils.CLIENT_PATH + "upload/audios/";

	private MediaRecorder mRecorder;
	private String mAudioName;
	private TextView mState_tv;
	private Button mStart_btn;
	private Button mStop_btn;

	@Override
	protected int setLayout() {
		return R.layout.activity_record;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, "录音");
	}

	@Override
	protected void initBase() {
		mState_tv = (TextView) findViewById(R.id.tv_state_record);
		mStart_btn = (Button) findViewById(R.id.btn_start_record);
		mStop_btn = (Button) findViewById(R.id.btn_stop_record);
		mStart_btn.setOnClickListener(this);
		mStop_btn.setOnClickListener(this);
		// Stop stays disabled until a recording has actually started, so stopRecord is only
		// reached with a running recorder.
		mStop_btn.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back_title) {
			finishCurrentActivity();
		} else if (id == R.id.btn_start_record) {
			startRecord();
		} else if (id == R.id.btn_stop_record) {
			stopRecord();
		}
	}

	private void startRecord() {
		if (!SDcardUtils.checkSdCardExists()) {
			ModelUtils.showToast(this, R.string.need_SDCard);
			return;
		}
		new File(AUDIO_PATH).mkdirs();
		// The current time in milliseconds gives each start its own file name.
		mAudioName = AUDIO_PATH + System.currentTimeMillis() + ".amr";
		mRecorder = new MediaRecorder();
		// MediaRecorder needs this order: source, output format, encoder, output file, then
		// prepare and start.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mAudioName);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the recorder is released and cleared so onDestroy does not release it
			// again, and the buttons stay unchanged.
			mRecorder.release();
			mRecorder = null;
			ModelUtils.showToast(this, "录音失败");
			return;
		}
		mState_tv.setText("正在录音…");
		mStart_btn.setEnabled(false);
		mStop_btn.setEnabled(true);
	}

	private void stopRecord() {
		try {
			// stop throws a RuntimeException when no data was recorded; then no result is set and
			// the caller receives RESULT_CANCELED.
			mRecorder.stop();
			Intent intent = new Intent();
			intent.putExtra("audioname", mAudioName);
			setResult(RESULT_OK, intent);
		} catch (RuntimeException e) {
			// 录音时间过短时没有数据
			ModelUtils.showToast(this, "录音失败");
		}
		finishCurrentActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止或中途离开都在这里释放录音机
		if (mRecorder != null) {
			mRecorder.release();
		}
	}
}
