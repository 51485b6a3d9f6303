package com.jaldetor.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jaldetor.blelibrary.BleUtils.Buffer;
import com.jaldetor.blelibrary.BleUtils.Command;
import com.jaldetor.blelibrary.BleUtils.Logger;
import com.jaldetor.blelibrary.BleUtils.SendNotif;
import com.jaldetor.blelibrary.BleUtils.Session;
import com.jaldetor.blelibrary.BleUtils.Wbir;
import com.jaldetor.blelibrary.BleUtils.WbirSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <h1> Central class</h1>
 * This class is the main class of the library.
 * Its goal is to manage the scanning, connect and manage command between devices.
 */

public class BleCentral {
    private static final String TAG = "Central";
    private static BleCentral instance = null;
    private static final long SCAN_PERIOD = 500;
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();


    //CONTEXT and managers
    private Context context = null;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private Handler mHandler;
    private BluetoothGattServer mGattServer;
    private BluetoothGattService mBluetoothGattService;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    //Data management and buffer
    private List<Buffer> mWriteList = new ArrayList<>();
    private ArrayList<Wbir> WbirList;
    private HashMap<String, WbirSession> wbirSession = new HashMap<>(10);
    private Command command;
    private Session sessionManager;
    private Boolean IsStarted = false;


    //PAQUET manager management
    private SendNotif NotifyWaD;

    //Serial_Ld
    private String serial_Id;


    //Logger
    private Logger LogData ;

    //UUID management
    private UUID PhoneServiceUuid = null;
    private UUID NotifyCharacteristique = null;


    /**
     * Creates the central with an already built GATT service.
     *
     * @param context : Context is the core of android application.
     * @param service : the GATT service added to the GATT server
     */
    public BleCentral(Context context, BluetoothGattService service) {
        this.context = context;
        mHandler = new Handler();
        mBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mBluetoothGattService = service;


        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();
        WbirList = new ArrayList<Wbir>();
    }

    /**
     * Creates the central and builds the GATT service from the given UUIDs.
     *
     * @param context   : Context is the core of android application.
     * @param PhoneUUID : PhoneUUID is an ArrayList which contains the UUIDs required to create one GATT service
     */
    public BleCentral(Context context, ArrayList<UUID> PhoneUUID) {
        this.context = context;
        mHandler = new Handler();
        mBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        PhoneService service = new PhoneService();
        mBluetoothGattService = service.getBluetoothGattService(PhoneUUID);
        settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        filters = new ArrayList<>();
        WbirList = new ArrayList<Wbir>();
    }

    public static BleCentral getInstance(Context context, ArrayList<UUID> PhoneUUID) {
        if (instance == null) {
            Log.d("Static", "instanciation bleCentral");
            instance = new BleCentral(context, PhoneUUID);
        }
        return instance;
    }

    public static BleCentral getInstance(Context context, BluetoothGattService BGS) {
        if (instance == null) {
            Log.d("Static", "instanciation bleCentral");
            instance = new BleCentral(context, BGS);
        }
        return instance;
    }


    /**
     * <h1> deleteBleCentral</h1>
     * This method need to be called when you stop scanning.
     *
     **/
    public static void deleteCentralInstance() {
        instance = null;
    }


