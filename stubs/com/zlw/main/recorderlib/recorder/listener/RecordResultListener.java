package com.zlw.main.recorderlib.recorder.listener;

import java.io.File;

/** Part of the working replacement for the recorder library com.zlw.main.recorderlib: a listener of the recording. */
public interface RecordResultListener {
    void onResult(File result);
}
