package com.zlw.main.recorderlib.recorder;

/** Part of the working replacement for the recorder library com.zlw.main.recorderlib: whether and how the recording notification shows. */
public class RecordService {
    public static boolean isShowNotification;
    public static String notificationName;
    public static String notificationText;
}
