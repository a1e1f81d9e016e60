/*
 * Provides the app's file locations and a few file helpers. Most directory getters go through
 * getExternalDir, which resolves a path under the application's external files directory and
 * creates it if missing. getExternalDir returns null when external storage is not mounted, so
 * callers must handle null. Theme and Lottie directories live under the internal files directory
 * instead and are returned whether or not creation succeeds. The class also copies files through
 * an RxJava Observable, sums the sizes of a directory's direct children and formats byte counts.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;

import app.core.AppState;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import timber.log.Timber;

public final class FileManager {

    /**
     * The id becomes a subdirectory; for example, id 3 gives image/setting/3.
     */
    public static File getSettingImageDir(int id) {
        return getExternalDir("image/setting/" + id);
    }

    public static File getThemeDir(Context context) {
        File file = new File(context.getFilesDir(), "theme_dir");
        if (!file.exists()) {
            // A single-level mkdir is enough because the parent is the files directory. The result
            // is ignored, so the returned File may not exist.
            file.mkdir();
        }
        return file;
    }

    public static File getAudioDir() {
        return getExternalDir("audio");
    }

    public static File getChatAudioDir() {
        return getExternalDir("audio/chat");
    }

    /**
     * Returns the shared public Downloads directory rather than an app-specific one, and does not
     * create it.
     */
    public static File getDownloadDir() {
        if (isSdCardMounted()) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            return null;
        }
    }

    public static File getImageDir() {
        return getExternalDir("image");
    }

    public static File getMomentAudioDir() {
        return getExternalDir("audio/moment");
    }

    public static File getShareImageDir() {
        return getExternalDir("image/share");
    }

    public static File getTempDir() {
        return getExternalDir("temp");
    }

    public static File getTimLogDir() {
        return getExternalDir("logs/tim");
    }

    public static File getVideoDir() {
        return getExternalDir("video");
    }

    public static boolean isSdCardMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getLottieDir(Context context) {
        File file = new File(context.getFilesDir(), "lottie_dir");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String toFileUrl(String filePath) {
        return "file://" + filePath;
    }

    public static File getThemeFile(Context context, String name) {
        File dir = getThemeDir(context);
        File file = new File(dir, name);
        if (!file.exists()) {
            try {
                // Creates an empty file if none exists. An IOException is only printed, and the
                // File is returned anyway.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getLottieFile(Context context, String name) {
        File dir = getLottieDir(context);
        File file = new File(dir, name);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getLarkLogDir() {
        return getExternalDir("logs/lark");
    }

    public static File getAgoraLogDir() {
        return getExternalDir("logs/agora");
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    public static File getExternalDir(String dirName) {
        if (isSdCardMounted()) {
            // Requires the application in AppState.INSTANCE to be set before this is called.
            File file = new File(AppState.INSTANCE.getApplication().getExternalFilesDir(null), dirName);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file;
        } else {
            Timber.e("FileManager: SD card is not available");

            return null;
        }
    }

    public static Observable<Boolean> copyFile(final File srcFile, final File destFile) {
        // Nothing is copied until the Observable is subscribed, and each subscription copies
        // again. It emits true once and completes, or signals onError with the IOException.
        return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                fileInputStream = new FileInputStream(srcFile);
                fileOutputStream = new FileOutputStream(destFile);
                // destFileIn is the channel of the source file and srcFileIn that of the
                // destination; transferTo copies from the first into the second.
                FileChannel destFileIn = fileInputStream.getChannel();
                FileChannel srcFileIn = fileOutputStream.getChannel();
                destFileIn.transferTo(0, destFileIn.size(), srcFileIn);
                emitter.onNext(true);
                emitter.onComplete();
            } catch (IOException e) {
                e.printStackTrace();
                emitter.onError(e);
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 计算指定目录下一级文件的总大小
     */
    public static long getDirSize(File file) {
        // Only direct children are counted, and a subdirectory contributes its own length rather
        // than its contents. If listFiles returns null (for example, when given a plain file), the
        // loop throws, the exception is printed and 0 is returned.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (File aFileList : fileList) {
                size = size + aFileList.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 转换文件大小
     */
    public static String formatSize(long fileSize) {
        // Values under 1024 are shown as raw bytes, so 1023 gives 1023B.
        if (fileSize / 1024 < 1) {
            return fileSize + "B";
        }
        double kiloByte = fileSize / 1024.0;
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            // Rounding mode 4 is ROUND_HALF_UP. For example, 1536 bytes is 1.5 KB and gives
            // 1.50KB. Going through Double.toString gives BigDecimal the short decimal form rather
            // than the exact binary expansion.
            return result1.setScale(2, 4).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, 4).toPlainString() + "MB";
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, 4).toPlainString() + "GB";
        }
        // The TB branch builds the BigDecimal from the double directly, and the value is still
        // rounded to two places.
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, 4).toPlainString() + "TB";
    }
}
