/*
 * Wraps the native LibCrypto library and gives it file storage inside the app files dir. Keys are
 * stored per numeric type in Key-Type<n>.txt, and one data blob is stored in StoreData.txt. The
 * helpers return 0 on success and 1 on failure, or null when a read fails. Two static listeners
 * receive enrollment status changes and APDU processing requests, so their registrations are
 * shared by every instance.
 */
package com.jaldetor.blelibrary.Libs;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CryptoLib {

    private Context context;

    static {
        // Loaded once when the class is first used; every native method below depends on it.
        System.loadLibrary("LibCrypto");
    }

    public CryptoLib(Context _context) {
        this.context = _context;
        // Each construction deletes these two files if they exist.
        File public_file = new File(this.context.getFilesDir(), "public-0-Type31.txt");
        public_file.delete();
        File private_file = new File(this.context.getFilesDir(), "private-0-Type31.txt");
        private_file.delete();
    }

    public native int LibCryptoWpd_init();

    public native void LibCryptoWpd_startSession(int socket_fd);

    public native void LibCryptoWpd_closeSession(int socket_fd);

    public native byte[] LibCryptoWpd_processApdu(int socket_fd, byte[] apdu);

    public native boolean LibCryptoWpd_isEnrolled();

    public native byte[] LibCryptoWpd_getPeerId();

    public native boolean LibCryptoWpd_matchPeerId(byte[] peerid);

    public native int LibCryptoWpd_setSerialId(String serialid);

    public native int LibCryptoWpd_setSesame(String sesame);

    public native int LibCryptoWpd_setSerialIdKey(byte slot, byte[] key);

    public native int LibCryptoWpd_setDerivatedKey(byte slot, byte[] dk, byte[] id);

    public native int LibCryptoWpd_unenroll();

    public native int LibCryptoWpd_updateSmartToken(byte[] metadata, byte[] storeData, byte[] recoveryData);

    public interface OnEnrollmentStatusListener {
        void onStatusChanged(int enrollmentStatus);
    }

    public interface OnResultProcessApdu {
        byte[] ProcessAPdu(int socket_fd, byte[] apdu);
    }

    /**
     * Static, so one registration serves all instances and a later set replaces the earlier
     * listener.
     */
    private static OnEnrollmentStatusListener mListener = null;
    private static OnResultProcessApdu mListenerProcessApdu = null;

    public static void setEnrollementStatusListener(OnEnrollmentStatusListener eventListener) {
        mListener = eventListener;
    }

    public static void setmListenerProcessApdu(OnResultProcessApdu eventlistener) {
        mListenerProcessApdu = eventlistener;
    }

    protected String findFile(byte type) throws FileNotFoundException {
        // Type is added in decimal, so type 5 looks for Key-Type5.txt. Given KeyIndex-2-Type5.txt
        // and KeyIndex-7-Type5.txt, index 7 wins: it is renamed to Key-Type5.txt, the other is
        // deleted, and Key-Type5.txt is returned.
        String expectedFile = "Key-Type" + type + ".txt";
        File filesDir = this.context.getFilesDir();
        String[] fileList = filesDir.list();
        ArrayList<String> filteredList = new ArrayList<>();
        String maxFile = "";
        int maxIndex = -1;
        for (String s : fileList) {
            // An exact match returns at once and leaves any indexed files in place.
            if (expectedFile.equals(s)) {
                //target file name already exists
                return expectedFile;
            }
            Matcher matcher = Pattern.compile("KeyIndex-([0-9]+)-Type" + type + "\\.txt").matcher(s);
            if (matcher.find()) {
                filteredList.add(s);
                int i = Integer.valueOf(matcher.group(1));
                if (i > maxIndex) {
                    maxIndex = i;
                    maxFile = s;
                }
            }
        }
        for (String s : filteredList) {
            File f = new File(filesDir, s);
            if (s.equals(maxFile)) {
                // When the rename fails, the highest indexed name is returned and the loop stops,
                // so files after it in the list are not deleted.
                if (!f.renameTo(new File(filesDir, expectedFile))) {
                    return maxFile;
                }
            } else {
                f.delete();
            }
        }
        // With no matching files this name is returned even though no such file exists yet, which
        // lets setKey create it.
        return expectedFile;
    }

    protected byte[] getKey(byte type) {
        byte[] buffer = null;
        // Reads the whole file into a buffer sized by available(); a missing file or a read error
        // gives null.
        try (FileInputStream fis = this.context.openFileInput(findFile(type))) {
            buffer = new byte[fis.available()];
            fis.read(buffer);
        } catch (IOException e) {
            buffer = null;
        }
        return buffer;
    }

    protected int setKey(byte type, byte[] key) {
        int ret = 0;
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream fos = this.context.openFileOutput(findFile(type), Context.MODE_PRIVATE)) {
            fos.write(key);

        } catch (IOException e) {
            ret = 1;
        }
        return ret;
    }

    protected int deleteKey(byte type) {
        try {
            File file = new File(context.getFilesDir(), findFile(type));
            // Returns 0 only when a file was actually deleted; a missing file gives 1.
            return file.delete() ? 0 : 1;
        } catch (FileNotFoundException e) {}
        return 1;
    }

    protected byte[] getData() {
        byte[] buffer = null;
        try (FileInputStream fis = context.openFileInput("StoreData.txt")) {
            buffer = new byte[fis.available()];
            fis.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            buffer = null;
        }
        return buffer;
    }

    protected int setData(byte[] data) {
        int ret = 0;
        try (FileOutputStream fos = context.openFileOutput("StoreData.txt", Context.MODE_PRIVATE)) {
            fos.write(data);
        } catch (Exception e) {
            ret = 1;
        }
        return ret;
    }

    protected int deleteData() {
        try {
            File f = new File(this.context.getFilesDir(), "StoreData.txt");
            return f.delete() ? 0 : 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    protected int didEnrolmentFinish(){
        // Reports status 1 to the listener when one is set; it returns 0 in both cases.
        if (mListener != null) {
            mListener.onStatusChanged(1);
            return 0;
        } else {
            return 0;
        }
    }

    public byte[] processAdpu(int socket_fd, byte[] apdu) {
        byte[] result = null;
        // With no listener registered the result stays null.
        if (mListenerProcessApdu != null) {
            result = mListenerProcessApdu.ProcessAPdu(socket_fd, apdu);
        }
        return result;
    }

    public static void DeleteInternal(File fileOrDirectory) {
        // Deletes only direct children, skipping one named exactly "logs"; File.delete fails on
        // non-empty subfolders, so those remain, and a plain file argument is left untouched.
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                if (!children[i].equals("logs")) {
                    new File(fileOrDirectory, children[i]).delete();
                }
            }
        }
    }
}
