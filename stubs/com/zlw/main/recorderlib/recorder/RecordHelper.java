package com.zlw.main.recorderlib.recorder;

/** Part of the working replacement for the recorder library com.zlw.main.recorderlib: the recorder's states. */
public class RecordHelper {
    public enum RecordState {
        IDLE, RECORDING, PAUSE, STOP, FINISH
    }
}
