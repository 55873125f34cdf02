/*
 * Drives a firmware update of a Nuvoton chip over a Bluetooth LE GATT service. It reads chip and
 * transfer status, splits an image into packets of at most 20 bytes behind a 9-byte header, and
 * streams those packets as the peripheral asks for more. Requests go out through the shared
 * BluetoothLeService, and every reply comes back through notifyCharacteristicHandler, which
 * dispatches on the characteristic UUID. The ff05 status notifications pace the upload: HeaderOK
 * and NextPacket trigger writeNextPackets, and DataOK triggers writeFirmwareToNuvoton, after which
 * ff0a reports progress and ff08 the final result. The _im methods block their caller on the
 * bleReady counter, which addbleTask raises when a request expects a notification and
 * completebleTask lowers when that notification arrives.
 */
package com.cyvetro.bluetoothrobotcontrollib.services.nuvotonbootloader;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothLeService;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonBootloaderMode;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareCompleteStatus;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.nuvotonFirmwareStatus;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.beans.PropertyChangeListener;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class BRNuvotonBootloaderService extends BRBaseService {

	/**
	 * Property names for the indexed change events fired through the inherited changes support.
	 * Each event uses index 1 and carries the old and new field values, so listeners must match on
	 * these strings.
	 */
	public static final String nuvotonChipStatusKeyPathKVO = "nuvotonChipStatus";
	public static final String firmwareDataStatusKeyPathKVO = "firmwareDataStatus";
	public static final String firmwareCompleteStatusKeyPathKVO = "firmwareCompleteStatus";
	/**
	 * Holds the packets cut by sendFirmwareDataToCache. It is static, like packetIndex, so every
	 * instance of this service shares one queue and one read position. It stays null until that
	 * method first runs.
	 */
	static ArrayList<byte[]> packetQueue;
	public static final String firmwareSentDataKeyPathKVO = "firmwareSentData";
	public static final String firmwareToChipKeyPathKVO = "firmwareToChip";
	
	/**
	 * Upper bound in bytes on each queued packet; a 45-byte image becomes packets of 20, 20 and 5
	 * bytes.
	 */
	static int bootloaderSendMaxChunkSize = 20;
	static int bootloaderSendChunkInterval = 20;
	public boolean isNotifying;
	/**
	 * Number of requests still waiting for their notification. addbleTask raises it,
	 * completebleTask lowers it, and checkbleReady polls it and treats zero as idle. It is
	 * volatile so the polling loop sees changes made on other threads.
	 */
	volatile int bleReady;
	/**
	 * Index of the next packet in packetQueue to send. It is reset to 0 when a new image is queued
	 * and when ff08 reports any of the three final results.
	 */
	public static int packetIndex;
	/**
	 * Running total of packet bytes handed out by writeNextPackets since the last queueing;
	 * firmwareSentData mirrors it for listeners.
	 */
	public int sentDataSize;
	public BluetoothRobotConstants.nuvotonBootloaderMode nuvotonChipStatus;
	public BluetoothRobotConstants.nuvotonFirmwareStatus firmwareDataStatus;
	public BluetoothRobotConstants.nuvotonFirmwareCompleteStatus firmwareCompleteStatus;
	public int firmwareSentData;
	public int firmwareToChip;
	/**
	 * notifyindex picks which of the three notification characteristics setNotification handles
	 * next, and notifyenabled is the on/off flag applied to each of them.
	 */
	private int notifyindex;
	private boolean notifyenabled;

	//================================================================================
	 // Constructor
	//================================================================================ 
	public BRNuvotonBootloaderService(BluetoothLeService pBluetoothLeService, PropertyChangeListener pListener, String pBluetoothDeviceAddress)
	{
		 // Binds the service to UUID 0000ff00 on the given device. The counter starts at zero so
		 // the first blocking call does not wait, and both statuses read as ready until a
		 // notification changes them.
		 super("nuvotonBootloader", UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"), pBluetoothLeService, pBluetoothDeviceAddress);
		 addPropertyChangeListener(pListener);
		 bleReady = 0;
		 
		 firmwareDataStatus = nuvotonFirmwareStatus.kNuvotonFirmwareStatus_ready;
		 firmwareCompleteStatus = nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_ready;
		 // Starts the chain that enables notifications on ff0a, ff08 and ff05; only the first is
		 // requested here, and descriptorHandler requests the others.
		 setNotifications(true);

	}
	//=============for override observers
	@Override
	  public void descriptorHandler(BluetoothGattDescriptor pdescriptor)
	  {
		  // Each descriptor callback advances the notification chain by one characteristic; after
		  // the third, setNotification finds no case left and does nothing.
		  Log.d("BRNuvotonBootloaderService","descriptorHandler(BluetoothGattDescriptor pdescriptor)");
		  setNotification();
	  }
	
	    /**
	     * Dispatches on the characteristic UUID string, matching the lowercase form that
	     * UUID.toString gives. Replies on ff01, ff06, ff02 and ff03 lower the task counter so a
	     * waiting caller can go on. Replies on ff05, ff08 and ff0a update fields and fire change
	     * events, while ff07 and ff09 are only logged. Only the first byte of a status value is
	     * read.
	     */
	    @Override
	    public void notifyCharacteristicHandler(BluetoothGattCharacteristic pCharacteristic) {
	         Log.d("BRNuvotonBootloaderService","notifyCharacteristicHandler pCharacteristic "+pCharacteristic);
	         Log.d("BRNuvotonBootloaderService","notifyCharacteristicHandler pCharacteristic "+pCharacteristic.getUuid().toString());
	         //chip status
	         if (pCharacteristic.getUuid().toString().equals("0000ff01-0000-1000-8000-00805f9b34fb")) {
	            byte[] data = pCharacteristic.getValue();
	            // An empty or missing value leaves the field unchanged and does not complete the
	            // task, so a waiting readNuvotonChipStatus_im keeps polling until it times out.
	            if (data != null && data.length > 0) {
	            	nuvotonChipStatus = nuvotonBootloaderMode.getParamWithValue(data[0]);
	           	completebleTask("kDeviceNuvotonBootloader_GetChipStatusCharacteristicUUID");
	            }
	         }
	         //firmware data status
	         else if (pCharacteristic.getUuid().toString().equals("0000ff06-0000-1000-8000-00805f9b34fb")) {
	            byte[] data = pCharacteristic.getValue();
	               if (data != null && data.length > 0) {
	            	   firmwareDataStatus  = BluetoothRobotConstants.nuvotonFirmwareStatus.getParamWithValue(data[0]);
                       Log.d("BRNuvotonBootloaderService", "TransferFirmwareStatus ReadFirmwareDataStatus " + firmwareDataStatus);  
                       completebleTask("kDeviceNuvotonBootloader_ReadFirmwareDataStatusCharacteristicUUID");
	               }
	            }
	            else if (pCharacteristic.getUuid().toString().equals("0000ff05-0000-1000-8000-00805f9b34fb")) 
	            { 			             	
		            byte[] data = pCharacteristic.getValue();
		            if (data != null && data.length > 0) {
		            	BluetoothRobotConstants.nuvotonFirmwareStatus value = BluetoothRobotConstants.nuvotonFirmwareStatus.getParamWithValue(data[0]);
		            	
		            	BluetoothRobotConstants.nuvotonFirmwareStatus oldFirmwareDataStatus = firmwareDataStatus;
		            	firmwareDataStatus = value;
		            	Log.d("BRNuvotonBootloaderService","FirmwareSendStatus firmwareDataStatus "+firmwareDataStatus);
		            	// Listeners get this event before the transfer step below runs, so at that
		            	// moment the next packet has not yet been written.
		            	changes.fireIndexedPropertyChange(firmwareDataStatusKeyPathKVO, 1, oldFirmwareDataStatus, firmwareDataStatus);
		            	Log.d("BRNuvotonBootloaderService", "TransferFirmwareStatus firmwareDataStatus " + firmwareDataStatus);  
		            	// HeaderOK answers the header and NextPacket answers a packet. Both send
		            	// the next packet, so the peripheral paces the upload one notification at
		            	// a time.
		            	if(firmwareDataStatus.equals(nuvotonFirmwareStatus.kNuvotonFirmwareStatus_HeaderOK))
		            	{
		            		writeNextPackets();
		            	}
		            	else if(firmwareDataStatus.equals(nuvotonFirmwareStatus.kNuvotonFirmwareStatus_NextPacket))
		            	{
		            		writeNextPackets();
		            	}
		            	else if(value.equals(nuvotonFirmwareStatus.kNuvotonFirmwareStatus_DataOK))
		            	{
		            		//all data received, tell the chip to write the firmware
		            		writeFirmwareToNuvoton();
		            		
		            	}
		            	else if(value.equals(nuvotonFirmwareStatus.kNuvotonFirmwareStatus_BadChecksum))
		            	{
		            		// Bad checksum and bad data are only logged. packetIndex stays where
		            		// it is and nothing is resent.
		            		Log.d("BRNuvotonBootloaderService", "ERROR: Bad checksum");  
		            	}
		            	else if(value.equals(nuvotonFirmwareStatus.kNuvotonFirmwareStatus_BadData))
		            	{
		            		Log.d("BRNuvotonBootloaderService", "ERROR: Bad data");  
		            	}
		            }
	            }
	            else if (pCharacteristic.getUuid().toString().equals("0000ff08-0000-1000-8000-00805f9b34fb")) 
	            { 			             	
		            byte[] data = pCharacteristic.getValue();
		            if (data != null && data.length > 0) {
		            	BluetoothRobotConstants.nuvotonFirmwareCompleteStatus value = BluetoothRobotConstants.nuvotonFirmwareCompleteStatus.getParamWithValue(data[0]);
		            	BluetoothRobotConstants.nuvotonFirmwareCompleteStatus oldFirmwareCompleteStatus = firmwareCompleteStatus;
		            	firmwareCompleteStatus= value;
		            	Log.d("BRNuvotonBootloaderService","FirmwareCompleteStatus firmwareCompleteStatus "+firmwareCompleteStatus);
		            	changes.fireIndexedPropertyChange(firmwareCompleteStatusKeyPathKVO, 1, oldFirmwareCompleteStatus, firmwareCompleteStatus);
		            	// Each of the three final results below rewinds packetIndex to 0; any
		            	// other complete-status value leaves it unchanged.
		            	if(value.equals(nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_Success))
		            	{
		            		Log.d("BRNuvotonBootloaderService", "Firmware update completed!");
		            		 packetIndex=0;
		            	}
		            	else if(value.equals(nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_BadFirmwareData))
		            	{
		            		Log.d("BRNuvotonBootloaderService", "Firmware update failed: Bad firmware data");
		            		packetIndex=0;
		            	}
		            	else if(value.equals(nuvotonFirmwareCompleteStatus.kNuvotonFirmwareCompleteStatus_UpdateFailure))
		            	{
		            		Log.d("BRNuvotonBootloaderService", "Firmware update failed: Update failure");
		            		packetIndex=0;
		            	}
		            }
	            }
	            else if (pCharacteristic.getUuid().toString().equals("0000ff0a-0000-1000-8000-00805f9b34fb")) 
	            { 			             	
		        	Log.d("BRNuvotonBootloaderService", "writeFirmwareToNuvotonProgress ");

		        	//progress arrives as a little-endian 32-bit value
		        	byte[] data = pCharacteristic.getValue();
				    int progressPercentage = 0;
		        	// Each byte is masked to 0-255 before shifting so sign extension cannot spill
		        	// into higher bits; {0x32, 0x00, 0x00, 0x00} gives 50. A value of any other
		        	// length reports 0.
		        	if(data.length ==4)
		        	{
		        		  progressPercentage = (0xFF & data[3]) << 24 | (0xFF & data[2]) << 16 |
		                          (0xFF & data[1]) << 8 | (0xFF & data[0]);
		        	}
	            	int  oldFirmwareToChip = firmwareToChip;
	            	firmwareToChip = progressPercentage;
	            	// PropertyChangeSupport drops an event whose old and new values are equal, so
	            	// a repeated progress value reaches listeners only once.
	            	changes.fireIndexedPropertyChange(firmwareToChipKeyPathKVO, 1, oldFirmwareToChip, firmwareToChip);

	        }
	        else if (pCharacteristic.getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb")) 
            { 			             	
	        	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_RestartChipCharacteristicUUID");
	        	// Completes the task that restartNuvotonChipToMode counted when ff02 has the
	        	// notify property.
	        	completebleTask("kDeviceNuvotonBootloader_RestartChipCharacteristicUUID");
            	
	        }
	        else if (pCharacteristic.getUuid().toString().equals("0000ff07-0000-1000-8000-00805f9b34fb")) 
            { 			             	
	        	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_WriteFirmwareToNuvotonCharacteristicUUID");
            	      	
	        }
	        else if (pCharacteristic.getUuid().toString().equals("0000ff03-0000-1000-8000-00805f9b34fb")) 
            { 			             	
	        	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
	        	// Completes the task counted by the header write in sendFirmwareDataToCache.
	        	completebleTask("kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
            	      	
	        }
	        else if (pCharacteristic.getUuid().toString().equals("0000ff09-0000-1000-8000-00805f9b34fb")) 
            { 			             	
	        	Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_TransferFirmwareDataCharacteristicUUID");
	        }
	        
	    }	    

	    //============== ACTIONS---------------------------------------------//
	    //chip status
	    public nuvotonBootloaderMode readNuvotonChipStatus_im() 
	   	{ 
	    	 // Waits up to about 10 seconds for earlier requests, issues the read, then waits
	    	 // again until the ff01 notification lowers the counter, and returns the field the
	    	 // handler set. Returns null when the second wait times out. The counter only drops
	    	 // inside notifyCharacteristicHandler, so the wait can end early only if that handler
	    	 // runs on another thread. If the first wait times out, the read is skipped; the
	    	 // timeout has cleared the counter, so the second wait passes and the stored value is
	    	 // returned.
	    	 Log.d("BRNuvotonBootloaderService", "readNuvotonChipStatus_im");
	   	     //每次do之前check状态 
	   		if(checkbleReady()){
	   		 readNuvotonChipStatus();
	   		}
	   		if(checkbleReady()){
	   	    	Log.d("BRNuvotonBootloaderService", "nuvotonChipStatus_readingdone OK");
	   	    	return nuvotonChipStatus;
	   	    	}
	   		else{
   	    		Log.d("BRNuvotonBootloaderService", "readNuvotonChipStatus_im null");
	   			return null;
	 	    }
	   	}
	    
	    //read status
	    private void readNuvotonChipStatus()
	    {
	    	 Log.d("BRNuvotonBootloaderService", "readNuvotonChipStatus");
				// Without the service object nothing is read and no task is counted.
				if (mBluetoothService != null) {
					Log.d("BRNuvotonBootloaderService", "UUID.fromString(BluetoothRobotConstants.kDeviceNuvotonBootloader_GetChipStatusCharacteristicUUID " + UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));  
					BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
					if (characteristic == null) {
						Log.e("BRNuvotonBootloaderService", "This device does not support read NuvotonChipStatus");
						return;
					}
					//enable to receive
					int charaProp = characteristic.getProperties();
					// The task is counted only when ff01 can notify, because only the ff01 branch
					// of the handler completes it; without the notify property the following wait
					// passes at once.
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						Log.d("BRNuvotonBootloaderService", "charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 characteristic" + characteristic);  
						mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
					    addbleTask("kDeviceNuvotonBootloader_GetChipStatusCharacteristicUUID");
					}

					mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);

				}

    }
   
	  //firmwareDataStatus read
	    public nuvotonFirmwareStatus  readFirmwareDataStatus_im() 
	   	{ 
	    	 // Same two-wait pattern as readNuvotonChipStatus_im, here on ff06. ff05 notifications
	    	 // also write firmwareDataStatus, so the value returned is whichever status arrived
	    	 // last.
	    	 Log.d("BRNuvotonBootloaderService", "readFirmwareDataStatus_im");
	   	     //每次do之前check状态 
	   		if(checkbleReady()){
	   		 readFirmwareDataStatus();
	   		}
	   		if(checkbleReady()){
	   	    		Log.d("BRNuvotonBootloaderService", "readFirmwareDataStatus_im OK");
	   	    	return firmwareDataStatus;
	   	    	}
	   		else{
	 	    return null;
	 	    }
	   		}

	    private void readFirmwareDataStatus()
	    {
	    	Log.d("BRNuvotonBootloaderService", "readFirmwareDataStatus");
		
				if (mBluetoothService != null) {
					Log.d("BRNuvotonBootloaderService", "UUID.fromString(BluetoothRobotConstants.kDeviceNuvotonBootloader_ReadFirmwareDataStatusCharacteristicUUID " + UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb"));  

					BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb"));
					if (characteristic == null) {
						Log.e("BRNuvotonBootloaderService", "This device does not support read FirmwareDataStatus");
						return;
					}
					//enable to receive
					int charaProp = characteristic.getProperties();
					// Counted only if ff06 can notify, matching the ff06 branch of the handler
					// that completes it.
					if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						Log.d("BRNuvotonBootloaderService", "charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 characteristic" + characteristic);  
						mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
						addbleTask("kDeviceNuvotonBootloader_ReadFirmwareDataStatusCharacteristicUUID");
					}

					mBluetoothLeService.readCharacteristic(characteristic, mBluetoothDeviceAddress);

				}
			
    }

    //==================================================================================================================================================
	//	Action: restartNuvotonChipToMode
	//  
	//	This method sends a command to physically restart the nuvoton chip to the specified mode.
	//	Parameter 1: value						The mode that the nuvoton chip should be restarted to
	//																																	
	//==================================================================================================================================================
    public void restartNuvotonChipToMode(nuvotonBootloaderMode value)
	{
		// Writes the one-byte mode value to ff02 and returns without waiting. A task is counted
		// only if ff02 can notify, so the next blocking call waits for the ff02 reply first.
		if (mBluetoothService != null)
        {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
            if (characteristic == null) {
                Log.d("BRNuvotonBootloaderService", "This device does not support restartNuvotonChipToMode");
                return;
            }
            Log.d("BRNuvotonBootloaderService", "value.getValue()" + value.getValue());  
            characteristic.setValue(new byte[]{value.getValue()});
            int charaProp = characteristic.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				Log.d("BRNuvotonBootloaderService", "kDeviceNuvotonBootloader_RestartChipCharacteristicUUID set");  
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
				addbleTask("kDeviceNuvotonBootloader_RestartChipCharacteristicUUID");
				
			}
            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
	}

	//==================================================================================================================================================
	//	Action: sendFirmwareDataToCache
	//  
	//	This method splits the firmware data into packets and sends the transfer header
	//	(size, checksum and packets per notification) to the peripheral.
	//	Parameter 1: firmwareData				The firmware file contents
	//==================================================================================================================================================
		public void sendFirmwareDataToCache_im(byte[] firmwareData)
		{
			// Waits only before sending and returns once the header write is issued; the rest of
			// the upload runs from notifications. If the wait times out, the image is not queued
			// and nothing is sent.
			Log.d("BRNuvotonBootloaderService", "sendFirmwareDataToCache_im");

			if(checkbleReady()){
			 sendFirmwareDataToCache(firmwareData);
			}
		}
    
    /**
     * Packets sent per writeNextPackets call, also placed in header byte 8. Only its low eight
     * bits go into the header, so 256 would be sent as 0.
     */
    static int packetsNotificationInterval = 1;

  private void sendFirmwareDataToCache(byte[] firmwareData)
    {
    	Log.d("BRNuvotonBootloaderService", "sendFirmwareDataToCache(byte [] data)");
        //variables
        int kMaxChunkSize = bootloaderSendMaxChunkSize;
        int byteSize = firmwareData.length;
        int byteOffset = 0;
     
        // Resets the shared position and counters and replaces the queue, so later NextPacket
        // notifications send from this image.
        packetIndex = 0;
        sentDataSize = 0;
        packetQueue=new ArrayList<byte[]>();
		firmwareSentData = 0;
		firmwareToChip = 0;
        // The do-while body runs at least once, so an empty array still queues one zero-length
        // packet and a header with size 0.
        do
        {
            //set chunk size
            int chunk;
            if (byteSize - byteOffset > kMaxChunkSize)
            {
                chunk = kMaxChunkSize;
            }
            else
            {
                chunk = byteSize - byteOffset;
            }
            // wrap gives a view of the source array without copying, and get copies the chunk out,
            // so each queued packet has its own bytes.
            ByteBuffer chunkBuffer = ByteBuffer.wrap(firmwareData,byteOffset, chunk);
         
            byte[] packetToWrite=new byte[chunk];
            chunkBuffer.get(packetToWrite, 0, chunk); 

            packetQueue.add(packetToWrite) ;
            byteOffset += chunk;     
        }
        while(byteOffset<byteSize);
        
		//header: size (4 bytes), checksum (4 bytes), notification interval (1 byte)
		byte[] packetHeader = new byte[9];
        
		//Packet size
		// Byte size goes in bytes 0 to 3, little-endian; 45 becomes {0x2D, 0x00, 0x00, 0x00}.
		byte[] packetSizeToWrite=toBytes(byteSize); 
		System.arraycopy(packetSizeToWrite, 0, packetHeader, 0, 4);   

		//Checksum
		int checksum =0;
		// Adds bytes as unsigned values 0-255; {0x01, 0xFF} gives 256, written as {0x00, 0x01,
		// 0x00, 0x00}. The int sum wraps past 2^31-1 and toBytes keeps its low 32 bits, so the
		// header carries the sum modulo 2^32.
		for (int i=0;i<byteSize;i++)
		{
			checksum=checksum+(0x000000FF & firmwareData[i]);
		}
		byte[] checksumToWrite=toBytes(checksum);
		System.arraycopy(checksumToWrite, 0, packetHeader, 4, 4); 

		//packetInterval
        byte[] packetsNotificationIntervalTemp=new byte[1];
        packetsNotificationIntervalTemp[0]=(byte) (packetsNotificationInterval&0xff);
		System.arraycopy(packetsNotificationIntervalTemp, 0, packetHeader, 8, 1);    
		// Without the service object or ff03, the queue is still built but no header goes out, so
		// no HeaderOK arrives and no packets are sent.
		if (mBluetoothService != null)
        {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"));
            if (characteristic == null) {
                Log.d("BRNuvotonBootloaderService", "This device does not support write kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
                return;
            }
            characteristic.setValue(packetHeader);
            int charaProp = characteristic.getProperties();
			// Counting this write makes the next blocking call wait for the ff03 notification.
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
					addbleTask("kDeviceNuvotonBootloader_TransferFirmwareHeaderCharacteristicUUID");
				
			}
            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
    }
   
    //sends the next packets of the queued firmware data
    public void writeNextPackets()
	{
		// Sends packets from packetQueue starting at packetIndex and advances the index, so
		// sendFirmwareDataToCache must have created the queue first. Once the index reaches the
		// queue size, further calls only log.
		Log.d("BRNuvotonBootloaderService", "BRNuvotonBootloaderService.packetIndex " + packetIndex);  
        Log.d("BRNuvotonBootloaderService", "packetQueue.size()" + packetQueue.size());  

		if (packetIndex < packetQueue.size())
		{
			for (int k=0;k<packetsNotificationInterval;k++){
			byte[] packetData=packetQueue.get(packetIndex);
			sentDataSize+=packetData.length;
			if (mBluetoothService != null)
	        {
	            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff09-0000-1000-8000-00805f9b34fb"));
	            if (characteristic == null) {
	                Log.d("BRNuvotonBootloaderService", "This device does not support Stop Transfer Characteristic");
	                return;
	            }
	            characteristic.setValue(packetData);
	            int charaProp = characteristic.getProperties();
				if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
					
				}
	            
	            // Packet writes count no task, so the blocking waits do not cover packet traffic;
	            // pacing comes only from the ff05 notifications.
	            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
	        }
	        
	     int   oldFirmwareSentData = firmwareSentData;
	     // Reports the cumulative byte count; the 45-byte example reports 20, then 40, then 45.
	     firmwareSentData = this.sentDataSize;
	     changes.fireIndexedPropertyChange(firmwareSentDataKeyPathKVO, 1, oldFirmwareSentData, firmwareSentData);
         Log.d("BRNuvotonBootloaderService", "changes.fireIndexedPropertyChange "+oldFirmwareSentData+" "+firmwareSentData);
	    
			
			packetIndex++;
	        if (packetIndex >= packetQueue.size())
	        {
	            Log.d("BRNuvotonBootloaderService", "Firmware send to BLE completed");
	        }
		}
		}
	    // The second figure is the queue length times 20, an upper bound; for 45 bytes the last
	    // call logs 45 against 60.
	    Log.d("BRNuvotonBootloaderService", "this.sentDataSize "+sentDataSize+" packetQueue.size()*20 "+packetQueue.size()*20);
	}
		

	//==================================================================================================================================================
	//	Action: stopTransfer
	//
	//	This method signals the peripheral to stop the firmware transfer.
	//==================================================================================================================================================
    public void stopTransfer()
    {
    	// Writes 0x01 to ff04 without counting a task and without touching packetIndex or the
    	// queue, so the local transfer state stays as it was.
    	if (mBluetoothService != null)
        {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb"));
            if (characteristic == null) {
                Log.d("BRNuvotonBootloaderService", "This device does not support Stop Transfer Characteristic");
                return;
            }
            characteristic.setValue(new byte[]{ 0x01});
            int charaProp = characteristic.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
				
			}
            
            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
	}

	//==================================================================================================================================================
	//	Action: writeFirmwareToNuvoton
	//
	//	This method signals the peripheral to write the transferred firmware to the nuvoton chip.
	//==================================================================================================================================================
    public void writeFirmwareToNuvoton()
    {
    	// Writes 0x01 to ff07 and runs on its own when DataOK arrives. Progress then comes on ff0a
    	// and the final result on ff08, both subscribed by the constructor chain.
    	if (mBluetoothService != null)
        {
            BluetoothGattCharacteristic characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb"));
            if (characteristic == null) {
                Log.d("BRNuvotonBootloaderService", "This device does not support write Firmware To Nuvotonr Characteristic");
                return;
            }
            characteristic.setValue(new byte[]{ 0x01});
            int charaProp = characteristic.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, true);
				
			}
            
            mBluetoothLeService.writeCharacteristic(characteristic, mBluetoothDeviceAddress);
        }
	}
	
	//integer to little-endian byte array
	private byte[] toBytes(int i)
	{
	  // Shifts and masks each byte in turn; 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, and a
	  // negative value keeps its two's-complement bits.
	  byte[] result = new byte[4];

	  result[3] = (byte) ((i >> 24) & 0xFF);
	  result[2] = (byte) ((i >> 16) & 0xFF);
	  result[1] = (byte) ((i >> 8) & 0xFF);
	  result[0] = (byte) ((i >> 0) & 0xFF);

	  return result;
	}
	//array transfer to hex string
    public static String bytesToHex(byte[] b) {
       String result = "";
       for (int i=0; i < b.length; i++) {
         // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while
         // keeping the zero pad: 0x0A becomes "10a", then "0a". The output is lowercase, and an
         // empty array gives an empty string.
         result +=Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
       }
       return result;
    }

	//==================================================================================================================================
	//	Action: checkbleReady
	//
	//	check if any ble task is excuting now
	//	
	//==================================================================================================================================
    private boolean checkbleReady()
    {
    	
    	int checklimit=0;
    	Log.d("BRNuvotonBootloaderService", "hit bleReady");
    	// Returns true at once when nothing is pending; otherwise it sleeps and rechecks.
    	while(!(bleReady==0)){
    		try {		
	    		checklimit++;
	    		// 100 polls of 100 ms; resetting the counter discards any tasks still counted, and
	    		// the wait reports that it gave up.
	    		if(checklimit>100){
	    			//give up after about 10 sec
	    			bleReady=0;
	    			Log.d("BRNuvotonBootloaderService", "error bleReady");
	    			return false;
	    		}
    			Thread.sleep(100);
    			Log.d("BRNuvotonBootloaderService", "Check bleReady"+bleReady);
			} catch (InterruptedException e) {
				// An interrupt is logged and the loop keeps waiting. It still counts toward the
				// limit because the count rose before the sleep, and the thread's interrupt flag
				// stays cleared once Thread.sleep has thrown.
				e.printStackTrace();
			}
    	}
    	
    	
    	return true;
    	
    }
  //add task to queue  
    private synchronized void addbleTask(String taskname)
    {
    	// synchronized keeps a concurrent increment and decrement from losing an update.
    	bleReady++;
    	Log.d("BRNuvotonBootloaderService", "addbleTask "+taskname+" current task "+bleReady);
   	
    	
    }
    //remove task
  private synchronized void completebleTask(String taskname)
    {
	  // Every completion lowers the counter whatever taskname says, since the name is used only
	  // for logging. A notification with no matching task drives the counter below zero, and
	  // checkbleReady then waits until its timeout resets it.
	  bleReady--;
	  Log.d("BRNuvotonBootloaderService", "completebleTask "+taskname+" current task "+bleReady);
    	
    }
    
    /**
     * Restarts the chain from the first characteristic; passing false walks the same three
     * characteristics and turns them off.
     */
    private void setNotifications(boolean enable) {
		// Loop in characteristics and enable notification
       notifyindex = 0;
		notifyenabled = enable;
       setNotification();

	}


  //enables notification on the next characteristic; called again from descriptorHandler
  private void setNotification()
  {
	  Log.d("BRNuvotonBootloaderService", "private void setNotification() notifyindex "+notifyindex);
      if (mBluetoothService != null)
		{
			BluetoothGattCharacteristic characteristic;
            // Cases 0 to 2 pick ff0a, ff08 and ff05 in that order, and any later index returns,
            // ending the chain. notifyindex advances only when the service object is present.
            switch (notifyindex) {
            case 0:
            	characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff0a-0000-1000-8000-00805f9b34fb"));
			break;
            case 1:
    			characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff08-0000-1000-8000-00805f9b34fb"));
                break;
            case 2:
    			characteristic = mBluetoothService.getCharacteristic(UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb"));
                break;
                default:
                return;
            }
			mBluetoothLeService.setCharacteristicNotification(characteristic, mBluetoothDeviceAddress, notifyenabled);
		    notifyindex++;
		}
		
	}

	/**
	 * Uppercase hex digits indexed by nibble value 0 to 15.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
}