    /**
     * <h1>Start Central </h1><p>
     * This method starts the scanning of your device by initializing the PEER-Id of your device
     * and by initializing every request / response variable.
     * You also need to provide the application name to identify your app in the logcat information </p>
     *
     * @param _Serial_Id      : Serial_Id is one information carried in the advertising information. It is other information
     *                          related to one peripheral device.
     * @param Wpd_Label       : Wpd_Label is the application name used to generate and track PEER-ID.
     * @param PhoneUUID       : PhoneUUID is an ArrayList whose first entry is the service UUID and
     *                          whose third entry is the notify characteristic UUID
     * @throws Exception We throw exception to handle error when this function is called.
     **/
    public void startCentral(String _Serial_Id, String Wpd_Label, ArrayList<UUID> PhoneUUID) throws Exception {

        // Set WPD Serial ID
        this.serial_Id = _Serial_Id;

        this.PhoneServiceUuid = PhoneUUID.get(0); //returns UUId
        this.NotifyCharacteristique = PhoneUUID.get(2); //returns UUID


        if ((IsStarted == false) && (mGattServer == null) && mBluetoothAdapter.isEnabled()) {

            /*
            Initialization
             */
            LogData = new Logger(this.context,_Serial_Id);
            this.serial_Id = _Serial_Id;
            NotifyWaD = new SendNotif();
            sessionManager = new Session();

            // Create Peer ID
            command = Command.getInstance(this.context, Wpd_Label);
            String PeerId = command.GetPeerId(_Serial_Id);
            //  Rename BT ADV Name
            mBluetoothAdapter.setName("TD-" + PeerId);

            // OPEN GATT SERVER
            mGattServer = mBluetoothManager.openGattServer(this.context, mGattServerCallback);
            try {
                mGattServer.clearServices();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //ADD THE SERVICE
            mGattServer.addService(mBluetoothGattService);

            mLEScanner.startScan(this.filters, this.settings, this.mScanCallback);

            IsStarted = true;
        }
        else {
            // Device is already scanning, or connecting to a reader that it found
            Log.v(TAG, "Device is already scanning");
        }
    }

    /**
     * <h1>Stop Central</h1>
     * This method stops the scanning of your device and closes the GATT server
     */
    public void stopCentral() {
        if (mLEScanner != null && mBluetoothAdapter.isEnabled()) {
            mLEScanner.stopScan(this.mScanCallback);

        }

        IsStarted = false;
        if (mGattServer != null) {
            try {
                mGattServer.clearServices();
                mGattServer.close();
                mGattServer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mWriteList.clear();
        WbirList.clear();
        if (sessionManager != null) {
            sessionManager.clearSessions();
        }
    }



    /**
     * CutAndSendData is the method which send data to other devices. Because the max payload of the BLE SPEC is arround
     * 20 byte, we need to cut the returned data in many 20 bytes paquet. We also need to add a specific workflow by getting
     * the rest number.
     **/
    public void CutAndSendData(byte[] data,BluetoothDevice device) {

        // Calculate the nb packet to send
        int sizeData = data.length;
        int rest = sizeData % 20;
        int nbPacket = sizeData / 20;

        //Storage Notif

        NotifyWaD.setData(data);
        NotifyWaD.setNbpacket(nbPacket);
        NotifyWaD.setRest(rest);

        BluetoothGattCharacteristic Notify = mGattServer.getService(PhoneServiceUuid).getCharacteristic(NotifyCharacteristique);
        NotifyWaD.setCharacteristic(Notify);
        byte[] packet;
        if (nbPacket == 0) {
            packet = Arrays.copyOfRange(NotifyWaD.getData(), 0, sizeData);
            NotifyWaD.setFinish(true);
        }

        else if (nbPacket==1 && rest==0){
            packet = Arrays.copyOfRange(NotifyWaD.getData(), 0, 20);
            NotifyWaD.setFinish(true);
        }
        else {
            packet = Arrays.copyOfRange(NotifyWaD.getData(), 0, 20);
        }

        NotifyWaD.setCount(1);

        NotifyWaD.getCharacteristic().setValue(packet);
        mGattServer.notifyCharacteristicChanged(device, NotifyWaD.getCharacteristic(), true);
    }


    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

        /*
        onConnectionChanged detects when a peripheral try to connect to us. The RSSI will be checked during the scanning
         */

        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {

                /* GATT_SUCCESS */

                /* Incoming connection */
                if (newState == BluetoothGatt.STATE_CONNECTED) {

                    sessionManager.addDevice(device.getAddress());
                    int Session = sessionManager.getSession(device.getAddress());
                    addWbirSession(Session,device.getAddress());
                    LogData.append("#S " + String.format("%03d", Session), "in  : " + device.getAddress());

                    String knownIndex = checkIsAlreadyKnown(device.getAddress());
                    if (knownIndex.equals("Error")) {
                        //The user Is a stranger
                        deleteWbirSession(device.getAddress());
                        mGattServer.cancelConnection(device);
                        return;
                    }
                    else {
                        // the user is Okay it is register by WPD
                        WbirList.get(Integer.parseInt(knownIndex)).setAlready(true);

                        //Start Command and initialize the good session
                        if (Session != -1) {
                            command.StartWpdSession(Session);
                        }
                        else {
                            deleteWbirSession(device.getAddress());
                            mGattServer.cancelConnection(device);
                        }
                    }


                    /* incoming Disconnection */
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                    int Session = sessionManager.getSession(device.getAddress());
                    String knownIndex = checkIsAlreadyKnown(device.getAddress());
                    if (!knownIndex.equals("Error"))
                    {
                        // the user is Okay it is register by WPD
                        WbirList.get(Integer.parseInt(knownIndex)).setAlready(false);
                    }
                    LogData.append("#S " + String.format("%03d", Session), "out : " + device.getAddress() + " status is : " + Integer.toString(status));
                    command.StopWpdSession(Session);
                    sessionManager.deleteDevice(device.getAddress());
                    deleteWbirSession(device.getAddress());
                    for (int i = mWriteList.size() - 1; i >= 0; i--) {
                        if (mWriteList.get(i).getDeviceAddress().equalsIgnoreCase(device.getAddress())) {
                            mWriteList.remove(i);
                        }
                    }
                    IsStarted =  true;
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }

            } else {
                /* Error state */
                Log.e(TAG, "Error when connecting: " + status);
                int Session = sessionManager.getSession(device.getAddress());
                LogData.append("#S " + String.format("%03d", Session), "err : " + status);
            }
        }


        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
        }

        /* Called after each notification: sends the next packet of the pending data */
        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);

