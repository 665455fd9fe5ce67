/*
 * Extracts a zip file into a destination directory on a thread chosen by the caller and reports
 * progress and the outcome to a listener on the main looper. Builder fills in one instance,
 * execute posts unzip, and unzip passes each entry to extractEntry after checking that its path
 * stays inside the destination. Progress is the running sum of the entries' compressed sizes over
 * the archive's file size, and every failure is reported with error code 20.
 */
package sh.lilith.lilithchat.lib.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask
{
  private String sourcePath;
  private String destDir;
  private boolean overwrite;
  private double progress;
  private UnzipListener listener;
  private boolean enabled = true;

  /**
   * Each setter writes straight into one shared instance, so repeated build calls on this builder
   * return the same object.
   */
  public static final class Builder {
    private UnzipTask task = new UnzipTask();

    public Builder setSourcePath(String srcPath) {
      task.sourcePath = srcPath;
      return this;
    }

    public Builder setDestDir(String destDir) {
      task.destDir = destDir;
      return this;
    }

    public Builder setOverwrite(boolean overwrite) {
      task.overwrite = overwrite;
      return this;
    }

    public Builder setListener(UnzipListener listener) {
      task.listener = listener;
      return this;
    }

    public UnzipTask build() {
      return task;
    }
  }

  public static abstract interface UnzipListener {
    void onUnzipProgress(double unzipProgress, String sourcePath, String destDir);

    void onUnzipFinished(boolean successful, String sourcePath, String destDir, int errorCode, String errorMsg);
  }

  private UnzipTask() {
  }

  public long getSourceSize() {
    if (sourcePath == null)
      return 0L;
    return new File(sourcePath).length();
  }

  /**
   * Reports only when progress has risen by at least 0.01, and rounds down to two decimals on the
   * main thread; for example 0.4567 becomes 0.45.
   */
  private void updateProgress(final double newProgress) {
    if (newProgress - progress >= 0.01D) {
      progress = newProgress;
      if (listener != null)
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          public void run() {
            if (listener != null) {
              double p = (int)(newProgress * 100.0D) / 100.0F;
              listener.onUnzipProgress((float)p, sourcePath, destDir);
            }
          }
        });
    }
  }

  private void notifyFinished(final boolean successful, final int errorCode, final String errorMsg) {
    if (listener != null)
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        public void run() {
          if (listener != null)
            listener.onUnzipFinished(successful, sourcePath, destDir, errorCode, errorMsg);
        }
      });
  }

  /**
   * An existing file is kept as is when overwrite is off, which counts as success, and is deleted
   * first when overwrite is on. The copy reads until ZipInputStream signals the end of the current
   * entry, so only this entry's bytes are written.
   */
  private boolean extractEntry(ZipInputStream in, File targetFile)
    throws IOException
  {
    if (targetFile == null) {
      return false;
    }
    if (targetFile.exists()) {
      if (overwrite) {
        if (!targetFile.delete()) {
          return false;
        }
      } else {
        return true;
      }
    }
    if (!targetFile.exists()) {
      if (!targetFile.getParentFile().exists())
        targetFile.getParentFile().mkdirs();
      if (!targetFile.createNewFile()) {
        return false;
      }
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(targetFile);
      byte[] buffer = new byte[8096];
      int count = 0;
      while ((count = in.read(buffer)) > 0) {
        fos.write(buffer, 0, count);
      }
      fos.flush();
    } finally {
      if (fos != null)
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    return true;
  }

  /**
   * Renders the throwable and its frames, then each cause in turn after a "Caused by: " prefix;
   * the result becomes the error message for I/O failures.
   */
  private static final String stackTraceToString(Throwable tr, String lineSeparator) {
    if (tr == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(tr.toString()).append(lineSeparator);
    StackTraceElement[] stes = tr.getStackTrace();
    if (stes != null) {
      for (int i = 0; i < stes.length; i++) {
        sb.append("  at ").append(stes[i].toString()).append(lineSeparator);
      }
    }
    Throwable cause = tr.getCause();
    if (cause != null) {
      sb.append("Caused by: ").append(stackTraceToString(cause, lineSeparator));
    }
    return sb.toString();
  }

  private void unzip() {
    if (!enabled)
      return;
    progress = 0.0D;

    File file = new File(sourcePath);
    if (!file.exists()) {
      notifyFinished(false, 20, "source file not exists");

      return;
    }

    if (file.isDirectory()) {
      notifyFinished(false, 20, "source file cant be dir");

      return;
    }

    long size = getSourceSize();

    // A missing or non-directory destination path is passed to mkdirs, and the task fails if it
    // still is not a directory afterwards.
    File destPath = new File(destDir);
    if ((!destPath.exists()) || (!destPath.isDirectory())) {
      destPath.mkdirs();
    }

    if (!destPath.exists() || !destPath.isDirectory()) {
      notifyFinished(false, 20, "dest dir can't be created");

      return;
    }

    ZipInputStream zipIn = null;
    try {
      zipIn = new ZipInputStream(new FileInputStream(file));

      int failedFlag = 0;
      String errorEntry = null;
      long readLength = 0L;

      while (true) {
        ZipEntry zipEntry = zipIn.getNextEntry();
        if (zipEntry == null)
          break;
        errorEntry = zipEntry.getName();
        // getCompressedSize returns -1 when the size is not known, which lowers the sum; directory
        // entries are counted as well.
        long length = zipEntry.getCompressedSize();

        boolean result = true;
        // Example: an entry named ../a.txt resolves outside destPath, so it fails and extraction
        // stops with "../a.txt write failed".
        if (!zipEntry.isDirectory()) {
          File targetFile = new File(destPath, "/" + errorEntry);
          // entries must not resolve outside the destination directory
          if (!targetFile.getCanonicalPath().startsWith(destPath.getCanonicalPath() + File.separator))
            result = false;
          else
            result = extractEntry(zipIn, targetFile);
        }
        // Closing the entry skips any unread data, so a kept existing file still moves the stream
        // on to the next entry.
        zipIn.closeEntry();
        if (!result) {
          failedFlag = 1;
          break;
        }

        readLength += length;
        // Example: 300000 compressed bytes read so far from a 1000000-byte archive report 0.3.
        updateProgress(readLength * 1.0F / size);
      }

      if (failedFlag != 0)
        notifyFinished(false, 20, errorEntry + " write failed");
      else
        notifyFinished(true, 0, null);
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
      notifyFinished(false, 20, stackTraceToString(e, "\n"));
    } catch (IOException e) {
      e.printStackTrace();
      notifyFinished(false, 20, stackTraceToString(e, "\n"));
    } finally {
      if (zipIn != null)
        try {
          zipIn.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
  }

  /**
   * A null handler makes this a no-op, and no listener callback follows.
   */
  public void execute(Handler handler)
  {
    if (handler == null) {
      return;
    }
    handler.post(new Runnable()
    {
      public void run() {
        UnzipTask.this.unzip();
      }
    });
  }
}
