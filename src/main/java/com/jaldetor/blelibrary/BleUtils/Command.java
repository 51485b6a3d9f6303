/*
 * Bridges BLE characteristic writes to the native crypto library and builds the bytes to send
 * back. onCharacterWriteExecuteCommand logs each received frame through Logger and routes it by
 * its first byte. An A0 frame gets a peer id reply. Every other frame goes to SetCommand, which
 * strips the frame header, hands the APDU to the library for the given session, and wraps the
 * answer in a C8 frame. One shared instance comes from getInstance, whose constructor initialises
 * the library and sets the label. PeerID is filled by GetPeerId and read by SetPeerId.
 */
package com.jaldetor.blelibrary.BleUtils;

import android.content.Context;
import android.util.Log;

import com.jaldetor.blelibrary.Libs.CryptoLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class Command {

    /**
     * Shared instance handed out by getInstance; it is null until the first call and again after
     * deleteInstance.
     */
    private static Command instance = null;

    public CryptoLib Library = null;
    /**
     * Hex text of the peer id from the last successful GetPeerId; while it is empty, A0 replies
     * carry only the fixed 4-byte header.
     */
    private String PeerID = "";


    // -- SINGLETON --

    public Command(Context _context, String Wpd_Label) throws Exception {
        Library = new CryptoLib(_context);
        // Init must return 0; any other code aborts construction before the label is set.
        int result = Library.LibCryptoWpd_init();
        if (result != 0) {
            throw new Exception("Erreur d'init de la librarie");
        }
        Set_Wpd_Label(Wpd_Label);
    }

    public static Command getInstance(Context _context, String Wpd_Label) throws Exception {
        // Later calls return the existing object and ignore their context and label;
        // deleteInstance must run first to build a new one.
        if (instance == null) {
            Log.d("Static","instanciation command");
            instance = new Command(_context, Wpd_Label);
        }

        return instance;
    }

    public void StartWpdSession(int session) {
        Library.LibCryptoWpd_startSession(session);
    }

    public void StopWpdSession(int session) {
        Library.LibCryptoWpd_closeSession(session);
    }

    public static void deleteInstance() {
        instance = null;
    }

    // -- fin SINGLETON --


    public void InstantiateDk(String DK, String derivationData, String serialIdKey) throws Exception {
        byte[] dk = hexStringToByteArray(DK);
        byte[] derivation_data = hexStringToByteArray(derivationData);

        // Both keys go into slot 0, the derived key first; a nonzero code there throws before the
        // serial id key is written.
        int SetDk = Library.LibCryptoWpd_setDerivatedKey((byte) 0, dk, derivation_data);
        if (SetDk != 0) {
            throw new Exception("Erreur de création des cle");
        }
        byte[] serial_id = hexStringToByteArray(serialIdKey);
        int SetSerial = Library.LibCryptoWpd_setSerialIdKey((byte) 0, serial_id);
        if (SetSerial != 0) {
            throw new Exception("Erreur d'ecriture de du serial_id");
        }
    }

    public void Set_Wpd_Label(String wpd_Label) {
        String label = "";
        // Labels longer than 15 characters keep only their first 15, so a 20-character label loses
        // its last 5.
        if (wpd_Label.length() > 15) {
            label = wpd_Label.substring(0, 15);
        } else {
            label = wpd_Label;
        }
        Library.LibCryptoWpd_setSesame(label);
    }

    public static void DeleteInternalFolder(File file) {
        CryptoLib.DeleteInternal(file);
        CryptoLib.DeleteInternal(file);
    }

    /*
        get the rx data , compute and return the tx data
     */
    public byte[] onCharacterWriteExecuteCommand(Logger LogData, byte[] value, int session) throws Exception {
        byte[] Tohost;
        LogData.append("#S " + String.format("%03d", session), "rx " + String.format("%03d", value.length) + "B " + bytesToHex(value));
        // An empty array, C7 and every other first byte except A0 go through SetCommand; only
        // non-A0, non-C7 frames get the extra log line.
        if (value.length > 0 && value[0] == (byte) 0xA0) {
            Tohost = SetPeerId(value);
        } else if (value.length > 0 && value[0] == (byte) 0xC7) {
            Tohost = SetCommand(value, session, LogData);
        } else {
            Tohost = SetCommand(value, session, LogData);
            LogData.append("#S " + String.format("%03d", session), "not a A0 or C7 command");
        }
        LogData.append("#S " + String.format("%03d", session), "tx " + String.format("%03d", Tohost.length) + "B " + bytesToHex(Tohost));
        return Tohost;
    }

    public byte[] SetCommand(byte[] ble_command, int session, Logger LogData) throws Exception {
        byte[] APDUtolib;
        // Skips the tag byte and one length byte; when the second byte is 0x81 the length spans
        // two bytes, so for C7 81 90 ... the APDU starts at index 3.
        int offset = 2;
        if (ble_command.length > 1 && ble_command[1] == (byte) 0x81) {
            offset = 3;
        }
        byte[] ResponseApdu = null;
        if (offset <= ble_command.length) {
            APDUtolib = Arrays.copyOfRange(ble_command, offset, ble_command.length);
            ResponseApdu = Library.LibCryptoWpd_processApdu(session, APDUtolib);
        }
        // A frame shorter than the offset, or a null library answer, gets this fixed fallback
        // response.
        if (ResponseApdu == null) {
            ResponseApdu = hexStringToByteArray("410400000001");
            LogData.append("#S " + String.format("%03d", session), "error ");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            outputStream.write((byte) 0xC8);
            // The reply is C8, then 0x81 for lengths of 128 or more, then one length byte and the
            // APDU: 5 bytes give C8 05 plus the data, 200 bytes give C8 81 C8 plus the data.
            if (ResponseApdu.length >= 128) {
                outputStream.write((byte) 0x81);
            }
            outputStream.write((byte) ResponseApdu.length);
            outputStream.write(ResponseApdu);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return outputStream.toByteArray();
    }

    public byte[] SetPeerId(byte[] value) {
        // The incoming frame is not read; the reply is a fixed A0 header followed by the stored
        // peer id bytes.
        return hexStringToByteArray("A00A5008" + PeerID);
    }


    public String GetPeerId(String SerialId) throws Exception {

        // The serial id is set before the peer id is read; the hex form is kept for later A0
        // replies.
        Library.LibCryptoWpd_setSerialId(SerialId);
        byte[] peerId = Library.LibCryptoWpd_getPeerId();
        if (peerId == null)
            throw new Exception("something bad happened");
        PeerID = bytesToHex(peerId);

        return PeerID;
    }

    public void SuppressEnrollment() {
        Library.LibCryptoWpd_unenroll();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking to 0..255 stops negative bytes from sign-extending; the high nibble comes
            // first, so 0xA0 gives "A0".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Two hex digits make one byte, high digit first, so "A00A5008" gives 4 bytes; an odd
        // length reads past the end and throws.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
}
