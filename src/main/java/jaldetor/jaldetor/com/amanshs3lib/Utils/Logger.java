package jaldetor.jaldetor.com.amanshs3lib.Utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This classe is used to create log files
 */
public class Logger {

    private Context context;

    public Logger(Context _context){
        context = _context;
    }


    /**
     * Method that get the current date
     * @return current date in format yyyy_MM_dd
     */
    private String GetFormatDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
        Date currentDate = new Date();
        return dateFormat.format(currentDate);
    }

    /**
     * Method that get the current time
     * @return The current time in format HHmmss.SSS
     */
    private String GetFormatHour(){
        // Each line starts with this time stamp, directly followed by the event value with no
        // separator.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss.SSS");
        Date currentDate = new Date();
        return dateFormat.format(currentDate);
    }

    /**
     * Get the stored serial id
     * @return serial id followed by "_"
     */
    private  String GetSerialId(){
        String SerialID = Utils.readSharedSetting(context,Preferences.PREF_USER_SERIAL,"");

        return SerialID + "_";
    }

    /**
     * Get the name of the log file
     * @return The name of the Log  in format serialId_yyyy_MM_dd.log
     */
    public String GetLogName(){
        // The name has the form <serial>_yyyy_MM_dd.log, giving one file per local calendar day.
        return GetSerialId() + GetFormatDate() +".log" ;
    }

    /**
     * Method used to delete all logdata
     * @param Directory the Logs repertory location
     */
    public static void deleteRecursive(File Directory){
        // Deletes only the direct entries of the directory. File.delete fails on non-empty
        // subdirectories, so those remain. It does nothing when given a plain file.
        if (Directory.isDirectory()) {
            String[] children = Directory.list();

            for (int i = 0; i < children.length; i++) {
                new File(Directory, children[i]).delete();
            }
        }
    }


    /**
     * Check if there are 15 or more log files
     */
    public boolean hasTwoWeekData(){

        // Counts only ".log" files. With one file per day, 15 files means 15 days of logs.
        File Directory = new File(context.getFilesDir() + File.separator + "Logs");

        int Count = 0 ;
        File[] ListFile = Directory.listFiles();
        for (File f : ListFile) {
            String name = f.getName();
            if (name.endsWith(".log")){
                Count ++;
            }
        }

        return Count >= 15;
    }


    /**
     * Get the available log files
     * @param context application context
     * @return LOG files Array
     */
    public static ArrayList<String> getAllFile(Context context){
        ArrayList<String> logFiles = new ArrayList<String>();


        File Directory = new File(context.getFilesDir() + File.separator + "Logs");
        File[] ListFile = Directory.listFiles();

        for (File f : ListFile) {
            String name = f.getName();
            if(name.endsWith(".log")){
                logFiles.add(name);
            }
        }
        return logFiles;
    }


    /**
     * Used to check if we have 15 days data into file
     * If we have 15 days data  ----> delete all data
     * else keep current data
     */
    public void checkLogData(){
        File root = new File(context.getFilesDir() + File.separator + "Logs");
        if(hasTwoWeekData()){
            deleteRecursive(root);
        }

    }


    /**
     * This function is used to write a data on LOG file
     * @param value type of event to write (Sesame | otp | user removed | User ...)
     * @param data Data file concerned by the log (Sesame | Otp | pseudo | user detail...)
     * @return the file go write in.
     */
    public File append (String value ,String data ){
        // Stays true when the directory already exists. It is false only when mkdir fails, and
        // then the cleanup and creation below are skipped.
        boolean makeDir = true;

        File root = new File(context.getFilesDir() + File.separator + "Logs");

        if (root.exists() == false){
            makeDir = root.mkdir();
        }


        File logFile = new File(context.getFilesDir() + File.separator + "Logs" + File.separator + GetLogName());
        if(makeDir){
            // Runs before today's file is created. On the call that finds 15 files, logging
            // restarts with only the line being written.
            checkLogData();
            if (!logFile.exists()){
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }



        // The second argument true opens the file in append mode, so earlier lines of the day
        // are kept. The stream is closed even when a write fails.
        try (FileOutputStream outstream = new FileOutputStream(logFile,true))
        {


            outstream.write( GetFormatHour().getBytes());
            outstream.write( value.getBytes());
            outstream.write( " ".getBytes());
            outstream.write( data.getBytes());
            outstream.write( "\n".getBytes());


        }

        catch (IOException e) {
            e.printStackTrace();
        }
        // The file is returned even when the write failed.
        return logFile;
    }


}
