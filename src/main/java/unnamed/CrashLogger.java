/*
 * Uncaught-exception handler that writes a log to a new "<millis>.log" file in the crash log
 * directory. The log holds the device info, four newlines and the stack trace. It then passes the
 * exception to whichever handler was the default when the singleton was created.
 */
package unnamed;

import com.lorvifen.homework.application.LorvifenApplication;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * 程序的异常处理器
 */
public class CrashLogger implements UncaughtExceptionHandler {

    static class CrashLoggerHolder {
        static CrashLogger instance = new CrashLogger();
    }

    public static CrashLogger getInstance() {
        return CrashLoggerHolder.instance;
    }

    private UncaughtExceptionHandler defaultHandler;

    private CrashLogger() {
        // The default handler current at construction, kept for chaining.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final String dir = StorageUtils.getCrashLogDir(LorvifenApplication.getInstance());
        if (dir != null) {
            final String path = dir + "/" + System.currentTimeMillis() + ".log";
            // Any failure while writing is logged and swallowed, so chaining to the previous
            // handler still happens.
            try {
                FileOutputStream stream = new FileOutputStream(path);
                PrintWriter writer = new PrintWriter(stream);
                StringBuilder builder = new StringBuilder();
                builder.append(DeviceInfo2.getInstance());
                for (int i = 0; i < 4; i++) {
                    builder.append("\n");
                }
                writer.append(builder.toString());
                ex.printStackTrace(writer);
                writer.close();
                stream.close();
            } catch (Exception e) {
                LogUtil.error("ExceptionHandler", "uncaughtException, error: " + e.toString());
            }
        }// end of if
        // With no prior default handler, the exception stops here after logging.
        if (this.defaultHandler != null) {
            // 交给默认处理器
            this.defaultHandler.uncaughtException(thread, ex);
        }
    }
}
