package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.os.Handler;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotConstants.kModuleParameterUARTBaudRateValues;
import com.cyvetro.bluetoothrobotcontrollib.BluetoothRobotPrivate;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.RobotCommand;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand.kISPCmdValue;
import com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h1> FirmwareUpdateProtocol </h1>
 * <p>An implementation of the firmware update protocol.
 *
 * The protocol involves sending commands using {@link FirmwareUpdateCommand}s to put the robot in bootloader mode. This allows the firmware on the robot to be updated.</p>
 * <p>Here is how the firmware updating sequence works:</p>
 * <ol>
 * <li>call connectWithCallback</li>
 * <li>call syncPacketNumberWithCallback</li>
 * <li>call getDeviceIdWithCallback</li>
 * <li>call readConfigWithCallback</li>
 * <li>call getFirmwareVersionWithCallback</li>
 * <li>call updateApromWithData</li>
 * <li>call writeChecksum</li>
 * <li>reconnect and sync the packet number again</li>
 * <li>call runApromWithCallback, which notifies the "successCallback" specified in the updateFirmwareWithData call</li>
 * </ol>
 */
public class FirmwareUpdateProtocol
{
    private Timer responseTimeout;
    /**
     * A {@link BluetoothRobotPrivate} instance that this firmware update is for
     */
    public BluetoothRobotPrivate parentBluetoothRobot;

    private final int kMaxFailRetries = 3; // the protocol will attempt to talk to the bootloader this number before giving up
    /**
     * Values are in milliseconds, as Timer.schedule expects: 15 s for ordinary commands and 2 s
     * while connecting.
     */
    private final int kResponseTimeout = 15000;
    private final int kResponseTimeoutWhenConnect = 2000;
    private final int kWaitAfterUartChange = 3000;
    private final boolean checkTotalLengthValue = false;
    private final int kErrorPacketNumber = 0xFFFF; // this is the packet number that indicates an error
    public static interface FirmwareCommandSendCallback
    {
        public void callbackAction();
    }

    /**
     * Used to check if the current firmware response is the latest packet attempting to be sent
     */
    private int packetNumber;

    /**
     * Increases for every watchdog timeout without a response.
     * If this number exceeds kMaxFailRetries then the failure callback is called
     */
    private int failRetryCount;

    /**
     * The callback to execute if the firmware uploaded successfully
     */
    private FirmwareUploadSuccessCallback successCallback;

    /**
     * The callback to excute if the firmware failed to upload
     */
    private FirmwareUploadFailureCallback failureCallback;

    /**
     * The callback which is executed whenever there is an update to the upload progress
     */
    private FirmwareUploadProgressCallback progressCallback;

    /**
     * Data used to store the base64 encoded response data thats returned from the robot as a response
     * to a FirmwareUpdateCommand
     */
    private byte[] data;

    /**
     * The type of the last firmware command sent
     */
    private kISPCmdValue currentCommand;

    /**
     * The current Baud rate used for communication
     */
    public kModuleParameterUARTBaudRateValues currentBaudRate;

    /**
     * An arraylist comprising of firmware commands that have been sent (as an arraylist into form a stack).
     * The latest element of the arraylist is the last command sent
    */
    public ArrayList<FirmwareUpdateCommand> firmwareSentStack;

    /**
     * The last valid response packet (FirmwareUpdateResponse) received from the robot
     */
    public FirmwareUpdateResponse lastFirmwareResponse;

    /**
     * Determines whether we should look at the ack checksum of the received response packet
     */
    public boolean useAckChecksum;

    /**
     * Should ack packets be validated as to whether they are in the correct order
     */
    public boolean checkAckPacketNumber;

    /**
     * The sent command whose reply was taken last; a command on top of the stack other than this
     * one still waits for its reply.
     */
    private FirmwareUpdateCommand answeredCommand;

    /**
     * Whether we are connected or not
     */
    public boolean isConnected;

    /**
     * Once flashed correctly
     */
    private boolean flashedCorrectly;

    public int config0;
    public int config1;
    public FirmwareUpdateCommand.kISPFlashModeValue flashMode;

    // the data that has been passed in by the user for the firmware update
    private byte[] uploadFirmwareData;
    private Date uploadFirmwareVerDate;
    private byte uploadFirmwareVerRev;
    private byte[] uploadFlashData;

    // the command queue for sending large amounts of parts of the firmware. They are queued in order defined in the array
    private ArrayList<FirmwareUpdateCommand> largeDataCommandQueue;

    // the total number of extended packets
    private int uploadFirmwareDataTotalPackets;

