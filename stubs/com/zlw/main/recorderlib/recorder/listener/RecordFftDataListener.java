package com.zlw.main.recorderlib.recorder.listener;

/** Part of the working replacement for the recorder library com.zlw.main.recorderlib: a listener of the recording. */
public interface RecordFftDataListener {
    void onFftData(byte[] data);
}
