/*
 * Runs this device as a Bluetooth LE peripheral that advertises a connectable name, hosts one GATT
 * service, reassembles commands that centrals write in pieces, passes each complete command to
 * Command and streams the reply back as 20-byte notifications. startAdvertise must run first,
 * since it creates the logger, Command, session tracker, notification state and GATT server that
 * the callbacks use. On connect a device gets a session number and a WbirSession; its writes
 * collect in mWriteList until the announced length arrives. CutAndSendData sends the first chunk
 * and onNotificationSent each following one, all through one SendNotif shared by every device.
 */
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
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

import com.jaldetor.blelibrary.BleUtils.Buffer;
import com.jaldetor.blelibrary.BleUtils.Command;
import com.jaldetor.blelibrary.BleUtils.Logger;
import com.jaldetor.blelibrary.BleUtils.SendNotif;
import com.jaldetor.blelibrary.BleUtils.Session;
import com.jaldetor.blelibrary.BleUtils.WbirSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BlePeripheral {

    private Context context=null;
    /**
     * Single shared instance; only the first getInstance call builds it, so the context and
     * service given to later calls are ignored until deleteInstance clears it.
     */
    private static BlePeripheral instance = null;
    private static final String TAG = "Advert";

    // service Notify/Write ainsi que le buffer pour envoyer la notification
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattService mBluetoothGattService ;

    private Logger LogData;
    private String Serial_Id="";
    /**
     * Guards against starting twice; set once advertising is requested and cleared by
     * StopAdvertise and temporaryStop. restartAdvertise only acts while it is false.
     */
    private Boolean IsStarted = false;

    /**
     * Partly received writes, one Buffer per device address and characteristic UUID; entries are
     * removed once their command runs or their device disconnects.
     */
    private List<Buffer> mWriteList = new ArrayList<>();

    private BluetoothLeAdvertiser mAdvertiser;
    private BluetoothGattServer mGattServer;
    private AdvertiseData mAdvData;
    private AdvertiseSettings mAdvSettings;


    // class permettant de gérer les packets
    private SendNotif NotifyWaD;

    /**
     * Built in startAdvertise; it turns session numbers and complete commands into reply bytes, so
     * the callbacks need startAdvertise to have run.
     */
    private Command command;

    /**
     * Maps device addresses to session numbers; a result of -1 is treated as no session, which
     * cancels a new connection and refuses writes.
     */
    private Session sessionManager;

    //session wbr
    private HashMap<String, WbirSession> wbirSession =  new HashMap<>(10); /* argument size of session*/

    /**
     * Service and notify characteristic UUIDs from the last startAdvertise list (indexes 0 and 2);
     * while they are null, CutAndSendData looks up fixed UUIDs instead.
     */
    private UUID PhoneServiceUuid = null;
    private UUID NotifyCharacteristique = null;

    /**
     * Builds the GATT service from the UUID list through PhoneService, so the list needs service,
     * write and notify UUIDs at indexes 0, 1 and 2.
     */
    public BlePeripheral(Context context,ArrayList<UUID> PhoneUUID){
        this.context=context;
        mBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        PhoneService service = new PhoneService();
        mBluetoothGattService = service.getBluetoothGattService(PhoneUUID);
    }

    /**
     * Uses a caller-built service as is; startAdvertise only builds one from the UUID list when
     * this is null.
     */
    public BlePeripheral(Context context,BluetoothGattService mBluetoothGattService){
        this.context=context;
        mBluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        this.mBluetoothGattService = mBluetoothGattService;
    }

    /**
     * Returns the shared instance, creating it from the UUID list only when none exists yet.
     */
    public static BlePeripheral getInstance(Context context, ArrayList<UUID> PhoneUUID){
        if(instance == null)
        {   Log.d("Static","instanciation bleperipheral");
            instance = new BlePeripheral(context,PhoneUUID);

        }
        return instance;
    }

    public static BlePeripheral getInstance(Context context, BluetoothGattService mBluetoothGattService ){
        if(instance == null)
        {   Log.d("Static","instanciation bleperipheral");

            instance = new BlePeripheral(context,mBluetoothGattService);
        }
        return instance;
    }

   /**
    * Sets up and starts advertising under the name "TD-" plus the peer id from Command, in
    * balanced mode at high power. PhoneUUID needs at least three entries; index 0 is the service
    * and index 2 the notify characteristic. Only logs and returns if the adapter cannot run
    * multiple advertisements or advertising is already started.
    */
   public void startAdvertise(String _Serial_Id,String Wpd_Label,ArrayList<UUID> PhoneUUID)throws Exception {
       Serial_Id=_Serial_Id;
       PhoneServiceUuid = PhoneUUID.get(0);
       NotifyCharacteristique = PhoneUUID.get(2);
       // Created before the guard below because the guard logs through it; each call replaces the
       // logger.
       LogData=new Logger(context,_Serial_Id);

       if (!mBluetoothAdapter.isMultipleAdvertisementSupported() || IsStarted) {
            LogData.append("Bluetooth","device already advertising");
            Log.v(TAG, "Device is already advertising");
            return;
        }

       command = Command.getInstance(context,Wpd_Label);

       // The name is set before AdvertiseData is built with the device name included, so this is
       // the name centrals see in the advertisement.
       mBluetoothAdapter.setName("TD-"+ command.GetPeerId(_Serial_Id));
       mAdvSettings = new AdvertiseSettings.Builder()
               .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
               .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
               .setConnectable(true)
               .build();
       mAdvData = new AdvertiseData.Builder()
               .setIncludeDeviceName(true)
               .build();

       NotifyWaD = new SendNotif();
       sessionManager = new Session();
       // The server is opened with mGattServerCallback, which handles every connection, read,
       // write and notification event below.
       mGattServer = mBluetoothManager.openGattServer(context, mGattServerCallback);
       mAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

       if (mBluetoothGattService == null) {
           PhoneService service = new PhoneService();
           mBluetoothGattService = service.getBluetoothGattService(PhoneUUID);
       }
       // Removes services left from any earlier setup so addService below leaves a single copy; a
       // failure here is only printed.
       try {
           mGattServer.clearServices();
       } catch (Exception e) {
           e.printStackTrace();
       }

       mGattServer.addService(mBluetoothGattService);
       LogData.append("Bluetooth","bluetooth name : "+ mBluetoothAdapter.getName());

       // Success or failure is reported later through mAdvCallback, which only logs; IsStarted is
       // set right away whatever the outcome.
       mAdvertiser.startAdvertising(mAdvSettings, mAdvData, mAdvCallback);
       IsStarted = true;
   }

    /**
     * Same setup as the other startAdvertise, but the name prefix comes from BlePrefixe and
     * low-latency mode is used. When the guard trips it only logs.
     */
    public void startAdvertise(String _Serial_Id,String Wpd_Label,String BlePrefixe,ArrayList<UUID> PhoneUUID)throws Exception {
        Serial_Id=_Serial_Id;
        PhoneServiceUuid = PhoneUUID.get(0);
        NotifyCharacteristique = PhoneUUID.get(2);
        LogData=new Logger(context,_Serial_Id);

        if (!mBluetoothAdapter.isMultipleAdvertisementSupported() || IsStarted) {
            LogData.append("Bluetooth","device already advertising");
            Log.v(TAG, "Device is already advertising");
        }

        else{
            command = Command.getInstance(context,Wpd_Label);

            mBluetoothAdapter.setName(BlePrefixe+"-"+ command.GetPeerId(_Serial_Id));
            mAdvSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .build();
            mAdvData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .build();

            NotifyWaD = new SendNotif();
            sessionManager = new Session();
            mGattServer = mBluetoothManager.openGattServer(context, mGattServerCallback);
            mAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

            if (mBluetoothGattService == null) {
                PhoneService service = new PhoneService();
                mBluetoothGattService = service.getBluetoothGattService(PhoneUUID);
            }
            try {
                mGattServer.clearServices();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mGattServer.addService(mBluetoothGattService);
            LogData.append("Bluetooth","bluetooth name : "+ mBluetoothAdapter.getName());

            mAdvertiser.startAdvertising(mAdvSettings, mAdvData, mAdvCallback);
            IsStarted = true;
        }
    }

// Interface permettant de notifier quand l'appareil commence a advertise ou d'erreur dans le cas d'une erreur pdt l'advertise

    private final AdvertiseCallback mAdvCallback = new AdvertiseCallback() {

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // Only logs the error code; IsStarted stays as startAdvertise left it.
            LogData.append("Bluetooth","Advertising error : " +Integer.toString(errorCode));
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            LogData.append("Bluetooth","Broadcasting");
        }
    };

    /**
     * Full shutdown: closes the GATT server, stops advertising, drops pending writes and clears
     * all sessions, so a new startAdvertise is needed to open another server. Each object is
     * null-checked, so it can run before startAdvertise.
     */
    public void StopAdvertise(){

        if(mGattServer != null)
        {
            try {
                mGattServer.clearServices();
                mGattServer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // stopAdvertising is only called while the adapter is on and an advertiser exists;
        // otherwise just the flag, list and sessions are reset.
        if (mBluetoothAdapter.isEnabled()&& mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvCallback);
        }
        IsStarted =false;
        mWriteList.clear();
      if(sessionManager!=null) {
          sessionManager.clearSessions();
      }
    }

    /**
     * Restarts advertising with the settings and data saved by startAdvertise, keeping the GATT
     * server and sessions; startAdvertise must have run once so mAdvertiser is set.
     */
    public void restartAdvertise(){

        if (mBluetoothAdapter.isMultipleAdvertisementSupported() && !IsStarted) {
            mAdvertiser.startAdvertising(mAdvSettings, mAdvData, mAdvCallback);
            IsStarted = true;
        }
    }

    /**
     * Stops only the advertisement; the GATT server, connections, sessions and pending writes
     * stay, so restartAdvertise can resume.
     */
    public void temporaryStop(){

        if (mBluetoothAdapter.isEnabled() && mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvCallback);
        }
        IsStarted = false;
    }

    /**
     * Handles GATT events for every central; each handler uses fields set up by startAdvertise.
     */
    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

        // to run when someone is connect or disconnect

        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            super.onConnectionStateChange(device, status, newState);

            // Disconnects are handled even when status reports an error, so a failing link still
            // frees its session; any other non-success status is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // The WbirSession is created before the -1 check, so it has to be removed
                    // again when the connection is refused.
                    int Session = sessionManager.addDevice(device.getAddress());
                    addWbirSession(Session,device.getAddress());
                    LogData.append("#S "+ String.format("%03d", Session),"in  : " + device.getAddress());
                    if(Session != -1){
                        command.StartWpdSession(Session);
                    }
                    else{
                        // A refused device loses its WbirSession and is disconnected, so any later
                        // write from it finds no session.
                        deleteWbirSession(device.getAddress());
                        mGattServer.cancelConnection(device);
                    }


                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // An unknown device gives -1 and is only logged, as it has nothing to clean
                    // up.
                    int Session = sessionManager.getSession(device.getAddress());
                    LogData.append("#S "+ String.format("%03d", Session),"out : " + device.getAddress() + " status is : " + Integer.toString(status));
                    if(Session != -1){
                        command.StopWpdSession(Session);
                        sessionManager.deleteDevice(device.getAddress());
                        deleteWbirSession(device.getAddress());
                        // Walks backward so removing an entry does not skip the next one; drops
                        // this device's unfinished writes so a reconnect starts fresh.
                        for (int i = mWriteList.size() - 1; i >= 0; i--) {
                            if (mWriteList.get(i).getDeviceAddress().equalsIgnoreCase(device.getAddress())) {
                                mWriteList.remove(i);
                            }
                        }
                    }
                }

                } else {
                // Logs the failing status under the device's session number, or -1 if it has none.
                int Session = sessionManager.getSession(device.getAddress());
                LogData.append("#S "+ String.format("%03d", Session),"err " + status);
                Log.e(TAG, "Error when connecting: " + status);
            }
        }

        //quand on lance un getValue sur la carac
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            // Every read is answered with success and no value, so the characteristic's stored
            // value is never returned.
            mGattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,0,null);

        }


        @Override
        public void onNotificationSent(BluetoothDevice device, int status){

            // Called after each notification; sends the next 20-byte chunk of the SendNotif
            // transfer. Example with 45 bytes (nbPacket 2, rest 5): CutAndSendData sent bytes 0 to
            // 19 with count 1; the first call sends 20 to 39 and count reaches 2, setting finish;
            // the next call sees count equal to nbPacket with rest 5 and sends 40 to 44; the call
            // after that finds finish set and resets the data.
            byte[] packet;
            super.onNotificationSent(device, status);

            // si on est a la fin du fichier on envoi les derniers octets (dans le cas ou il reste une portion de packet de moins de 20 octets)

            if((NotifyWaD.getCount() == NotifyWaD.getNbpacket()) && (NotifyWaD.getRest() != 0)){

                // The tail starts at count*20; in the 45-byte example count is 2, so bytes 40 to
                // 44. Rest is zeroed so the next callback takes the reset branch.
                packet = Arrays.copyOfRange(NotifyWaD.getData(),NotifyWaD.getCount()*20,NotifyWaD.getCount()*20+NotifyWaD.getRest());
                NotifyWaD.getCharacteristic().setValue(packet);
                NotifyWaD.setFinish(true);
                NotifyWaD.setRest(0);
                mGattServer.notifyCharacteristicChanged(device, NotifyWaD.getCharacteristic(), false);
            }

            else if(NotifyWaD.getFinish() == false){

                // on prend les paquets "tour par tour":
                // DEPART           0  a  20
                // RUN_1            20 a  40
                // RUN_2            40 a  60
                // ON REMARQUE QUE COUNT_SEND DECALE DE 20 A CHAQUE FOIS et que le 20 est toujours egal au premier donc count declenche a 1 au lieu de 0
                packet = Arrays.copyOfRange(NotifyWaD.getData(),NotifyWaD.getCount()*20, (NotifyWaD.getCount()*20)+20);
                // Range count*20 to count*20+20, so with count 1 this sends bytes 20 to 39.
                NotifyWaD.getCharacteristic().setValue(packet);
                NotifyWaD.setCount(NotifyWaD.getCount()+1);


                // on regarde si on a pas finit d'aller jusqu'au nombre de paquet attendu
                if(NotifyWaD.getCount() == NotifyWaD.getNbpacket() ){
                    NotifyWaD.setFinish(true);
                }
                mGattServer.notifyCharacteristicChanged(device, NotifyWaD.getCharacteristic(), false);
            }
            else if(NotifyWaD.getFinish() == true){
                // After the last chunk has gone out, the next notification callback clears the
                // transfer.
                NotifyWaD.resetData();
            }
        }

        // appelée quand un appareil ecrit une carac

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, final byte[] value) {
            // Writes to any characteristic land here; the device's session and WbirSession decide
            // whether the packet starts a new command or continues one.
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
         Boolean IsFinish = false;

            // Both lookups must succeed; otherwise the device is disconnected below.
            int Session = sessionManager.getSession(device.getAddress());
            WbirSession sessionBir = getWbirSession(device.getAddress());

            if((Session != -1) && (sessionBir !=null)){
                Boolean isFirstPaquet = sessionBir.getFirstPaquet();

                // The first-packet flag is cleared at once, so each later packet counts as a
                // continuation until a command has run and the flag is set back.
                if(isFirstPaquet){
                    sessionBir.setFirstPaquet(false);
                    // A packet starting with 0xA0 is a whole command: the write is acknowledged
                    // first and executeCommand then sends the reply. On an exception the flag is
                    // restored and GATT_FAILURE is answered.
                    if ((value.length > 0) && (value[0] == (byte) 0xA0)){

                        try {
                            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
                            executeCommand(device, value, Session);
                            sessionBir.setFirstPaquet(true);

                        } catch (Exception e) {
                            e.printStackTrace();
                            LogData.append("#S " + String.format("%03d", Session), "fail cmd peerId");
                            sessionBir.setFirstPaquet(true);
                            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, value);
                        }
                    }

                    else if((value.length > 1) && ((value[0] == (byte) 0xAF) || (value[0] == (byte) 0xC7)) && ((value[1] != (byte) 0x81) || (value.length > 2))){

                        // For 0xAF or 0xC7 packets the second byte gives the payload length.
                        // Example: {AF, 05, ...} expects 5+2 = 7 bytes in all.
                        int size = value[1] & 0xFF;

                        if(value[1] == (byte) 0x81){
                            // When the second byte is 0x81 the length is the third byte plus one:
                            // {C7, 81, 10, ...} expects 16+1+2 = 19 bytes. The condition above
                            // requires a third byte in this case.
                            size = ((value[2] & 0xFF) +1 );
                        }
                        size =size+2; /* add the 2 bytes at the beguining for the command (family and command) */
                        int sizePacket = value.length;

                        // Starts a buffer for this device and characteristic; if this single
                        // packet already holds all bytes, the command is complete at once.
                        IsFinish =addWriteItemByteBufferThenWriteAll(device, characteristic.getUuid().toString(), value,requestId,size,sizePacket);
                    }
                }
                else{
                    int sizePacket = value.length;
                    // Continuation packets pass 0 as the total so the total recorded by the first
                    // packet is used.
                    IsFinish = addWriteItemByteBufferThenWriteAll(device, characteristic.getUuid().toString(), value,requestId,0,sizePacket);
                }

                // Once complete, every buffer of this device is executed and removed, walking
                // backward so removal does not skip entries.
                if(IsFinish){

                    Buffer storage ;
                    for (int i = mWriteList.size() - 1; i >= 0; i--) {
                          storage = mWriteList.get(i);
                        if ((storage != null) && storage.getDeviceAddress().equalsIgnoreCase(device.getAddress())) {

                            // Each executed buffer gets a success response with no value before
                            // its reply is sent.
                            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                            try {
                                executeCommand(device,storage.getFullData(),Session);
                                sessionBir.setFirstPaquet(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogData.append("#S " + String.format("%03d", Session), "fail on execute command received");
                                sessionBir.setFirstPaquet(true);
                            }finally{
                                // Runs whether or not the command failed, so a failed command
                                // never stays queued.
                                mWriteList.remove(storage);
                                storage.clearData();
                            }
                            //try to execute command, get things to get, and send back data notified
                        }
                    }
                }
                else{
                    // Partial packets are acknowledged with success, echoing the received bytes.
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
                }
            }
            else{
                // A device with no session or WbirSession, such as one refused on connect, is
                // disconnected without a response.
                LogData.append("WbirSession","can't find session so cancelConnection");
                mGattServer.cancelConnection(device);
            }
        }

        // pas implementé

        @Override
        public void onExecuteWrite(BluetoothDevice device,int requestId, boolean execute) {
        }

        //envoi une réponse sans data

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            // Every descriptor read gets success with no value.
            mGattServer.sendResponse(device,requestId,BluetoothGatt.GATT_SUCCESS,0,null);
        }

        // descripteur a channeler et a gerer

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            // Descriptor writes are acknowledged when asked for; the written value is not acted on
            // by this code.
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }

        }

    };

    /**
     * Starts sending data to one device as 20-byte notifications: the first chunk goes here and
     * onNotificationSent sends the rest. Example: 45 bytes gives nbPacket 2 and rest 5; 20 bytes
     * gives nbPacket 1 and rest 0; 12 bytes gives nbPacket 0 and one 12-byte packet. Replaces any
     * data SendNotif still holds.
     */
    public void CutAndSendData(byte[] data ,BluetoothDevice device){

        // se met en global la methode comme ca on a pas a tout balancer tout le temps à la notify characteristics

        int sizeData = data.length;
        int rest = sizeData%20;
        int nbPacket = sizeData/20;
        NotifyWaD.setData(data);
        NotifyWaD.setNbpacket(nbPacket);
        NotifyWaD.setRest(rest);

        BluetoothGattCharacteristic Notify;
        // Uses the characteristic recorded by startAdvertise; without those UUIDs a fixed service
        // and characteristic are looked up instead.
        if (PhoneServiceUuid !=null && NotifyCharacteristique != null) {
             Notify = mGattServer.getService(PhoneServiceUuid).getCharacteristic(NotifyCharacteristique);
               }else {
            Notify = mGattServer.getService(UUID.fromString("54447376-2D54-7275-7374-44657369676E")).getCharacteristic(UUID.fromString("54447264-2D54-7275-7374-44657369676E"));
             }

        NotifyWaD.setCharacteristic(Notify);
        byte[] packet;

        // jusqu'a 20 data on passe en un seul paquet

        if(nbPacket == 0){
            // Data shorter than 20 bytes fits in one packet, so finish is set now and the next
            // callback only resets.
            packet = Arrays.copyOfRange(NotifyWaD.getData(),0, sizeData);
            NotifyWaD.setFinish(true);
        }
        else if((nbPacket == 1) && (rest == 0)){
            // Exactly 20 bytes is also one packet; the next callback sees count 1 equal to
            // nbPacket with rest 0 and resets.
            packet = Arrays.copyOfRange(NotifyWaD.getData(),0, 20);
            NotifyWaD.setFinish(true);
        }
        else{
            // Longer data sends bytes 0 to 19 here and leaves the rest to onNotificationSent.
            packet = Arrays.copyOfRange(NotifyWaD.getData(),0, 20);
        }
        // Count 1 means one 20-byte chunk is already out, so the next chunk starts at byte 20.
        NotifyWaD.setCount(1);
        NotifyWaD.getCharacteristic().setValue(packet);
        // The first chunk asks for confirmation (true); the follow-up chunks in onNotificationSent
        // do not.
        mGattServer.notifyCharacteristicChanged(device,NotifyWaD.getCharacteristic(), true);
    }

    /**
     * Passes the complete command and session to Command and sends its reply bytes back to the
     * same device; exceptions from Command reach the caller, which logs them.
     */
    public void executeCommand(BluetoothDevice device,byte[] data , int Session) throws Exception {

        byte[] commandData = command.onCharacterWriteExecuteCommand(LogData,data, Session);
        CutAndSendData(commandData,device);
    }

    //ajoute le paquet recu au bon byte[] en fonction de la carac

    public Boolean addWriteItemByteBufferThenWriteAll(BluetoothDevice device, String uuid, byte[] buffer,int requestId,int sizetotal, int sizepacket) {
        // Whether a buffer already exists for this device and characteristic, not the first-packet
        // flag, decides if a new one is made.
        Buffer tmpitem = getWriteItem(device.getAddress(), uuid);
        Boolean IsFinish =false;

        if (tmpitem != null) {
            tmpitem.addData(buffer);
            int size = tmpitem.getReceiveSoFar();
            // Counts bytes, so completion needs the running total to equal the announced size
            // exactly. Example: total 7 with 5 bytes received, then a 2-byte packet makes 7 and
            // finishes.
            tmpitem.setReceiveSoFar(size+sizepacket);
            if (tmpitem.getTotalSize() == tmpitem.getReceiveSoFar()){
                IsFinish = true;
            }

        } else {
            // The new buffer is added to mWriteList even when complete at once, because the caller
            // finds and runs it from there.
            Buffer newItem = new Buffer(device.getAddress(), uuid);
            mWriteList.add(newItem);
            newItem.addData(buffer);

            // Total and received count are stored only when more packets are expected.
            if ( sizepacket == sizetotal){
                IsFinish = true;
            }else {
                newItem.setReceiveSoFar(sizepacket);
                newItem.setTotalSize(sizetotal);
            }
        }

        return IsFinish;
    }

    // permet d'acceder au bon buffer enregistré (ok si il y a plusieurs transco multi-client)
    public  Buffer getWriteItem(String deviceAddress, String uuid) {
        Buffer ret = null;
        // Returns the first buffer matching both address and UUID, ignoring case, or null.
        for (Buffer storage : mWriteList) {
            if ((storage != null) && storage.getUUID().equalsIgnoreCase(uuid) && storage.getDeviceAddress().equalsIgnoreCase(deviceAddress)) {
                ret = storage;
                break;
            }
        }
        return ret;
    }


    /**
     * Uppercase hex digits indexed by nibble value.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0 to 255; example 0x3C gives 3 for the high
            // nibble and 12 ('C') for the low, so "3C".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Clears both this singleton and Command's, so the next getInstance builds fresh objects; it
     * does not stop advertising or close the server.
     */
    public static void deleteInstance(){
        Command.deleteInstance();
        instance = null;
    }

    public static byte[] hexStringToByteArray(String s)
    {
        // Reads the string two characters at a time, high nibble first: "3c" gives 0x3C. An odd
        // length makes charAt throw on the last pair.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)+ Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /* functions to work wit all WBR session,
    hash address as key
     */
    public void addWbirSession(int session, String adress){
        // Locks on this instance so the map is read and changed by one thread at a time; an
        // address already present keeps its first session.
        synchronized (this) {
            if(!wbirSession.containsKey(adress)){
                wbirSession.put(adress,new WbirSession(session,true));
                LogData.append("WbirSession", "new sessionWbir nb :  " + Integer.toString(session)+ "for : " + adress);
            }
        }
    }

    /**
     * Removes the entry whose key equals the address; an unknown address changes nothing.
     */
    public void deleteWbirSession(String adress){
        synchronized (this) {
            for (Iterator<Map.Entry<String, WbirSession>> it = wbirSession.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, WbirSession> entry = it.next();
                if (entry.getKey().equals(adress)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the session for the exact address, or null if none, which makes
     * onCharacteristicWriteRequest cancel the connection.
     */
    public WbirSession getWbirSession(String adresse){

        WbirSession value = null;
        synchronized (this) {
            for (Map.Entry<String, WbirSession> entry : wbirSession.entrySet() ) {
                if (entry.getKey().equals(adresse)) {
                    value = entry.getValue();
                    break;
                }
            }
        }
        return value;
    }
}