    private Timer sendTimer;

    /**
     * Initializes the firmware update protocol with default values
     */
    public FirmwareUpdateProtocol()
    {
        clearVars();
    }

    /**
     * Initializes the firmware update protocol with default values and sets
     * 'parentBluetoothRobot' to the given {@code BluetoothRobotPrivate} instance
     * @param parentBluetoothRobot the {@code BluetoothRobotPrivate} instance that this protocol is for
     */
    public FirmwareUpdateProtocol(BluetoothRobotPrivate parentBluetoothRobot)
    {
        // this() runs clearVars first, so the robot reference is the only field set beyond the
        // defaults.
        this();
        this.parentBluetoothRobot = parentBluetoothRobot;
        // The robot hands the data it receives to this protocol while commands are outstanding.
        parentBluetoothRobot.firmwareUpdateProtocol = this;
    }

    /**
     * Resets per-update state. packetNumber restarts at 1 and the sent stack is replaced with a
     * new empty list, so replies to earlier commands are discarded.
     */
    public void clearVars()
    {
        packetNumber = 1;
        failRetryCount = 0;
        successCallback = null;
        failureCallback = null;
        data = null;
        firmwareSentStack = new ArrayList<FirmwareUpdateCommand>();
        lastFirmwareResponse = null;
        useAckChecksum = true;
        checkAckPacketNumber = true;
        isConnected = false;
        flashedCorrectly = false;
        uploadFirmwareData = null;
        uploadFirmwareVerDate = null;
        uploadFirmwareVerRev = 0;
        uploadFlashData = null;
    }

    /**
     * Does nothing when no watchdog is armed.
     */
    public void stopWatchdog()
    {
        if (responseTimeout != null)
        {
            responseTimeout.cancel();
            responseTimeout.purge();
            responseTimeout = null;
        }
    }

    public void resetWatchdog()
    {
        resetWatchdog(kResponseTimeout);
    }

