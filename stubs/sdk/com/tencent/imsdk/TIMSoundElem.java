// Stand-in for the Tencent IM SDK (old TIM API) sound element; a receiver fetches the sender's file with getSoundToFile.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TIMSoundElem extends TIMElem {
    private String path = "";
    private long duration;
    /** Where the sound data lives in this process (the sender's local file). */
    private String source = "";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
        this.source = this.path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** Copies the sound data to {@code path}; the result arrives on the main thread. */
    public void getSoundToFile(final String path, final TIMCallBack cb) {
        int code = 0;
        String desc = null;
        if (source.isEmpty() || !new File(source).isFile()) {
            code = 6004;
            desc = "sound data not available";
        } else {
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(path)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                code = 6004;
                desc = "download sound failed: " + e.getMessage();
            }
        }
        if (cb == null) {
            return;
        }
        final int errCode = code;
        final String errDesc = desc;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errCode == 0) {
                    cb.onSuccess();
                } else {
                    cb.onError(errCode, errDesc);
                }
            }
        });
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Sound;
    }

    @Override
    TIMElem copyForReceiver() {
        TIMSoundElem copy = new TIMSoundElem();
        copy.duration = duration;
        copy.source = source;
        return copy;
    }
}