            if (NotifyWaD.getCount() == NotifyWaD.getNbpacket() && NotifyWaD.getRest() != 0)
            {
                /*The last Notification*/
                byte[] data = Arrays.copyOfRange(NotifyWaD.getData(), NotifyWaD.getCount() * 20, NotifyWaD.getCount() * 20 + NotifyWaD.getRest());
                NotifyWaD.getCharacteristic().setValue(data);
                NotifyWaD.setFinish(true);
                NotifyWaD.setRest(0);
                mGattServer.notifyCharacteristicChanged(device, NotifyWaD.getCharacteristic(), false);
            }
            else {
                /* Send 20 bytes */
                if (!NotifyWaD.getFinish()) {
                    byte[] data = Arrays.copyOfRange(NotifyWaD.getData(), NotifyWaD.getCount() * 20, NotifyWaD.getCount() * 20 + 20);
                    NotifyWaD.getCharacteristic().setValue(data);
                    NotifyWaD.setCount(NotifyWaD.getCount() + 1);
                    if (NotifyWaD.getCount() == NotifyWaD.getNbpacket()) {
                        NotifyWaD.setFinish(true);
                    }
                    mGattServer.notifyCharacteristicChanged(device, NotifyWaD.getCharacteristic(), false);
                }
                else{
                    NotifyWaD.resetData();
                }
            }
        }


        /* MOST important PART You need to carefully check if you are not in a first receive item in order to be able to
        *  add register in the good buffer.
        * Else you need to clear all the data structure in order to be able to receive correctly all the items.
        * */
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            Boolean IsFinish =false;
            int Session = sessionManager.getSession(device.getAddress());
            WbirSession SessionWbir = getWbirSession(device.getAddress());

            if (Session !=-1 && SessionWbir !=null)
            {
                Boolean IsNew =SessionWbir.getFirstPaquet();
                if (IsNew)
                {
                    SessionWbir.setFirstPaquet(false);
                    /* if the command isn't starting by A0 which is a MACSEC Command or is not starting by C7
                    * which is a Data Command we don't treat it
                    */
                    if (value != null && value.length > 0 && value[0] == (byte) 0xA0) {

                        /* if the command is a MACSEC Command we sent a response in order to no click to the peer */
                        mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                        try {
                            //Directly treat the command as is the end of a packet directly
                            executeCommand(device, value, Session);
                            SessionWbir.setFirstPaquet(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SessionWbir.setFirstPaquet(true);
                            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                        }
                    }
                    else if (value != null && value.length > 1 && value[0] == (byte)0xC7
                            && (value[1] != (byte) 0x81 || value.length > 2)) {
                    /* Parse the header to identify the info part  C7 04 81 XX YY ZZ*/
                        int frameSize;
                        frameSize = (0x000000FF & value[1]);
                        if (value[1] == (byte) 0x81) {
                            frameSize = (0x000000FF & value[2]) + 1;
                        }
                        frameSize = frameSize + 2;

                        int Size_Packet = value.length;
                        IsFinish =  addWriteItemByteBufferThenWriteAll(device, characteristic.getUuid().toString(), value, requestId, frameSize, Size_Packet);
                    }
                }
                else
                {
                    int Size_Packet = value.length;
                    IsFinish = addWriteItemByteBufferThenWriteAll(device, characteristic.getUuid().toString(), value, requestId, 0, Size_Packet);
                }
                if (IsFinish)
                {
                    for (int i = mWriteList.size() - 1; i >= 0; i--)
                    {
                        Buffer WriteData = mWriteList.get(i);
                        if (WriteData != null)
                        {
                            if (WriteData.getDeviceAddress().equalsIgnoreCase(device.getAddress()))
                            {
                                //SEND RESPONSE
                                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                                try {
                                    executeCommand(device, WriteData.getFullData(), Session);
                                    SessionWbir.setFirstPaquet(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mGattServer.cancelConnection(device);
                                }
                                finally
                                {
                                    //Have to delete the data
                                    mWriteList.remove(WriteData);
                                    WriteData.clearData();
                                }
                            }
                        }
                    }
                }
                else
                {
                    /* if it is not finish we need to clic to the user to continue to send the frame */
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
                }

            }
            else
            {
                /*
                No device registered well continue and cut connection
                 */
                mGattServer.cancelConnection(device);

            }
        }


        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean isPrepare) {
        }




        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            // Read Request for Description
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
        }

        /*
        *This method is used for example when the peer wants to deactivate the notify capacity
         */
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }
    };




