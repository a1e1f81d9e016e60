/*
 * Call response event that adds an upload-needed flag and a local file path.
 */
package me.zennerel.core.event.call;

/**
 * Description : 通话期间上传主播背景图请求响应
 */
public class CallBackgroundEvent extends BaseCallEvent {
    public boolean needUpload;
    public String localPath;
}
