package com.ralnotia.tab.image;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

import com.ralnotia.tab.view.AddTagView;
import com.ralnotia.utils.Common;

import java.io.File;
import java.io.IOException;

/**
 * 按住录音的按钮：按下时用MediaRecorder录到Common.filePath下的新文件，松开时停止并把文件路径交给
 * OnFinishedRecordListener；手势被取消时丢弃录音。
 */
public class RecordButton extends Button {

	private MediaRecorder recorder;
	private String audioPath;
	private CharSequence normalText;
	/** 录音要添加到的标签图片 */
	private AddTagView displayView;
	private OnFinishedRecordListener finishedListener;

	public interface OnFinishedRecordListener {
		void onFinishedRecord(String audioPath);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayView(AddTagView displayView) {
		this.displayView = displayView;
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		this.finishedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecording();
			break;
		case MotionEvent.ACTION_UP:
			if (stopRecording() && finishedListener != null) {
				finishedListener.onFinishedRecord(audioPath);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (stopRecording()) {
				new File(audioPath).delete();
			}
			break;
		}
		return true;
	}

	private void startRecording() {
		File dir = new File(Common.filePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		audioPath = Common.filePath + "/voice_" + System.currentTimeMillis() + ".amr";
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(audioPath);
		try {
			recorder.prepare();
			recorder.start();
			normalText = getText();
			setText("松开 结束");
			if (displayView != null) {
				displayView.setAlpha(0.8f);
			}
		} catch (IOException e) {
			Log.e("RecordButton", "prepare() failed");
			recorder.release();
			recorder = null;
		}
	}

	/** 停止录音，返回是否录到了文件 */
	private boolean stopRecording() {
		if (recorder == null) {
			return false;
		}
		boolean recorded = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 按下时间太短时没有录到数据
			recorded = false;
		}
		recorder.release();
		recorder = null;
		setText(normalText);
		if (displayView != null) {
			displayView.setAlpha(1f);
		}
		return recorded;
	}
}