    /**
     * The period equals the delay, but the task calls stopWatchdog before it handles the timeout,
     * so it fires at most once per reset, and the watchdog that a reconnect arms stays armed. Each
     * send re-arms it, and the new timer replaces any earlier one.
     */
    public void resetWatchdog(int timeout)
    {
        stopWatchdog();
        responseTimeout = new Timer();
        responseTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                stopWatchdog();
                watchdogTimeout();
            }
        }, timeout, timeout);
    }

    /**
     * Runs on the Timer's own thread. Any received data resets failRetryCount, so only timeouts
     * with no data between them add up. With kMaxFailRetries at 3, the first four timeouts each
     * trigger a reconnect and the fifth reports failure.
     */
    private void watchdogTimeout()
    {
        // When the watchdog times out, it's because the robot hasn't responded to the previous command.  The way we handle this is to reconnect to the bootloader
        if (failRetryCount > kMaxFailRetries)
        {
            Log.d("Bootloader", "FirmwareUpdateProtocol: Error - Tried " + kMaxFailRetries + " times but some commands timed out");
            // The update ends here, so no sent command waits for a reply any more.
            firmwareSentStack.clear();
            if (failureCallback != null)
                failureCallback.callbackAction();
        }
        else
        {
            failRetryCount += 1;
            connectWithCallback(null);
        }
    }

    /**
     * Whether the last command sent still waits for its reply. Only then does the robot hand
     * the data it receives to this protocol.
     */
    public boolean isWaitingForResponse()
    {
        return firmwareSentStack.size() > 0 && firmwareSentStack.get(firmwareSentStack.size() - 1) != answeredCommand;
    }

    public void checkForBootloader()
    {
        //ready to send notification to toy to check whether it is in bootloader mode now
        parentBluetoothRobot.sendRobotCommand(RobotCommand.create(MipCommandValues.kMipCheckBootmode));
    }

    public void setCurrentBaudRate(kModuleParameterUARTBaudRateValues currentBaudRate)
    {
        this.currentBaudRate = currentBaudRate;
    }

    /**
     * Processes the raw bluetooth LE notification data that was received as a response.
     * The response is then converted to a FirmwareUpdateResponse instance and actions are carried out based on the received response data
     * @param responseData The raw byte array containing the base64 encoded response data received from the robot
     */
    public void processResponseData(byte[] responseData)
    {
        // Any incoming data, even of the wrong length, counts as a sign of life and resets the
        // retry count.
        failRetryCount = 0; // we have received a response. reset the retry count
        StringBuilder sb = new StringBuilder();
        // Hex dump of the raw bytes; for example, bytes 0x0A and 0xFF log as "0A FF ".
        for (byte b : responseData)
            sb.append(String.format("%02X ", b));
        Log.d("Bootloader", "Raw Response Data (" + responseData.length + " bytes) " + sb.toString());

        // a response can only be handled if a command has been sent
        if (firmwareSentStack.size() == 0)
        {
            // Any response before a command is recorded is dropped and the watchdog stopped. The
            // same happens after cancelFirmwareUpdate or clearVars empties the stack.
            stopWatchdog();
            Log.d("Bootloader", "FIRMWARE PROTOCOL: Received a firmware response but cannot process as we have no sent command context");
            return;
        }

        // firstly, copy the raw response data to this instance var
        data = responseData.clone();

        // if we have a valid response
        if (data.length == FirmwareUpdateResponse.kFirmwareResponseEncodedCommandSize)
        {
            // Only responses of exactly the encoded size reach here. Other lengths stay in data
            // and are ignored, and the watchdog keeps running, so a missing valid reply still ends
            // in a reconnect.
            stopWatchdog(); // turn off the response watchdog
            answeredCommand = firmwareSentStack.get(firmwareSentStack.size() - 1);

            // create the response object from the received data
            FirmwareUpdateResponse processedResponse = FirmwareUpdateResponse.responseWithBase64EncodedData(data, currentCommand);
            Log.d("Bootloader", "processResponseData " + processedResponse.toString());

            // clear the instance data
            data = null;
            // Every response of the expected size advances packetNumber here, even one that is
            // then rejected, and each case below advances it again before sending. So numbers
            // climb by two per exchange: a command sent as 3 must be answered as 4, and the next
            // command goes out as 5.
            packetNumber += 1;

            // check if the robot sent back invalid data
            if (processedResponse.isRubbishData)
            {
                stopWatchdog();
                Log.d("Bootloader", "FirmwareUpdateProtocol: Error - Invalid Response (the bootloader sent rubbish data)");
                if (failureCallback != null)
                {
                    failureCallback.callbackAction();
                    failureCallback = null;
                }
                return;
            }

            // check if the Bootloader encountered an error
            if (processedResponse.packetNumber == kErrorPacketNumber)
            {
                // The failure callback is cleared after use so it fires at most once.
                stopWatchdog();
                Log.d("Bootloader", "FirmwareUpdateProtocol: Error from Bootloader aborting");
                if (failureCallback != null)
                {
                    failureCallback.callbackAction();
                    failureCallback = null;
                }
                return;
            }

            // check if the packet number in the response corresponds to the latest sent command
            if (checkAckPacketNumber)
            {
                // the packet number of the response must match the expected packet number
                if (processedResponse.cmdValue != kISPCmdValue.kISPCmd_Connect)
                {
                    // connect responses are not checked against the packet number
                    if (processedResponse.packetNumber != packetNumber)
                    {
                        // A reply whose number differs from the expected one is dropped without
                        // any callback. Connect replies are exempt because connectWithCallback
                        // restarts the count at 1, so whatever number that reply carries is
                        // accepted, and the sync that follows aligns both sides.
                        stopWatchdog();
                        Log.d("Bootloader", "FirmwareUpdateProtocol: Error - This FirmwareCommand packet is discarded because packet number (" + processedResponse.packetNumber + ") doesn't match with our expected (" + packetNumber + ")");
                        return;
                    }
                }
            }

            // set the last received response
            lastFirmwareResponse = processedResponse;

            // check if the ACK checksum in the response equals the checksum of the sent command
            if (useAckChecksum && firmwareSentStack.get(firmwareSentStack.size()-1).commandChecksum != lastFirmwareResponse.ackChecksum)
            {
                // The ACK checksum is compared with the command on top of the stack. This relies
                // on the send callback having pushed the command before its reply is processed.
                stopWatchdog();
                Log.d("Bootloader", "FirmwareUpdateProtocol: Error - Failed to update firmware, got invalid checksum from resopnse!! (got " + processedResponse.ackChecksum + " but expected " + firmwareSentStack.get(firmwareSentStack.size()-1).commandChecksum);
                if (failureCallback != null)
                {
                    failureCallback.callbackAction();
                    failureCallback = null;
                }
                return;
            }

            failRetryCount = 0; // successful response parsed, reset the retry count

            // handle the response based on the value of the last command sent
            switch (currentCommand)
            {
                case kISPCmd_Connect:
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Connected to Bootloader");
                    // The 5% step is reported only on the first connect. The reconnect after
                    // flashing skips it.
                    if (!flashedCorrectly)
                        progressCallback.callbackAction(0.05f);
                    isConnected = true;
                    packetNumber += 1;
                    // Numbering so far: connect is sent as 1, its reply counts 2, this case makes
                    // 3, and the sync goes out as 3.
                    syncPacketNumberWithCallback(new FirmwareCommandSendCallback()
                    {
                        @Override
                        public void callbackAction()
                        {
                            // do nothing
                        }
                    });
                    break;
                case kISPCmd_Disconnect:
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Disconnected from Bootloader");
                    isConnected = false;
                    break;
                case kISPCmd_ReadConfig:
                    progressCallback.callbackAction(0.2f); // 20% progression

                    Log.d("Bootloader", "FirmwareUpdateProtocol: Read Config0=" + processedResponse.config0 + " Config1=" + processedResponse.config1);

                    packetNumber += 1;
                    getFirmwareVersionWithCallback(new FirmwareCommandSendCallback()
                    {
                        @Override
                        public void callbackAction()
                        {
                            // do nothing
                        }
                    });
                    break;
                case kISPCmd_GetFirmwareVersion: // this should be executed auto after receiving a reponse from readConfigWithCallback, the FirmwareUpdateProtocol command (above)
                    packetNumber += 1;
                    // this next step will attempt to upload the firmware's binary data
                    // if the firmware is ready to be uploaded! (ie, the user has passed in some valid data)
                    if (uploadFirmwareData.length > 0)
                    {
                        // With empty firmware data nothing further is sent. The watchdog was
                        // already stopped above, so neither callback fires.
                        updateApromWithData(uploadFirmwareData, new FirmwareCommandSendCallback()
                        {
                            @Override
                            public void callbackAction()
                            {
                                // do nothing
                            }
                        });
                    }
                    break;
                case kISPCmd_UpdateAprom:

                    packetNumber += 1;
                    if (largeDataCommandQueue.size() > 0)
                    {
                        // the FW is still being uploaded
                        sendNextCommandFromQueueWithCallback(new FirmwareCommandSendCallback()
                        {
                            @Override
                            public void callbackAction()
                            {
                            }
                        });
                    }
                    else
                        finishedExtendedPacketSending(kISPCmdValue.kISPCmd_UpdateAprom, processedResponse);

                    break;
                case kISPCmd_UpdateDataFlash:

                    packetNumber += 1;
                    // the FW is still being uploaded
                    sendNextCommandFromQueueWithCallback(new FirmwareCommandSendCallback()
                    {
                        @Override
                        public void callbackAction()
                        {
                            // do nothing
                        }
                    });

                    break;
                // flashedCorrectly is set before reconnecting. Once the packet number is synced
                // again, the SyncPacketNumber case then runs APROM instead of restarting the flash
                // sequence.
                case kISPCmd_WriteChecksum:
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Successfully wrote checksum " + processedResponse.totalLengthChecksum);
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Running APRom...");
                    progressCallback.callbackAction(0.95f); // 95% progression

                    //mark flashed correctly
                    flashedCorrectly = true;

                    // reconnect; after the packet number is synced APROM will be run
                    connectWithCallback(new BRBaseService.BRServiceAction() {
                        @Override
                        public void serviceActionCallback(Error error) {

                        }
                    });
                    break;
                case kISPCmd_GetDeviceId: // this should be executed auto after receiving a reponse from syncPacketNumberWithCallback
                    Log.d("Bootloader", "FirmwareUpdateProtocol: DeviceID=" + processedResponse.deviceId);
                    progressCallback.callbackAction(0.15f); // 15% progression
                    packetNumber += 1;
                    // this next step will read the config of the MCU
                    readConfigWithCallback(new FirmwareCommandSendCallback()
                    {
                        @Override
                        public void callbackAction()
                        {
                            // do nothing
                        }
                    });
                    break;
                case kISPCmd_ExtendedPacket:
                    // increase the progress by set amounts. the overall progression is 80% (as packets are still being sent)
                    float progress = (float)(0.2f + (1.0 - ((float)largeDataCommandQueue.size()/uploadFirmwareDataTotalPackets)) * 0.6f);
                    // The casts keep the ratio in floating point. Uploaded packets move progress
                    // from 0.2 to 0.8. For 100 packets with 25 still queued: 0.2 + (1 - 0.25) *
                    // 0.6 = 0.65.
                    progressCallback.callbackAction(progress);
                    // check if there are parts from the queue still to be sent
                    if (largeDataCommandQueue.size() > 0)
                    {
                        // the FW is still being uploaded
                        packetNumber += 1;
                        sendNextCommandFromQueueWithCallback(new FirmwareCommandSendCallback()
                        {
                            @Override
                            public void callbackAction() {
                                // do nothing
                            }
                        });
                    }
                    else
                    {
                        // the last packet has been sent; arraylist.size() - 1 is the last element (the final packet of the transfer!)
                        FirmwareUpdateExtendedCommand lastCommand = (FirmwareUpdateExtendedCommand)firmwareSentStack.get(firmwareSentStack.size() - 1);
                        // The top of the stack is the last queued packet. Its parentCommand tells
                        // which transfer has just finished, APROM or data flash.
                        finishedExtendedPacketSending(lastCommand.parentCommand, processedResponse);
                    }
                    break;
                case kISPCmd_GetFlashMode:
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Boot Mode " + processedResponse.bootModeString());
                    break;
                case kISPCmd_SyncPacketNumber:
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Packet Number Synced to " + packetNumber);
                    // after packet  number is synced with bootloader, need to check whether device needs to be flashed or not
                    // if need to be flashed (flashedCorrectly is false) -> start flash process from kISPCmd_GetDeviceId
                    // if not need to be flashed (flashedCorrectly is true) -> directly run APROM (kISPCmd_RunAprom)
                    packetNumber += 1;
                    // flashedCorrectly is false on the first pass (clearVars) and becomes true
                    // only after a WriteChecksum reply.
                    if (flashedCorrectly)
                    {
                        runApromWithCallback(new FirmwareCommandSendCallback()
                        {
                            @Override
                            public void callbackAction()
                            {
                            }
                        });
                    }
                    else
                    {
                        progressCallback.callbackAction(0.1f); // 10% progression
                        getDeviceIdWithCallback(new FirmwareCommandSendCallback()
                        {
                            @Override
                            public void callbackAction() {
                            }
                        });
                    }
                    break;
                case kISPCmd_PlaySound:
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Played sound");
                    break;
                case kISPCmd_Error: // this command should not really happen - we'll abort the update process
                    stopWatchdog();
                    Log.d("Bootloader", "FirmwareUpdateProtocol: There was an unknown error updating");
                    failureCallback.callbackAction();
                    break;
                case kISPCmd_SetBaudRate:
                    Log.d("Bootloader", "FirmwareUpdateProtocol: Changed Baud Rate to " + currentBaudRate);
                    // Switching only after the acknowledgement lets that acknowledgement arrive at
                    // the old rate.
                    parentBluetoothRobot.setBluetoothUARTBuardRate(currentBaudRate);
                    break;
                default:
                    break;
            }
        }
    }

    public void finishedExtendedPacketSending(kISPCmdValue lastCommandValue, FirmwareUpdateResponse response)
    {
        // On the ExtendedPacket path this is the second advance of the exchange, matching the
        // per-case increments elsewhere.
        packetNumber += 1;
        if (lastCommandValue == kISPCmdValue.kISPCmd_UpdateAprom)
        {
            Log.d("Bootloader", "FirmwareUpdateProtocol: Successfully updated APRom with Checksum: " + firmwareSentStack.get(firmwareSentStack.size()-1).totalLengthChecksum);
            // The checksum reported is the one carried by the last extended packet. The length
            // sent is that of the whole firmware image.
            progressCallback.callbackAction(0.85f); // 85% progression
            // inform the bootloader how much data we sent and the checksum
            writeChecksum(firmwareSentStack.get(firmwareSentStack.size() - 1).totalLengthChecksum, uploadFirmwareData.length, uploadFirmwareVerDate, uploadFirmwareVerRev, new FirmwareCommandSendCallback()
            {
                @Override
                public void callbackAction()
                {
                    // do nothing
                }
            });
        }
        else if (lastCommandValue == kISPCmdValue.kISPCmd_UpdateDataFlash)
        {
            Log.d("Bootloader", "FirmwareUpdateProtocol: Successfully updated Flash Data with Checksum:" + response.totalLengthChecksum);
            progressCallback.callbackAction(0.95f); // 95% progression
            Log.d("Bootloader", "FirmwareUpdateProtocol: Running APRom...");
            // runApromWithCallback reports progress and success itself, so this callback is not
            // reached.
            runApromWithCallback(new FirmwareCommandSendCallback()
            {
                @Override
                public void callbackAction()
                {
                    progressCallback.callbackAction(1.0f); // 100% progression
                    successCallback.callbackAction();
                }
            });
        }
    }

    /**
     * Attempts to update the toy's firmware with the given raw byte array data
     * @param data A byte array containing the binary firmware data that is to be uploaded to the toy
     * @param firmwareDate The date in which the firmware was created
     * @param firmwareRevision A byte that represents the firmware revision
     * @param successCallback A {@link FirmwareUploadSuccessCallback} implementation to call back to if the firmware update is successful
     * @param errorCallback A {@link FirmwareUploadFailureCallback} implementation to call back to if the firmware update is unsuccessful
     * @param progressCallback A {@link FirmwareUploadProgressCallback} implementation to call back to whenever the progress of the firmware upload changes
     */
    public void updateFirmwareWithData(byte[] data,
                                       Date firmwareDate,
                                       byte firmwareRevision,
                                       FirmwareUploadSuccessCallback successCallback,
                                       FirmwareUploadFailureCallback errorCallback,
                                       FirmwareUploadProgressCallback progressCallback)
    {
        updateFirmwareWithData(data, firmwareDate, firmwareRevision, null, successCallback, errorCallback, progressCallback);
    }

    /**
     * Attempts to update the toy's firmware with the given raw byte array data
     * @param data A byte array containing the binary firmware data that is to be uploaded to the toy
     * @param firmwareDate The date in which the firmware was created
     * @param firmwareRevision A byte that represents the firmware revision
     * @param flashData A byte array containing the binary flash data that is to be uploaded to the toy
     * @param successCallback A {@link FirmwareUploadSuccessCallback} implementation to call back to if the firmware update is successful
     * @param errorCallback A {@link FirmwareUploadFailureCallback} implementation to call back to if the firmware update is unsuccessful
     * @param progressCallback A {@link FirmwareUploadProgressCallback} implementation to call back to whenever the progress of the firmware upload changes
     */
    public void updateFirmwareWithData(byte[] data,
                                       Date firmwareDate,
                                       byte firmwareRevision,
                                       byte[] flashData,
                                       FirmwareUploadSuccessCallback successCallback,
                                       FirmwareUploadFailureCallback errorCallback,
                                       FirmwareUploadProgressCallback progressCallback)
    {
        Log.d("Bootloader", "Data Length: " + data.length);
        // Larger images are rejected before any state is touched, and no callback is called.
        // Exactly 65536 bytes is accepted.
        if (data.length > FirmwareUpdateExtendedCommand.kFirmwareMaxAPRomTotalSize)
        {
            Log.e("Bootloader", "Data must be less than or equal to 65536 bytes");
            return;
        }

        // clearVars nulls the success and failure callbacks, so it must run before they are
        // stored. It leaves progressCallback, the command queue, currentCommand and
        // currentBaudRate unchanged.
        clearVars();
        this.successCallback = successCallback;
        failureCallback = errorCallback;
        this.progressCallback = progressCallback;
        uploadFirmwareVerDate = firmwareDate;
        uploadFirmwareVerRev = firmwareRevision;
        uploadFirmwareData = data;
        uploadFlashData = flashData;

        connectWithCallback(null);
    }

    /**
     * Sends an {@link FirmwareUpdateCommand} to Connect to the robot in order to allow firmware updating
     * @param callback A {@link com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService.BRServiceAction} implementation called when the command has been sent
     */
    public void connectWithCallback(final BRBaseService.BRServiceAction callback)
    {
        Log.d("Bootloader", "connectWithCallback");

        // Connect uses the 2 s watchdog instead of 15 s and restarts numbering at 1, so an
        // unanswered connect is retried sooner.
        resetWatchdog(kResponseTimeoutWhenConnect);
        packetNumber = 1;
        data = null;

        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_Connect, packetNumber);

        currentCommand = firmwareCommand.cmdValue;
        // Connect is pushed and made current before it is sent, so a reply arriving straight away
        // is matched to it. The other senders record their command only in the send callback.
        firmwareSentStack.add(firmwareCommand);
        Log.d("Bootloader", "connectWithCallback send command: " + firmwareCommand.toString());

        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, callback);
    }

    public void connectWithCallback(final BRBaseService.BRServiceAction callback, int delayTime)
    {
        // The watchdog is stopped so it cannot fire during the delay. new Handler() binds to the
        // calling thread's Looper, so this must be called from a thread that has one.
        stopWatchdog();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectWithCallback(callback);
            }
        }, delayTime);
    }

    /**
     * Sends an {@link FirmwareUpdateCommand} to Disconnect to the robot and stops firmware updating
     * @param callback A {@link com.cyvetro.bluetoothrobotcontrollib.services.BRBaseService.BRServiceAction} implementation called when the command has been sent
     */
    public void disconnectWithCallback(final BRBaseService.BRServiceAction callback)
    {
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_Disconnect, packetNumber);
        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                // Disconnect uses the current packet number without resetting it. The command is
                // recorded only once sent, and callback must not be null.
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.serviceActionCallback(error);
            }
        });
    }

    /**
     * Sends an {@link FirmwareUpdateCommand} to play a sound on the robot with indicated value
     * @param callback A {@link com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateProtocol.FirmwareCommandSendCallback} implementation called when the command has been sent
     */
    public void playSoundValue(byte soundValue, final FirmwareCommandSendCallback callback)
    {
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_PlaySound, packetNumber, soundValue);
        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    /**
     * Attempts to update the toy's firmware with the given raw byte array data without specifying initial data startAddress
     * @param data A byte array containing the binary firmware data that is to be uploaded to the toy
     * @param callback A {@link com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateProtocol.FirmwareCommandSendCallback} implementation to call back to if the firmware update is starting
     */
    public void updateApromWithData(final byte[] data, final FirmwareCommandSendCallback callback)
    {
        updateApromAtStartAddress(0, data, callback);
    }

    /**
     * Attempts to update the toy's firmware with the given raw byte array data at specific startAddress
     * @param startAddress The initial data packet start address for transfer
     * @param data A byte array containing the binary firmware data that is to be uploaded to the toy
     * @param callback A {@link com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateProtocol.FirmwareCommandSendCallback} implementation to call back to if the firmware update is starting
     */
    public void updateApromAtStartAddress(int startAddress, final byte[] data, final FirmwareCommandSendCallback callback)
    {
        // The watchdog is armed before the queue is built. If the queue turns out empty, nothing
        // is sent and the timeout later triggers a reconnect.
        resetWatchdog();

        largeDataCommandQueue = FirmwareUpdateExtendedCommand.updateApromCommandArrayWithData(data, packetNumber, startAddress);
        // The total is counted before the first packet is removed, so it includes that packet, and
        // the ratio reaches zero remaining only after the last send.
        uploadFirmwareDataTotalPackets = largeDataCommandQueue.size();

        if (largeDataCommandQueue.size() > 0)
        {
            final FirmwareUpdateCommand firstCommand = largeDataCommandQueue.get(0);
            largeDataCommandQueue.remove(0);
            Log.d("Bootloader", "First command: " + firstCommand.toString());

            parentBluetoothRobot.sendFirmwareCommand(firstCommand, new BRBaseService.BRServiceAction() {
                @Override
                public void serviceActionCallback(Error error) {
                    currentCommand = firstCommand.cmdValue;
                    firmwareSentStack.add(firstCommand);
                    callback.callbackAction();
                }
            });
        }
        else
        {
            // Nothing is sent and the callback is not called.
            Log.e("Bootloader", "updateApromAtStartAddress largeDataCommandQueue size is 0");
        }
    }

    /**
     * Attempts to send the next command from the queue if any
     * @param callback A {@link com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateProtocol.FirmwareCommandSendCallback} implementation to call back to one command upon sends another one data packet
     */
    public void sendNextCommandFromQueueWithCallback(final FirmwareCommandSendCallback callback)
    {
        // Re-arms the watchdog even when the queue is empty and nothing is sent.
        resetWatchdog();

        if (largeDataCommandQueue.size() > 0)
        {
            final FirmwareUpdateCommand nextCommand = largeDataCommandQueue.get(0);
            largeDataCommandQueue.remove(0);

            Log.d("Bootloader", "nextCommand: " + nextCommand.toString());

            parentBluetoothRobot.sendFirmwareCommand(nextCommand, new BRBaseService.BRServiceAction() {
                @Override
                public void serviceActionCallback(Error error) {
                    currentCommand = nextCommand.cmdValue;
                    firmwareSentStack.add(nextCommand);
                    callback.callbackAction();
                }
            });
        }
    }

    /**
     * This is going to cancel the firmware upload
     *
     */
    public void cancelFirmwareUpdate()
    {
        // With both lists empty, later responses find no sent command and are dropped. clearVars
        // also drops the callbacks, so nothing is reported for the cancelled update. The watchdog
        // is stopped too, or its timeout would reconnect and restart the cancelled update.
        stopWatchdog();
        if (largeDataCommandQueue != null)
        {
            largeDataCommandQueue.clear();
        }

        if (firmwareSentStack != null)
        {
            firmwareSentStack.clear();
        }

        clearVars();
    }

    public void readConfigWithCallback(final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_ReadConfig, packetNumber);
        Log.d("Bootloader", "readConfigWithCallback " + firmwareCommand.toString());

        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    public void syncPacketNumberWithCallback(final FirmwareCommandSendCallback callback)
    {
        // kISPCmd_SyncPacketNumber is the command to sync the bootloader's firmware update packet number with the number supplied
        resetWatchdog();
        // The current packet number is sent both as the command's number and as the value to sync
        // to.
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_SyncPacketNumber, packetNumber, packetNumber);
        Log.d("Bootloader", "syncPacketNumberWithCallback: " + firmwareCommand.toString());

        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    public void getFirmwareVersionWithCallback(final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_GetFirmwareVersion, packetNumber);
        Log.d("Bootloader", "getFirmwareVersionWithCallback: " + firmwareCommand.toString());

        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    public void getDeviceIdWithCallback(final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_GetDeviceId, packetNumber);
        Log.d("Bootloader", "getDeviceIdWithCallback: " + firmwareCommand.toString());

        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    public void runApromWithCallback(final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_RunAprom, packetNumber);
        Log.d("Bootloader", "runApromWithCallback: " + firmwareCommand.toString());
        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                // Success and 100% progress are reported as soon as RunAprom has been sent, not on
                // a reply. The callback argument is never invoked.
                progressCallback.callbackAction(1.0f); // 100% progression
                successCallback.callbackAction();
            }
        });
    }

    public void runLdromWithCallback(final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_RunLdrom, packetNumber);
        Log.d("Bootloader", "runLdromWithCallback: " + firmwareCommand.toString());
        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    public void resetWithCallback(final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();
        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_Reset, packetNumber);
        Log.d("Bootloader", "resetWithCallback: " + firmwareCommand.toString());
        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    public void writeChecksum(int totalChecksum, int dataLength, Date firmwareDate, byte firmwareRevision, final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();

        byte bytesInverseDate[] = new byte[4];

        Calendar c = Calendar.getInstance();
        c.setTime(firmwareDate);

        // Only the low 8 bits of the year are kept, i.e. the year modulo 256. Calendar.MONTH is
        // zero-based, so January is sent as 0. Calendar.getInstance uses the default time zone, so
        // the same Date can give a different day in another zone. firmwareDate must not be null.
        byte year = (byte)(c.get(Calendar.YEAR));
        byte month = (byte)(c.get(Calendar.MONTH));
        byte day = (byte)(c.get(Calendar.DAY_OF_MONTH));

        bytesInverseDate[0] = year;
        bytesInverseDate[1] = month;
        bytesInverseDate[2] = day;
        bytesInverseDate[3] = firmwareRevision;

        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_WriteChecksum, packetNumber, dataLength, totalChecksum, bytesInverseDate);
        Log.d("Bootloader", "writeChecksum: " + firmwareCommand.toString());
        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    public void setBaudRate(final kModuleParameterUARTBaudRateValues baudRate, final FirmwareCommandSendCallback callback)
    {
        resetWatchdog();

        final FirmwareUpdateCommand firmwareCommand = FirmwareUpdateCommand.commandWithValue(kISPCmdValue.kISPCmd_SetBaudRate, packetNumber, baudRate.getValue(), 0);
        Log.d("Bootloader", "setBaudRate: " + firmwareCommand.toString());
        parentBluetoothRobot.sendFirmwareCommand(firmwareCommand, new BRBaseService.BRServiceAction() {
            @Override
            public void serviceActionCallback(Error error) {
                // The new rate is only recorded here. The robot's UART is switched in
                // processResponseData once the bootloader acknowledges SetBaudRate.
                currentBaudRate = baudRate;
                currentCommand = firmwareCommand.cmdValue;
                firmwareSentStack.add(firmwareCommand);
                callback.callbackAction();
            }
        });
    }

    /**
     * An interface used to callback if the firmware update protocol was successful
     */
    public interface FirmwareUploadSuccessCallback
    {
        public void callbackAction();
    }

    /**
     * An interface used to notify if the firmware update protocol had a failure
     */
    public interface FirmwareUploadFailureCallback
    {
        public void callbackAction();
    }

    /**
     * An interface used to notify the update progress change
     * @param progressValue The fraction (0 to 1) of the upload process that has been processed
     */
    public interface FirmwareUploadProgressCallback
    {
        public void callbackAction(float progressValue);
    }
}
