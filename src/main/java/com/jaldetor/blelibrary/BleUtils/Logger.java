package com.jaldetor.blelibrary.BleUtils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes timestamped lines to a per-serial, per-day file under the app's Logs folder.
 */
public class Logger {

    private Context context = null;

    private String serial_id = "";

    public Logger(Context _context, String _Serial_Id) {
        this.context = _context;
        this.serial_id = _Serial_Id;
    }

    private String GetFormatDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
        return dateFormat.format(new Date());
    }

    private String GetFormatHour() {
        SimpleDateFormat hourFormat = new SimpleDateFormat("HHmmss.SSS");
        return hourFormat.format(new Date());
    }
    // appends to an existing log file only; it is never created here
    public void append(String tag, String data) {

        boolean success = true;
        String subfolder = "Logs";
        // The Logs folder is created on first use. If that fails, nothing is written.
        File root = new File(this.context.getFilesDir() + File.separator + subfolder);

        if (!root.exists())
            success = root.mkdir();

        // There is one file per serial id and day, named <serial>_yyyy_MM_dd.log in the default
        // time zone.
        final File file = new File(this.context.getFilesDir() + File.separator + subfolder + File.separator + serial_id + "_" + GetFormatDate() + ".log");

        if (success) {
            if (file.exists()) {
                try (FileOutputStream outstream = new FileOutputStream(file, true)) {
                    // The file is opened in append mode and closed on every call. Each line is
                    // HHmmss.SSS, then tag with no separator, a space, data and a newline. On an
                    // IO error the line is dropped.
                    outstream.write(GetFormatHour().getBytes());
                    outstream.write(tag.getBytes());
                    outstream.write(" ".getBytes());
                    outstream.write(data.getBytes());
                    outstream.write("\n".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