/**
 * <h1> Add Write Item and Add Write Complete Item</h1>
 * This method is useful if you receive data which is bigger than one packet: you tell the central the
 * total size and the real size of the current packet.
 *
 * @param device        : The device connected to our GATT
 * @param uuid          : The UUID of the characteristique which is read and write
 * @param buffer        : the data you want to add to the buffer
 * @return the boolean to tell the frame is finished or not
 */

public Boolean addWriteItemByteBufferThenWriteAll(BluetoothDevice device, String uuid, byte[] buffer, int requestId, int size, int SizepacketReceive) {
    Buffer tmpitem = getWriteItem(device.getAddress(), uuid);
    Boolean IsReceiveFinish= false;

    if (tmpitem != null) {
        tmpitem.addData(buffer);
        int receivedSoFar = tmpitem.getReceiveSoFar();
        tmpitem.setReceiveSoFar(receivedSoFar+SizepacketReceive);
        if (tmpitem.getReceiveSoFar() >= tmpitem.getTotalSize())
        {
            IsReceiveFinish = true;
        }
    }
    else {

        Buffer newitem = new Buffer(device.getAddress(), uuid);
        mWriteList.add(newitem);
        newitem.addData(buffer);
        if (SizepacketReceive >= size)
        {
            IsReceiveFinish = true;
        }
        else
        {
            newitem.setReceiveSoFar(SizepacketReceive);
            newitem.setTotalSize(size);
        }
    }
    return IsReceiveFinish;
}
    /**
     * <h1>Get Write Item</h1>
     * This method is useful to identify the good storage Item. Each item is associate to one buffer and so to one instance
     * of another device. Each device has an unique address which is used to identify the buffer and the data stored in the bonding one.
     *
     * @param deviceAddress : The device address connected to our GATT
     * @param uuid          : The UUID of the characteristique which is read and write
     * @return a Storage item but the item could be null.
     */
    public Buffer getWriteItem(String deviceAddress, String uuid) {
        Buffer ret = null;
        for (Buffer item : mWriteList) {
            if (item != null) {
                if (item.getUUID().equalsIgnoreCase(uuid) && item.getDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                    ret = item;
                    break;
                }
            }
        }
        return ret;
    }

    public void executeCommand(BluetoothDevice device ,byte[] data, int Session) throws Exception {
        byte[] commandData = command.onCharacterWriteExecuteCommand(LogData, data, Session);
        CutAndSendData(commandData, device);
    }



    /*************************************
     *
     * Scanning Part and Post-Check Part
     *
     ************************************/

    /*-->
     * Scan CallBacl contains several methode.
     * -- onScanResult is called when a scan result is received.
     * -- onBatchScanResults is called when results are delivered in batches.
     * -- onScanFailed is called when the scan failed : sending error to the developpers.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            //Check Device manage if it is a Wpd Device
            checkDevice(result);

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * <h1>CheckDevice</h1>
     * This method checks the quality of the signal before trying to create the GATT connection.
     */
    private void checkDevice(ScanResult Device_ScanResult) {
        if (Device_ScanResult.getScanRecord() != null) {
            if (Device_ScanResult.getScanRecord().getManufacturerSpecificData(17492) != null) {
                Log.d(TAG, "rsssi power is : " + Integer.toString(Device_ScanResult.getRssi()) + " for Mac Adress :" + Device_ScanResult.getDevice().getAddress());
                String Data = bytesToHex(Device_ScanResult.getScanRecord().getManufacturerSpecificData(17492));
                Data = Data.substring(2, Data.length());


                if (Device_ScanResult.getRssi() > -45) {
                    if (checkIsAlreadyKnown(Device_ScanResult.getDevice().getAddress()).equals("Error")) {

                    /*
                    If it is the first encounter
                     */
                        WbirList.add(new Wbir(Device_ScanResult.getDevice().getAddress(), "WBir"));
                        IsStarted = false;
                        mLEScanner.stopScan(mScanCallback);
                        connectToDevice(Device_ScanResult.getDevice().getAddress(), false);
                    }
                    else
                    {
                        IsStarted = false;
                        mLEScanner.stopScan(mScanCallback);
                        connectToDevice(Device_ScanResult.getDevice().getAddress(), false);
                    }
                }
            }
        }
    }


    /*
    * Check if the new incoming user is already known
     */
    public String checkIsAlreadyKnown(String Device)
    {
        String index =null;
        try
        {
            int i=0;
            for (Wbir wbir : WbirList) {
                if (wbir.getAdresse().equals(Device)) {
                    index = Integer.toString(i);
                    break;
                }
                i++;
            }
            if (index == null)
            {
                index = "Error";
            }
        }
        catch (Exception e)
        {
            index = "Error";
            e.printStackTrace();
        }
        return index;
    }
    /**
     * <h1>Connect To wbir device by BLE</h1>
     * <p>
     * This Method connects to one scanned device through the GATT server if it is not already connected.
     *
     * @param adress : adress is String containing the BT adress you want to communicate with
     */

    public void connectToDevice(String adress, Boolean autoConnect) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(adress);
        if (mGattServer != null) {
            String IndexOf = checkIsAlreadyKnown(adress);
            if (!WbirList.get(Integer.parseInt(IndexOf)).getAlready())
            {
                mGattServer.connect(device, autoConnect);
            }
        }
    }

    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public  void addWbirSession(int Session, String adress)
    {
        synchronized (this) {
            if (!wbirSession.containsKey(adress)) {
                wbirSession.put(adress, new WbirSession(Session, true));
            }
        }
    }


    public void deleteWbirSession(String adress)
    {
        synchronized (this) {
            Iterator<Map.Entry<String, WbirSession>> iterator = wbirSession.entrySet().iterator();

            while (iterator.hasNext())
            {
                Map.Entry<String, WbirSession> entry = iterator.next();
                if (entry.getKey().equals(adress))
                {
                    iterator.remove();
                }
            }

        }
    }

    public WbirSession getWbirSession(String adresse) {
        synchronized (this) {
            WbirSession value = null;
            for (Map.Entry<String, WbirSession> entry : wbirSession.entrySet()) {
                if (entry.getKey().equals(adresse)) {
                    value = entry.getValue();
                    break;
                }
            }
            return value;
        }
    }
}
