/*
 * Drives a card reader for ID cards and residence permits and for contactless IC cards, over
 * either the BiometricDevice transport or a handle opened through SDTAPIService. When mbLibusb is
 * set, the ID-card commands go straight to SDTAPIService through mHandle. Otherwise
 * IDCardReaderSendData frames each command, controlDevice exchanges it over USB, HID or serial,
 * and IDCardReaderRetData decodes the reply. IC-card commands always go through
 * ICCardReaderSendData/RetData and ic_controlDevice. Most public calls hold deviceLock and share
 * the 4096-byte scratch buffers and packet objects, so they must come after open and before close
 * or destroy.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.SDTAPIService;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.checkResult.CheckAttribResult;
import com.quanetia.android.biometric.module.idcard.checkResult.IDChkCodeData;
import com.quanetia.android.biometric.module.idcard.checkResult.IDChkCodeFPData;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 二代证、外籍人士居留证
 */
public class IDCardReader extends BiometricDevice implements IDCardReaderInterface {

    /**
     * Default vendor and product IDs. They are read only by the open branch taken when
     * mbUSBHostAPI is false, and setUsedHostAPI can replace them before open.
     */
    private int VID = 0x0400;
    private int PID = 0xc35a;

    /**
     * Most public device operations synchronize on this lock, because they all reuse the same
     * scratch buffers, packet objects and last-result fields; passThroughRead, passThroughWrite
     * and resetusb do not take it.
     */
    protected Object deviceLock = new Object();  //设备锁

    private String version = "2.0.27\t20231116"; 

    private IDCardInfo mIDCardInfo = null;
    private IDPRPCardInfo mPRPIDCardInfo= null;

    /**
     * -1 means unset. When it is set, open configures and drains a non-serial transport. A USB
     * transport refuses every IC-card command while it is still -1.
     */
    private int BaudRate = -1;  // 串口波特率

    /**
     * Selects the SDTAPIService/mHandle path in reset, getStatus, getSAMID, findCard, selectCard,
     * readCardManageNum and readCard_Imp. The check-code and attribute-check methods refuse to run
     * with -20011 when it is true.
     */
    private boolean mbLibusb = false;

    /**
     * When false, open skips the transport entirely and opens by VID/PID through SDTAPIService;
     * close then skips transportDevice.close/free as well.
     */
    private boolean mbUSBHostAPI = true; // 使用 usbhostapi 机制
    // 设备句柄，libusb 机制下使用
    private long mHandle = 0;

    /**
     * Static, so the SAM ID bytes fetched by the most recent successful open are shared by every
     * IDCardReader instance and survive close.
     */
    private static byte[] gSamidBuffer = null;

    /**
     * Scratch buffers of 4096 bytes: mInBuffer holds the framed request, mOutBuffer accumulates
     * the reply, mTempBuffer takes each partial read or drain. They are only consistent while
     * deviceLock is held.
     */
    private byte[] mOutBuffer = new byte[4096];
    private byte[] mInBuffer = new byte[4096];
    private byte[] mTempBuffer = new byte[4096];
    /**
     * Copy of the last complete ID reply frame, sized by the frame's own length field;
     * controlDevice sets it to null before each exchange, so it stays null after a failed one.
     */
    private byte[] rawBuffer = null;

    /**
     * Receives the first 256 bytes of the decoded card content after each successful readCard_Imp.
     * A failed or unrecognised read leaves the previous bytes in place.
     */
    private byte[] rawInfoText = new byte[256];

    /**
     * A single request/reply pair is reused for every ID command; each command first frees both,
     * then sets command, parameter and data.
     */
    private IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
    private IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

    private ICCardReaderSendData icCardReaderSendData = new ICCardReaderSendData();
    private ICCardReaderRetData icCardReaderRetData = new ICCardReaderRetData();

    /**
     * Notified through deviceException when a transfer fails, times out, or a status of 0x02 or
     * 0x03 is returned on the libusb path.
     */
    private IDCardReaderExceptionListener idCardReaderExceptionListener =null ;

    /**
     * Timeout in milliseconds for every ID-card exchange; the IC-card methods pass a fixed 2000
     * instead.
     */
    private int mUSBTimeOut = 2000;

    /**
     * Returns the internal array itself, so its contents change on the next successful card read.
     */
    public byte[] getRawInfoText(){
        return rawInfoText;
    }
    /**
     * Null until an ID exchange completes through controlDevice, and reset to null at the start of
     * every exchange.
     */
    public byte[] getRawRecvSamCommandBuffer(){
        return rawBuffer;
    }

    /**
     * Affects only the later ID-card commands (reset, status, SAM ID, find, select, read); IC-card
     * commands keep their fixed 2000 ms.
     */
    public void setUSBTimeOut(int timeOut) {
        mUSBTimeOut = timeOut;
    }
    public int getUSBTimeOut() {
        return mUSBTimeOut;
    }


    /**
     * Called only on device-level failures (write failure, empty read, incomplete or unparseable
     * serial/HID reply, transport exception, libusb status 0x02/0x03), never on bad arguments.
     */
    private void deviceException(){
        if(null != idCardReaderExceptionListener)
            idCardReaderExceptionListener.OnException();
    }
    public void setIdCardReaderExceptionListener(IDCardReaderExceptionListener listener){
        idCardReaderExceptionListener = listener;
    }

    /**
     * Runs at the start of every ID command so no command, parameter or data from the previous
     * exchange is packed into the new one.
     */
    private void freeIDCardData(){
        idCardReaderSendData.free();
        idCardReaderRetData.free();
    }

    private void freeICCardData(){
        icCardReaderSendData.free();
        icCardReaderRetData.free();
    }

    /**
     * Builds a text form of the cached SAM ID without talking to the device, and returns "" if no
     * SAM ID was fetched at open. The buffer must hold at least 16 bytes or the indexing throws.
     */
    public String getCheckSamidStr() {
        String strRet = "";
        if(null != gSamidBuffer)
        {
            Formatter fmt = new Formatter();

            // Bytes 4..7 are combined least-significant first; for example 0x14,0x00,0x00,0x00
            // gives 20. The fields at 8..11 and 12..15 are built the same way, using long for the
            // top byte.
            int date = (gSamidBuffer[4] & 0xFF);
            date += (gSamidBuffer[5] & 0xFF) << 8 & 0xFF00;
            date += (gSamidBuffer[6] & 0xFF) << 16 & 0xFF0000;
            date += (gSamidBuffer[7] & 0xFF) << 24 & 0xFF000000;

            long unknow1 = (gSamidBuffer[8] & 0xFF);
            unknow1 += (gSamidBuffer[9] & 0xFF) << 8 & 0xFF00;
            unknow1 += (gSamidBuffer[10] & 0xFF) << 16 & 0xFF0000;
            unknow1 += ((long)(gSamidBuffer[11] & 0xFF)) << 24 & 0xFF000000;

            long unknow2 = (gSamidBuffer[12] & 0xFF);
            unknow2 += (gSamidBuffer[13] & 0xFF) << 8 & 0xFF00;
            unknow2 += (gSamidBuffer[14] & 0xFF) << 16 & 0xFF0000;
            unknow2 += ((long)(gSamidBuffer[15] & 0xFF)) << 24 & 0xFF000000;

            // Example: bytes 0..1 = 05 00, 2..3 = 01 00, date = 20, unknow1 = 123 gives "05" +
            // "01" + "20" + "0000000123" = "0501200000000123". The first two fields are
            // zero-padded to two digits and the third to ten.
            fmt.format("%02d%02d%d%010d", byteArrayToUint(gSamidBuffer, 0, 2), byteArrayToUint(gSamidBuffer,2,2), date, unknow1);
            strRet = fmt.toString();
        }
        return strRet;
    }

    /**
     * Returns the static array itself, not a copy; it is null if no open has stored a SAM ID.
     */
    public static byte[] getCheckSamid() {
        return gSamidBuffer;
    }

    /**
     * Cleared at the start of every readCard_Imp and set only when the card type is 1 or 3. It may
     * be the same object the caller passed to readCard.
     */
    public IDCardInfo getLastIDCardInfo(){
        return mIDCardInfo;
    }

    /**
     * Set only when readCard_Imp sees card type 2 or 4; null after any other read.
     */
    public IDPRPCardInfo getLastPRPIDCardInfo(){
        return mPRPIDCardInfo;
    }

    /**
     * Passes the context, transport kind and parameters to BiometricDevice, which owns
     * transportDevice; no device I/O happens until open.
     */
    public IDCardReader(Context context, TransportType transportType,
                        Map<String, Object> parameters) {
        super(context, transportType, parameters);
    }

    public IDCardReader() {
        super();
    }

    /**
     * Must be called before open: open, close and every ID command branch on this flag, and a true
     * value without a handle makes the commands fail with -20001.
     */
    public void setLibusbFlag(boolean blibUsb){
        mbLibusb = blibUsb;
    }

    // 不使用 usbhostapi 时，改用 libusb 并按 VID / PID 打开设备
    public void setUsedHostAPI(boolean bUSBHostAPI, int vid, int pid){
        // Passing false switches open to the VID/PID form and forces mbLibusb on. Passing true
        // changes only mbUSBHostAPI and keeps the current VID, PID and mbLibusb.
        mbUSBHostAPI = bUSBHostAPI;
        if(!mbUSBHostAPI)
        {
            VID = vid;
            PID = pid;
            mbLibusb = true;
        }
    }   

    @Override
    public void open(int index) throws IDCardReaderException {
        // There are three ways to open. Host API plus libusb on USB wraps the transport's file
        // descriptor in a handle. Host API without libusb opens the transport and drains its
        // input. Without the host API, the device is opened by VID/PID alone. All three end by
        // caching the SAM ID.
        synchronized (deviceLock) {
            try {
                if(mbUSBHostAPI)
                {
                    transportDevice.init();
                    transportDevice.open(index);

                    // The transport has already opened the USB device, so its vendor/product IDs,
                    // bus number, address, file descriptor and endpoint addresses are handed to
                    // SDTAPIService instead of letting it enumerate.
                    if(mbLibusb && transportDevice.getType() == TransportType.USB)
                    {
                        ZKUSBHOSTAPIService zkusbhostapiService = (ZKUSBHOSTAPIService) transportDevice.getConnectionService();

                        mHandle = SDTAPIService.OpenDeviceByFD(zkusbhostapiService.getVendorID(),zkusbhostapiService.getProductID(),
                                zkusbhostapiService.getBusNum(), zkusbhostapiService.getDevAddr(),
                                zkusbhostapiService.getFD(), zkusbhostapiService.getInEndPointAddr(),zkusbhostapiService.getOutEndPointAddr());
                        // A zero handle means the SDTAPIService open failed. The transport is
                        // closed and freed before throwing, so a later open can start again from
                        // init.
                        if(0 == mHandle){
                            LogHelper.e("Open idcardreader failed, because libusb open failed");
                            transportDevice.close(index);
                            transportDevice.free(index);
                            throw IDCardReaderException
                                    .openIDCardReaderFailed(-30001);
                        }
                    }
                    else if (transportDevice.getType() != TransportType.SERIALPORT && transportDevice.getType() != TransportType.HHSERIALPORT)   //其他
                    {
                        if(-1 != BaudRate)
                        {
                            // The drain reads up to 4096 bytes with a 1000 ms timeout into a
                            // throwaway buffer, so data already queued cannot be taken for the
                            // reply to the first command.
                            transportDevice.SetConfigUsb(0, BaudRate);
                            byte[] buf = new byte[8*1024];	//8K
                            transportDevice.read(index, buf, 4096, 1000);   // 丢弃缓冲
                        }
                    }else{
                        // Serial transports are always drained, even without a baud rate, for the
                        // same reason.
                        byte[] buf = new byte[8*1024];	//8K
                        transportDevice.read(index, buf, 4096, 1000);   // 丢弃缓冲
                    }
                }
                else // 不使用 usbhostapi 机制，采用 libusb 调用
                {
                    // Bus, address, descriptor and endpoints are passed as zero, so SDTAPIService
                    // has only VID and PID to find the device.
                    mHandle = SDTAPIService.OpenDeviceByFD(VID, PID, 0, 0, 0, 0, 0);
                    if(0 == mHandle){
                        LogHelper.e("Open idcardreader failed, because libusb open failed");
                        throw IDCardReaderException
                                .openIDCardReaderFailed(-30001);
                    }
                }

                // A failed SAM ID fetch does not fail open. If an exception is thrown,
                // gSamidBuffer keeps its earlier value; if the libusb path returns null, the cache
                // becomes null.
                try {
                    gSamidBuffer = impl_GetSAMIDBuffer(index);
                } catch (IDCardReaderException e) {
                }
            } catch (BiometricTransportException e) {
                // Transport failures from init, open, SetConfigUsb or the drain reads end up here
                // and are rethrown as an open failure carrying the transport's error code.
                LogHelper.e("Open idcardreader " + index + " failed!" + "Reason: "
                        + e.getMessage() + "Internal error code: "
                        + e.getErrorCode());
                throw IDCardReaderException.openIDCardReaderFailed(e
                        .getErrorCode());
            }
        }
    }

    @Override
    public void close(int index) throws IDCardReaderException {
        // The handle is closed only when the libusb path is active and a handle exists, so calling
        // close twice, or after a failed open, does not close a zero handle.
        synchronized (deviceLock) {
            try {
                if(mbLibusb && 0 != mHandle)
                {
                    SDTAPIService.CloseDevice(mHandle);
                }

                // Zeroed unconditionally, so after close every libusb-path command fails with
                // -20001 until the next open.
                mHandle = 0;

                // The transport is closed and freed only when open used it; in VID/PID mode it was
                // never opened.
                if(mbUSBHostAPI)
                {
                    transportDevice.close(index);
                    transportDevice.free(index);
                }

            } catch (BiometricTransportException e) {
                LogHelper.e("Close idcardreader " + index + " failed!" + "Reason: "
                        + e.getMessage() + "Internal error code: "
                        + e.getErrorCode());
                throw IDCardReaderException.closeIDCardReaderFailed(e
                        .getErrorCode());
            }
        }
    }

    private void controlDevice(int index, IDCardReaderSendData idCardReaderSendData,
                               IDCardReaderRetData idCardReaderRetData, int timeout)
            throws IDCardReaderException {

        boolean bSuccess = true;
        // Cleared first so a caller reading getRawRecvSamCommandBuffer after a failed exchange
        // never sees the previous reply.
        rawBuffer = null;

        // USB throws its own specific errors (-20004, -20005, -20012 or a transport code). HID and
        // every other transport type report failure as false, which becomes -20004 below.
        if(transportDevice.getType() == TransportType.USB){
            controlDevice_usb(index, idCardReaderSendData, idCardReaderRetData, timeout);
        }
        else if(transportDevice.getType() == TransportType.USBHID)
        {
            bSuccess = controlDevice_HID(index, idCardReaderSendData, idCardReaderRetData, timeout);
        }
        else
        {
            bSuccess = controlDevice_serial(index, idCardReaderSendData, idCardReaderRetData, timeout);
        }

        if(bSuccess==false){
            throw IDCardReaderException
                    .controlIDCardDeviceFailed(-20004);
        }
    }

    private void ic_controlDevice(int index, ICCardReaderSendData icCardReaderSendData,
                                  ICCardReaderRetData icCardReaderRetData, int timeout)
            throws IDCardReaderException {

        boolean bSuccess = true;

        // Only USB has its own IC exchange; USBHID and every other transport use the serial-style
        // polling loop.
        if(transportDevice.getType() == TransportType.USB){
            ic_controlDevice_usb(index, icCardReaderSendData, icCardReaderRetData, timeout);
        }
        else
        {
            bSuccess = ic_controlDevice_serial(index, icCardReaderSendData, icCardReaderRetData, timeout);
        }

        if(bSuccess==false){
            throw IDCardReaderException
                    .controlIDCardDeviceFailed(-20004);
        }
    }
    private void controlDevice_usb(int index, IDCardReaderSendData idCardReaderSendData,
                                   IDCardReaderRetData idCardReaderRetData, int timeout)
            throws IDCardReaderException {

        // Zeroing mOutBuffer means any byte past the end of this reply reads as 0 rather than as
        // the tail of an earlier, longer reply.
        Arrays.fill(mTempBuffer, (byte) 0);
        Arrays.fill(mOutBuffer, (byte) 0);
        try {
            // A 5 ms read discards leftover bytes so the next read starts at this command's reply;
            // a failure here is ignored.
            transportDevice.read(index, mTempBuffer, 4 * 1024, 5);	// 再读取一下，丢弃缓冲，有可能缓冲里有些异常的数据
        } catch (BiometricTransportException e1) {
        }
        try {
            // 打包所有命令和型号给设备
            int length = idCardReaderSendData.getPacketLen();
            // The length is taken before packing, and the packer fills mInBuffer from its command,
            // parameter and data fields. A false return means those fields could not be framed.
            if(!idCardReaderSendData.packet(mInBuffer))
            {
                LogHelper.e("controlDevice faile! Reason: invalid data");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20004);
            }
            // 发送命令到设备
            transportDevice.write(index, mInBuffer, length, timeout);
            // 从设备读回数据
            int readCount = transportDevice.read(index, mOutBuffer,4*1024, timeout);
            // A zero-byte read within the timeout counts as a device fault: the listener is
            // notified and the code is -20012.
            if(0 == readCount){
                deviceException();
                LogHelper.e("controlDevice faile! Reason: read timeout");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20012);
            }
            // 解包设备返回的所有数据
            if(!idCardReaderRetData.unPacket(mOutBuffer))
            {
                LogHelper.e("controlDevice faile! Reason: unpacket fail");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20004);
            }
            // The checksum is recomputed from the unpacked fields and compared with the one the
            // device sent; a mismatch gives -20005.
            if(idCardReaderRetData.calcCheckSum() != idCardReaderRetData.getChecksum())
            {
                LogHelper.e("controlDevice faile! Reason: wrong checksum");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20005);
            }

            // The frame length comes from the header of mOutBuffer. It is checked against 0..4096
            // before being used as an array size and copy count.
            int rawLen = idCardReaderRetData.preGetDataLen(mOutBuffer);
            if (rawLen < 0 || rawLen > mOutBuffer.length)
            {
                LogHelper.e("controlDevice faile! Reason: invalid data length");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20004);
            }
            rawBuffer = new byte[rawLen];
            System.arraycopy(mOutBuffer, 0, rawBuffer, 0, rawLen);


        } catch (BiometricTransportException e) {
            // Transport exceptions from write or read notify the listener and keep the transport's
            // own error code.
            deviceException();
            LogHelper.e("controlDevice " + index + " failed!" + "Reason: "
                    + e.getMessage() + "Internal error code: "
                    + e.getErrorCode());
            throw IDCardReaderException.controlIDCardDeviceFailed(e
                    .getErrorCode());
        }
    }

    private void ic_controlDevice_usb(int index, ICCardReaderSendData icCardReaderSendData,
                                      ICCardReaderRetData icCardReaderRetData, int timeout)
            throws IDCardReaderException {

        // Same steps as controlDevice_usb but with the IC packet types. It does not notify the
        // listener and does not fill rawBuffer.
        Arrays.fill(mTempBuffer, (byte) 0);
        Arrays.fill(mOutBuffer, (byte) 0);
        try {
            transportDevice.read(index, mTempBuffer, 4 * 1024, 5);	// 再读取一下，丢弃缓冲，有可能缓冲里有些异常的数据
        } catch (BiometricTransportException e1) {
            e1.printStackTrace();
        }
        try {
            // 打包所有命令和型号给设备
            int length = icCardReaderSendData.getPacketLen();
            if(!icCardReaderSendData.Packet(mInBuffer))
            {
                LogHelper.e("controlDevice faile! Reason: invalid data");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20004);
            }
            // 发送命令到设备
            transportDevice.write(index, mInBuffer, length, timeout);
            // 从设备读回数据
            int readCount = transportDevice.read(index, mOutBuffer,4*1024, timeout);
            // An empty read gives -20012 here without a listener call.
            if(0 == readCount){
                LogHelper.e("controlDevice faile! Reason: read timeout");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20012);
            }
            // 解包设备返回的所有数据
            if(!icCardReaderRetData.UnPacket(mOutBuffer))
            {
                LogHelper.e("controlDevice faile! Reason: unpacket fail");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20004);
            }
            if(icCardReaderRetData.calcCheckSum() != icCardReaderRetData.getChecksum())
            {
                LogHelper.e("controlDevice faile! Reason: wrong checksum");
                throw IDCardReaderException
                        .controlIDCardDeviceFailed(-20005);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("controlDevice " + index + " failed!" + "Reason: "
                    + e.getMessage() + "Internal error code: "
                    + e.getErrorCode());
            throw IDCardReaderException.controlIDCardDeviceFailed(e
                    .getErrorCode());
        }
    }

    // 读取并丢弃端口中残留的数据
    private void resetPort(int index) {
        try {
            // A short 10 ms read drops anything still queued on the port. Its result and any
            // exception are ignored, since an empty port is the normal case.
            transportDevice.read(index, mTempBuffer,
                    mTempBuffer.length, 10);
        } catch (BiometricTransportException e) {
        }
    }

    private boolean sendBuffer(int index, byte[] buffer, int length, int timeout)
    {
        boolean result = true;
        try {
            transportDevice.write(index, buffer, length,
                    timeout);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private int readBuffer(int index, byte[] buffer, int length, int timeout)
    {
        int size = 0;
        try {
            // Caps the request at the buffer size so a large computed remainder cannot ask the
            // transport to write past the array.
            if (length > buffer.length)
            {
                length = buffer.length;
            }
            size = transportDevice.read(index, buffer, length,
                    timeout);
        } catch (BiometricTransportException e) {
            e.printStackTrace();
            size = 0;
        }
        return size;
    }

    // 硬件串口通信
    private boolean controlDevice_serial(int index, IDCardReaderSendData idCardReaderSendData,
                                         IDCardReaderRetData idCardReaderRetData, int timeout)
    {
        // Frames the request, clears the port and writes with a 500 ms timeout. It then gathers
        // reply fragments in mOutBuffer until the length from the frame header has arrived or
        // timeout ms pass.
        int length = idCardReaderSendData.getPacketLen();
        if(!idCardReaderSendData.packet(mInBuffer))
        {
            return false;
        }

        // Draining before the write keeps stale bytes from being appended in front of this reply.
        resetPort(index);
        if(!sendBuffer(index, mInBuffer, length, 500))
        {
            deviceException();
            return false;
        }

        long tickStart = System.currentTimeMillis();
        // Starts at the 11 header bytes needed before preGetDataLen can read the frame length.
        // After that it becomes the whole frame length.
        int totalsize = 11;	//这个长度是个循环变长，随着数据返回而变
        int readSize = 0;
        int realLen = 0;

        int requestLen = mTempBuffer.length;

        // The absolute value makes a backwards jump of the wall clock count as elapsed time rather
        // than stretching the wait.
        while (Math.abs(System.currentTimeMillis() - tickStart) < timeout)
        {
            // USBMCU transports are polled without the 10 ms pause; every other type sleeps
            // between reads.
            if(TransportType.USBMCU != transportDevice.getType()) {
                ToolUtils.sleep(10);
            }
            // Each read waits at most 200 ms, so a silent device still lets the outer loop reach
            // its deadline.
            int size = readBuffer(index, mTempBuffer, requestLen, 200);

            if (size > 0)
            {
                // A fragment that would overflow the 4096-byte reply buffer aborts the exchange
                // without notifying the listener.
                if (size > mOutBuffer.length - readSize)
                {
                    return false;
                }
                System.arraycopy(mTempBuffer, 0, mOutBuffer, readSize, size);
                readSize += size;
            }

            // Example: the first read returns 64 bytes and the header gives 1300. totalsize
            // becomes 1300 and the next request asks for 1236 bytes, then less as more fragments
            // arrive, until readSize reaches 1300.
            if (realLen == 0 && readSize >= totalsize)
            {
                realLen = idCardReaderRetData.preGetDataLen(mOutBuffer);
                totalsize = realLen; // 只后面接收数据的长度
                if (realLen <= 0 || realLen > mOutBuffer.length)
                {
                    return false;
                }
            }

            // The request shrinks only after a read that returned data and once the length is
            // known; before that, the whole 4096-byte temp buffer is requested.
            if (size > 0 && realLen > 0)
            {
                requestLen = totalsize - readSize;
            }

            if (readSize >= totalsize)
            {
                break;
            }
        }

        // When the deadline passes, or the frame fails to parse, the listener is notified and
        // false is returned; rawBuffer then stays null.
        if (readSize >= totalsize && idCardReaderRetData.unPacket(mOutBuffer))
        {
            int rawLen = idCardReaderRetData.preGetDataLen(mOutBuffer);
            rawBuffer = new byte[rawLen];
            System.arraycopy(mOutBuffer, 0, rawBuffer, 0, rawLen);
            return true;
        }
        deviceException();
        return false;
    }

    private boolean controlDevice_HID(int index, IDCardReaderSendData idCardReaderSendData,
                                      IDCardReaderRetData idCardReaderRetData, int timeout)
    {
        // Same gathering loop as controlDevice_serial, but with the HID packing and length
        // routines and a 6-byte header.
        int length = idCardReaderSendData.getHIDPacketLen();
        if(!idCardReaderSendData.packetHID(mInBuffer))
        {
            return false;
        }

        resetPort(index);
        if(!sendBuffer(index, mInBuffer, length, 500))
        {
            deviceException();
            return false;
        }

        long tickStart = System.currentTimeMillis();
        int totalsize = 6;	//这个长度是个循环变长，随着数据返回而变
        int readSize = 0;
        int realLen = 0;

        int requestLen = mTempBuffer.length;

        while (Math.abs(System.currentTimeMillis() - tickStart) < timeout)
        {
            ToolUtils.sleep(10);
            int size = readBuffer(index, mTempBuffer, requestLen, 200);

            if (size > 0)
            {
                if (size > mOutBuffer.length - readSize)
                {
                    return false;
                }
                System.arraycopy(mTempBuffer, 0, mOutBuffer, readSize, size);
                readSize += size;
            }

            // Only an upper bound is checked here. A length of 0 makes totalsize 0, which ends the
            // loop at once and leaves validation to unPacketHID and the range check below.
            if (realLen == 0 && readSize >= totalsize)
            {
                realLen = idCardReaderRetData.preGetHIDDataLen(mOutBuffer);
                totalsize = realLen; // 只后面接收数据的长度
                if (realLen > mOutBuffer.length)
                {
                    return false;
                }
            }

            if (size > 0 && realLen > 0)
            {
                requestLen = totalsize - readSize;
            }

            if (readSize >= totalsize)
            {
                break;
            }
        }

        // This path re-checks the frame length before allocating rawBuffer, and a bad value
        // notifies the listener.
        if (readSize >= totalsize && idCardReaderRetData.unPacketHID(mOutBuffer))
        {
            int rawLen = idCardReaderRetData.preGetHIDDataLen(mOutBuffer);
            if (rawLen < 0 || rawLen > mOutBuffer.length)
            {
                deviceException();
                return false;
            }
            rawBuffer = new byte[rawLen];
            System.arraycopy(mOutBuffer, 0, rawBuffer, 0, rawLen);
            return true;
        }
        deviceException();
        return false;
    }

    private boolean ic_controlDevice_serial(int index, ICCardReaderSendData icCardReaderSendData,
                                            ICCardReaderRetData icCardReaderRetData, int timeout)
    {
        // IC variant of the polling loop with a 6-byte header and PreGetLen. Every failure returns
        // false without notifying the listener, and rawBuffer is not touched.
        int length = icCardReaderSendData.getPacketLen();
        if(!icCardReaderSendData.Packet(mInBuffer))
        {
            return false;
        }

        resetPort(index);
        if(!sendBuffer(index, mInBuffer, length, 500))
        {
            return false;
        }

        long tickStart = System.currentTimeMillis();
        int totalsize = 6;	//这个长度是个循环变长，随着数据返回而变
        int readSize = 0;
        int realLen = 0;

        int requestSize = mTempBuffer.length;
        while (Math.abs(System.currentTimeMillis() - tickStart) < timeout)
        {
            if(TransportType.USBMCU != transportDevice.getType()) {
                ToolUtils.sleep(10);
            }
            int size = readBuffer(index, mTempBuffer, requestSize, 200);

            if (size > 0)
            {
                if (size > mOutBuffer.length - readSize)
                {
                    return false;
                }
                System.arraycopy(mTempBuffer, 0, mOutBuffer, readSize, size);
                readSize += size;
            }

            // The length read from the header replaces totalsize; values above 4096 abort at once.
            if (realLen == 0 && readSize >= totalsize)
            {
                realLen = icCardReaderRetData.PreGetLen(mOutBuffer);
                totalsize = realLen; // 只后面接收数据的长度
                if (realLen > mOutBuffer.length)
                {
                    return false;
                }
            }

            if (size > 0 && realLen > 0)
            {
                requestSize = totalsize - readSize;
            }

            if (readSize >= totalsize)
            {
                break;
            }
        }

        if (readSize >= totalsize && icCardReaderRetData.UnPacket(mOutBuffer))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean reset(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            // In libusb mode the handle is used directly. Only a status whose low byte is -112
            // (the signed form of the 144 that impl_GetSAMIDBuffer expects) counts as success.
            if(mbLibusb){
                if(0 != mHandle)
                {
                    int ret = SDTAPIService.Reset(mHandle);
                    // The error code subtracts the signed low byte; for example a status byte of
                    // -97 gives -21000 + 97 = -20903.
                    if((byte)ret != -112){
                        throw IDCardReaderException
                                .resetIDCardDeviceFailed(-21000 - (byte)ret);
                    }
                    return true;
                }
                else
                {
                    throw IDCardReaderException
                            .resetIDCardDeviceFailed(-20001);
                }
            }
            // Protocol path: command 16 with parameter -1. The reply's sw3 byte must be -112, and
            // any other value gives -21000 - sw3.
            boolean ret = false;
            try {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 16);
                idCardReaderSendData.setPara((byte) -1);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .resetIDCardDeviceFailed(-21000-retSw3);
                }
                ret = true;
            } catch (IDCardReaderException e) {
                // Both the sw3 failure thrown above and any controlDevice failure land here; they
                // are logged and rethrown as a reset failure that keeps the same error code.
                LogHelper.e("sdtapiReset "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .resetIDCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }

    @Override
    public boolean getStatus(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            // Same pattern as reset, using command 17. On the libusb path, statuses 0x02 and 0x03
            // also notify the listener before the throw.
            if(mbLibusb){
                if(0 != mHandle)
                {
                    int ret = SDTAPIService.Status(mHandle);
                    if((byte)ret != -112){
                        if(ret == 0x02 || ret == 0x03)
                        {
                            deviceException();
                        }

                        throw IDCardReaderException
                                .getstatusIDCardDeviceFailed(-21000 - (byte)ret);
                    }
                    return true;
                }
                else
                {
                    throw IDCardReaderException
                            .getstatusIDCardDeviceFailed(-20001);
                }
            }
            boolean ret = false;
            try {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 17);
                idCardReaderSendData.setPara((byte) -1);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .getstatusIDCardDeviceFailed(-21000-retSw3);
                }
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiStatus "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .getstatusIDCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }

    private byte[] impl_GetSAMIDBuffer(int index) throws IDCardReaderException {
        byte[] bufRet = null;
        // Caller must hold deviceLock (open and getSAMIDBuffer both do). The libusb branch never
        // throws: it asks for up to 16 bytes and returns null unless the status is 144.
        if(mbLibusb)
        {
            byte[] bufSamid=new byte[16];
            int[] size  = new int[1];
            size[0] = 16;
            int ret = SDTAPIService.GetSAMIDBuffer(mHandle, bufSamid, size);
            if(144 == ret)
            {
                return bufSamid;
            }else{
                return null;
            }
        }

        // Protocol path uses command 18 with parameter -1. An sw3 other than -112 throws, and a
        // reply with no data returns null rather than an empty array.
        freeIDCardData();
        idCardReaderSendData.setCmd((byte) 18);
        idCardReaderSendData.setPara((byte) -1);
        controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
        byte retSw3 = idCardReaderRetData.getSw3();
        if(retSw3 != -112){
            throw IDCardReaderException
                    .getstatusIDCardDeviceFailed(-21000-retSw3);
        }

        int len = idCardReaderRetData.getDataLen();
        if(len > 0){
            bufRet = new byte[len];
            idCardReaderRetData.getData(bufRet);
        }
        return bufRet;
    }

    /**
     * Public, locked wrapper for a fresh read of the raw SAM ID bytes. It does not update the
     * gSamidBuffer cache.
     */
    public byte[] getSAMIDBuffer(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            return impl_GetSAMIDBuffer(index);
        }
    }

    /**
     * Combines bytes least-significant first. Example: bytes 0x34,0x12 at offset with size 2 give
     * 0x1234 = 4660; with size 4 the next two bytes fill bits 16..31.
     */
    private long byteArrayToUint(byte[] bytes, int offset, int size) {
        long number = 0;
        // Sizes other than 2, 4 or 8 give 0 rather than throwing.
        if (size != 2 && size != 4 && size != 8) {
            return 0;
        }
        number = (bytes[offset + 0] &0xff );

        number |= (bytes[offset + 1] &0xff ) << 8 &0xff00;

        if(size >= 4) {
            number |= (bytes[offset + 2] & 0xff) << 16 & 0xff0000;
            number |= (bytes[offset + 3] & 0xff) << 24 & 0xff000000;
        }

        return number;
    }

    @Override
    public String getSAMID(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            // Libusb path: the SDTAPIService call fills up to 256 bytes and reports the used
            // length in retSize[0]. Those bytes become the string in the platform default charset.
            if(mbLibusb){
                if(0 != mHandle)
                {
                    byte[] bufSAMID = new byte[256];
                    int[] retSize  = new int[1];
                    retSize[0] = 256;
                    int ret = SDTAPIService.GetSAMIDStr(mHandle, bufSAMID, retSize);
                    // The check uses the signed low byte, while the error code below subtracts the
                    // full int status.
                    if((byte)ret != -112){
                        if(ret == 0x02 || ret == 0x03)
                        {
                            deviceException();
                        }
                        throw IDCardReaderException
                                .getstatusIDCardDeviceFailed(-21000 - ret);
                    }
                    return new String(bufSAMID, 0, retSize[0]);
                }
                else
                {
                    throw IDCardReaderException
                            .getstatusIDCardDeviceFailed(-20001);
                }
            }
            String samID = "";
            try {
                freeIDCardData();
                // Protocol path sends the same command 18 as impl_GetSAMIDBuffer, then formats the
                // bytes itself.
                idCardReaderSendData.setCmd((byte) 18);
                idCardReaderSendData.setPara((byte) -1);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .getstatusIDCardDeviceFailed(-21000-retSw3);
                }
                // The reply must hold at least 16 bytes for the field reads below; a shorter one
                // throws ArrayIndexOutOfBoundsException, which this catch does not handle.
                int length = idCardReaderRetData.getDataLen();
                byte[] bufSamid = new byte[length];
                idCardReaderRetData.getData(bufSamid);

                Formatter fmt = new Formatter();

                int date = (bufSamid[4] & 0xFF);
                date += (bufSamid[5] & 0xFF) << 8 & 0xFF00;
                date += (bufSamid[6] & 0xFF) << 16 & 0xFF0000;
                date += (bufSamid[7] & 0xFF) << 24 & 0xFF000000;

                long unknow1 = (bufSamid[8] & 0xFF);
                unknow1 += (bufSamid[9] & 0xFF) << 8 & 0xFF00;
                unknow1 += (bufSamid[10] & 0xFF) << 16 & 0xFF0000;
                unknow1 += ((long)(bufSamid[11] & 0xFF)) << 24 & 0xFF000000;

                long unknow2 = (bufSamid[12] & 0xFF);
                unknow2 += (bufSamid[13] & 0xFF) << 8 & 0xFF00;
                unknow2 += (bufSamid[14] & 0xFF) << 16 & 0xFF0000;
                unknow2 += ((long)(bufSamid[15] & 0xFF)) << 24 & 0xFF000000;

                // Same layout as getCheckSamidStr, with the field from bytes 12..15 appended
                // unpadded. With the earlier example and 7 in that field, the result is
                // "05012000000001237".
                fmt.format("%02d%02d%d%010d%d", byteArrayToUint(bufSamid, 0, 2), byteArrayToUint(bufSamid,2,2), date, unknow1, unknow2);
                samID = fmt.toString();
                return samID;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSAMID "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .getstatusIDCardDeviceFailed(e.getErrorCode());
            }
        }
    }

    @Override
    public boolean findCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            // Find succeeds on -97 rather than the -112 the other commands expect, on both the
            // libusb and the protocol path.
            if(mbLibusb){
                if(mHandle != 0)
                {
                    byte[] buffer = new byte[32];
                    int ret = SDTAPIService.FindIDCard(mHandle, buffer);
                    if((byte)ret != -97){
                        if(ret == 0x02 || ret == 0x03)
                        {
                            deviceException();
                        }
                        throw IDCardReaderException
                                .findCardIDCardDeviceFailed(-21000 - ret);
                    }
                    return true;
                }
                else
                {
                    throw IDCardReaderException
                            .findCardIDCardDeviceFailed(-20001);
                }
            }
            boolean ret = false;
            try {
                freeIDCardData();
                // Command 32 with parameter 1 is find and parameter 2 is select. The ID read path
                // expects find, then select, then read, but nothing here enforces that order.
                idCardReaderSendData.setCmd((byte) 32);
                idCardReaderSendData.setPara((byte) 1);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-97){
                    throw IDCardReaderException
                            .findCardIDCardDeviceFailed(-21000-retSw3);
                }
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiFind "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .findCardIDCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }

    @Override
    public boolean selectCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            // Same structure as findCard but success is -112, and failures are reported through
            // selectCardIDCardDeviceFailed.
            if(mbLibusb){
                if(mHandle != 0)
                {
                    byte[] buffer = new byte[32];
                    int ret = SDTAPIService.SelectIDCard(mHandle, buffer);
                    if((byte)ret != -112){
                        if(ret == 0x02 || ret == 0x03)
                        {
                            deviceException();
                        }
                        throw IDCardReaderException
                                .selectCardIDCardDeviceFailed(-21000 - ret);
                    }
                    return true;
                }
                else
                {
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-20001);
                }
            }
            boolean ret = false;
            try {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 32);
                idCardReaderSendData.setPara((byte) 2);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-21000-retSw3);
                }
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .selectCardIDCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }


    /**
     * Sends command 48 with parameter 26 and a 16-byte challenge, and decodes the reply into an
     * IDChkCodeData. Returns null, without throwing, when decoding fails.
     */
    public IDChkCodeData readCheckCode(int index, byte[] randIn)
            throws IDCardReaderException {
        IDChkCodeData idChkCodeData = null;
        // Null means "use zeros"; any non-null challenge must be exactly 16 bytes, else -1001
        // before the lock is taken.
        boolean bDataFormatError = (null == randIn)? false:randIn.length != 16;
        if(bDataFormatError){
            throw IDCardReaderException
                    .readCardIDCardDeviceFailed(-1001);
        }
        synchronized (deviceLock) {
            // No libusb equivalent exists here, so libusb mode is rejected with -20011.
            if(mbLibusb){
                throw IDCardReaderException.selectCardIDCardDeviceFailed(-20011);
            }
            try {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 48);
                idCardReaderSendData.setPara((byte) 26);
                if(null == randIn)
                {
                    randIn = new byte[16];
                    Arrays.fill(randIn, (byte)0);
                }
                idCardReaderSendData.setData(randIn);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-21000-retSw3);
                }
                // An accepted status with an empty payload is reported as -1002, so decode never
                // receives an empty array.
                if(idCardReaderRetData.getDataLen() <= 0){
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-1002);
                }
                byte[] data = new byte[idCardReaderRetData.getDataLen()];
                idCardReaderRetData.getData(data);

                idChkCodeData = new IDChkCodeData();
                if(!idChkCodeData.decode(data))
                {
                    idChkCodeData = null;
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .selectCardIDCardDeviceFailed(e.getErrorCode());
            }
            return idChkCodeData;
        }
    }

    /**
     * Same flow as readCheckCode with parameter 27, decoding into IDChkCodeFPData; it returns null
     * if decode reports false.
     */
    public IDChkCodeFPData readCheckCodeFP(int index, byte[] randIn)
            throws IDCardReaderException {
        IDChkCodeFPData idChkCodeFPData = null;
        boolean bDataFormatError = (null == randIn)? false:randIn.length != 16;
        if(bDataFormatError){
            throw IDCardReaderException
                    .readCardIDCardDeviceFailed(-1001);
        }
        synchronized (deviceLock) {
            if(mbLibusb){
                throw IDCardReaderException.selectCardIDCardDeviceFailed(-20011);
            }
            try {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 48);
                idCardReaderSendData.setPara((byte) 27);
                if(null == randIn)
                {
                    randIn = new byte[16];
                    Arrays.fill(randIn, (byte)0);
                }
                idCardReaderSendData.setData(randIn);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-21000-retSw3);
                }
                if(idCardReaderRetData.getDataLen() <= 0){
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-1002);
                }
                byte[] data = new byte[idCardReaderRetData.getDataLen()];
                idCardReaderRetData.getData(data);

                idChkCodeFPData = new IDChkCodeFPData();
                if(!idChkCodeFPData.decode(data))
                {
                    idChkCodeFPData = null;
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .selectCardIDCardDeviceFailed(e.getErrorCode());
            }
            return idChkCodeFPData;
        }
    }

    /**
     * Asks the card to check a gender value against the given challenge, using command 48 and
     * parameter 30. Only genderCode 1 or 2 is accepted.
     */
    public CheckAttribResult readCheckGender(int index, int genderCode, byte[] randIn)
            throws IDCardReaderException {
        CheckAttribResult checkAttribResult = null;
        boolean bDataFormatError = (null == randIn) ? false : randIn.length != 16;
        if(bDataFormatError || (genderCode != 1 && genderCode != 2)){
            throw IDCardReaderException
                    .readCardIDCardDeviceFailed(-1001);
        }
        synchronized (deviceLock) {
            if(mbLibusb){
                throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
            }
            try {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 48);
                idCardReaderSendData.setPara((byte) 30);

                // Payload is 19 bytes: the 16-byte challenge (zeros if null), a selector of 2 at
                // index 16, the ASCII digit at index 17, and a trailing 0 at index 18.
                byte[] indata = new byte[19];
                Arrays.fill(indata, (byte)0);
                if(null != randIn)
                {
                    System.arraycopy(randIn, 0, indata, 0, 16);
                }
                indata[16] = 2;
                if(genderCode == 1)
                {
                    indata[17] = 0x31;
                }else{
                    indata[17] = 0x32;
                }
                idCardReaderSendData.setData(indata);

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-21000-retSw3);
                }
                if(idCardReaderRetData.getDataLen() <= 0){
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-1002);
                }
                byte[] data = new byte[idCardReaderRetData.getDataLen()];
                idCardReaderRetData.getData(data);

                checkAttribResult = new CheckAttribResult();
                // The decode result is not checked, so a CheckAttribResult is returned whenever
                // the device accepted the command and sent data.
                checkAttribResult.decode(data);

            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .selectCardIDCardDeviceFailed(e.getErrorCode());
            }
        }

        return checkAttribResult;
    }

    /**
     * @param str
     * @return true 为纯数字
     */
    private boolean isNumeric(String str){
        // "[0-9]*" also matches the empty string; readCheckBornDate relies on its own length check
        // of 8 to exclude that.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    public CheckAttribResult readCheckBornDate(int index, String bornDate, byte[] randIn)
            throws IDCardReaderException {
        CheckAttribResult checkAttribResult = null;
        boolean bDataFormatError = (null == randIn) ? false : randIn.length != 16;
        // The date must be exactly eight ASCII digits; anything else, or a null string, gives
        // -1001 before any I/O.
        bDataFormatError = bDataFormatError || null==bornDate || bornDate.length() != 8 || !isNumeric(bornDate);
        if(bDataFormatError) {
            throw IDCardReaderException.readCardIDCardDeviceFailed(-1001);
        }
        synchronized (deviceLock) {
            if(mbLibusb){
                throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
            }
            try {
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 48);
                idCardReaderSendData.setPara((byte) 30);

                // Payload is 33 bytes: 16-byte challenge, a selector of 4 at index 16, then 16
                // bytes for the eight digits.
                byte[] indata = new byte[17+16];
                Arrays.fill(indata, (byte)0);
                if(null != randIn)
                {
                    System.arraycopy(randIn, 0, indata, 0, 16);
                }
                indata[16] = 4;

                byte[] byDate = bornDate.getBytes();
                // 每位日期数字占两个字节，高字节为 0
                for(int i = 0; i < 8; ++i)
                {
                    // Each digit takes two bytes, low byte first. For "12345678", index 17 = '1',
                    // 18 = 0, 19 = '2', 20 = 0, ..., 31 = '8', 32 = 0.
                    indata[17+i*2]  = byDate[i];
                    indata[17+i*2+1]= (byte)0;
                }

                idCardReaderSendData.setData(indata);

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);

                byte retSw3 = idCardReaderRetData.getSw3();
                if(retSw3!=-112){
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-21000-retSw3);
                }
                if(idCardReaderRetData.getDataLen() <= 0){
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-1002);
                }
                byte[] data = new byte[idCardReaderRetData.getDataLen()];
                idCardReaderRetData.getData(data);

                checkAttribResult = new CheckAttribResult();
                checkAttribResult.decode(data);

            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect "+index+" failed!"+"Reason: "+e.getMessage()
                        +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
                throw IDCardReaderException
                        .selectCardIDCardDeviceFailed(e.getErrorCode());
            }
        }

        return checkAttribResult;
    }

    public boolean readCardManageNum(int index, byte[] ICSerialNumber, byte[] cardSerialNum) throws IDCardReaderException {
        synchronized (deviceLock) {
            // Argument problems return false instead of throwing. The first array needs room for 8
            // bytes and the second for 16.
            if (null == ICSerialNumber || null == cardSerialNum || ICSerialNumber.length < 8 || cardSerialNum.length < 16) {
                return false;
            }

            if (mbLibusb) {
                if(mHandle != 0)
                {
                    byte[] buffer = new byte[24];
                    int ret = SDTAPIService.ReadCardManage(mHandle, buffer);
                    if((byte)ret != -112){
                        if(ret == 0x02 || ret == 0x03)
                        {
                            deviceException();
                        }
                        throw IDCardReaderException
                                .selectCardIDCardDeviceFailed(-21000 - ret);
                    }           

                    // The 24-byte reply is split: bytes 0..7 go to ICSerialNumber and bytes 8..23
                    // to cardSerialNum; the protocol path below splits it the same way.
                    System.arraycopy(buffer, 0, ICSerialNumber, 0, 8);
                    System.arraycopy(buffer, 8, cardSerialNum, 0, 16);

                    return true;
                }
                else
                {
                    throw IDCardReaderException
                            .ReadCardManageFaile(-20001);
                }
            }

            boolean ret = false;
            try {
                freeIDCardData();
                // Protocol path uses command 48 with parameter 5. Its reply is read into a 24-byte
                // buffer whatever length the device reported.
                idCardReaderSendData.setCmd((byte) 48);
                idCardReaderSendData.setPara((byte) 5);

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                byte retSw3 = idCardReaderRetData.getSw3();
                if (retSw3 != -112) {
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-21000 - retSw3);
                }
                byte[] buffer = new byte[24];
                idCardReaderRetData.getData(buffer);

                System.arraycopy(buffer, 0, ICSerialNumber, 0, 8);
                System.arraycopy(buffer, 8, cardSerialNum, 0, 16);
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage()
                        + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .ReadCardManageFaile(e.getErrorCode());
            }
            return ret;
        }
    }

    private int readCard_Imp(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException {
        // Both last-result fields are cleared first, so after a failure or an unknown card type
        // both getters return null.
        mIDCardInfo = null;
        mPRPIDCardInfo = null;

        int ret = 0;
        try {
            if(mbLibusb)
            {
                if(0 == mHandle){
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-20001);
                }
                int[] size = new int[1];
                size[0]= 0x1000;
                // Action 0 reads the basic record and action 1 also the fingerprint data; any
                // other action gives -20011. size[0] starts at the 4096-byte capacity of
                // mOutBuffer and is passed as an array so the call can report the length.
                if(action == 0){
                    ret = SDTAPIService.ReadBaseMsgBuffer(mHandle, mOutBuffer, size);  // 读取基本信息
                }else if(action == 1){
                    ret = SDTAPIService.ReadBaseFPMsgBuffer(mHandle, mOutBuffer, size);  // 读取基本信息和指纹
                }
                else {
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-20011);
                }

                // Statuses 0x02 and 0x03 notify the listener; every non-success status becomes
                // -21000 minus the full status value.
                if((byte)ret != -112){
                    if(ret == 0x02 || ret == 0x03)
                    {
                        deviceException();
                    }
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-21000 - ret);
                }

                if(action == 0){

                    // CheckType classifies the record. Types 2 and 4 go to IDPRPCardInfo, types 1
                    // and 3 to IDCardInfo, and any other value makes the method return 0 with no
                    // parsed info.
                    int licType = IDPRPCardInfo.CheckType(mOutBuffer, size[0]);

                    if(licType == 2 || licType == 4)
                    {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacket(mOutBuffer, size[0]);
                        ret = licType;
                        // Copies exactly 256 bytes, so getContent must return at least that many
                        // or the copy throws.
                        System.arraycopy(mPRPIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }else if(licType == 1 || licType == 3)
                    {
                        // A caller-supplied IDCardInfo is filled in place and becomes the
                        // last-read object; otherwise a new one is made.
                        if(null !=  idCardInfo)
                        {
                            mIDCardInfo = idCardInfo;
                        }
                        else
                        {
                            mIDCardInfo = new IDCardInfo();
                        }

                        mIDCardInfo.setCardType(licType);
                        mIDCardInfo.unPacket(mOutBuffer, size[0]);
                        ret = licType;

                        System.arraycopy(mIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }
                    else
                    {
                        ret = 0;
                    }
                }
                else if(action == 1){

                    // With fingerprint data the record is classified by CheckTypeEx and parsed by
                    // the unPacketExt variants, which take the longer record.
                    int licType = IDPRPCardInfo.CheckTypeEx(mOutBuffer, size[0]);

                    if(licType == 2 || licType == 4)
                    {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacketExt(mOutBuffer, size[0]);
                        ret = licType;
                        System.arraycopy(mPRPIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }else if(licType == 1 || licType == 3)
                    {
                        if(null !=  idCardInfo)
                        {
                            mIDCardInfo = idCardInfo;
                        }
                        else
                        {
                            mIDCardInfo = new IDCardInfo();
                        }

                        mIDCardInfo.setCardType(licType);
                        mIDCardInfo.unPacketExt(mOutBuffer, size[0]);
                        ret = licType;

                        System.arraycopy(mIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }
                    else
                    {
                        ret = 0;
                    }
                }
            }
            else
            {
                // Protocol path: command 48 with parameter 1 for a basic read or 16 for one with
                // fingerprints. The reply payload is copied into an array of exactly the reported
                // length before parsing.
                freeIDCardData();
                idCardReaderSendData.setCmd((byte) 48);
                if(action == 0){
                    idCardReaderSendData.setPara((byte) 1);  // 读取基本信息
                }else if(action == 1){
                    idCardReaderSendData.setPara((byte) 16);  // 读取基本信息和指纹
                }else{
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-20011);
                }

                controlDevice(index, idCardReaderSendData, idCardReaderRetData, mUSBTimeOut);
                if(idCardReaderRetData.getSw3()!=-112){
                    throw IDCardReaderException
                            .readCardIDCardDeviceFailed(-21000-idCardReaderRetData.getSw3());
                }
                int length = idCardReaderRetData.getDataLen();
                byte[] cardInfo = new byte[length];
                idCardReaderRetData.getData(cardInfo);

                if(action == 0){

                    // Same type dispatch as the libusb branch, applied to the copied payload
                    // instead of mOutBuffer.
                    int licType = IDPRPCardInfo.CheckType(cardInfo, length);

                    if(licType == 2 || licType == 4)
                    {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacket(cardInfo, length);
                        ret = licType;
                        System.arraycopy(mPRPIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }else if(licType == 1 || licType == 3)
                    {
                        if(null !=  idCardInfo)
                        {
                            mIDCardInfo = idCardInfo;
                        }
                        else
                        {
                            mIDCardInfo = new IDCardInfo();
                        }

                        mIDCardInfo.setCardType(licType);
                        mIDCardInfo.unPacket(cardInfo, length);
                        ret = licType;

                        System.arraycopy(mIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }
                    else
                    {
                        ret = 0;
                    }
                }
                else if(action == 1){

                    int licType = IDPRPCardInfo.CheckTypeEx(cardInfo, length);

                    if(licType == 2 || licType == 4)
                    {
                        mPRPIDCardInfo = new IDPRPCardInfo();
                        mPRPIDCardInfo.unPacketExt(cardInfo, length);
                        ret = licType;
                        System.arraycopy(mPRPIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }else if(licType == 1 || licType == 3)
                    {
                        if(null !=  idCardInfo)
                        {
                            mIDCardInfo = idCardInfo;
                        }
                        else
                        {
                            mIDCardInfo = new IDCardInfo();
                        }

                        mIDCardInfo.setCardType(licType);
                        mIDCardInfo.unPacketExt(cardInfo, length);
                        ret = licType;

                        System.arraycopy(mIDCardInfo.getContent(), 0, rawInfoText, 0, 256);
                    }
                    else
                    {
                        ret = 0;
                    }
                }
            }

        } catch (IDCardReaderException e) {
            LogHelper.e("readCard "+index+" failed!"+"Reason: "+e.getMessage()
                    +"Error code: "+e.getErrorCode()+"Internal error code: "+e.getInternalErrorCode());
            // The exception is rethrown unchanged, so callers see the original factory and error
            // code rather than a rewrapped one.
            throw e;
        }

        return ret;
    }

    @Override
    public boolean readCard(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException {
        synchronized (deviceLock) {
            // Returns true only for card type 1. Types 2, 3 and 4 still set the last-read info
            // (type 3 in the passed object) but return false; getLastIDCardInfo and
            // getLastPRPIDCardInfo give the result.
            int nRet = readCard_Imp(index,action, idCardInfo);

            if(1 ==  nRet)
            {
                idCardInfo = getLastIDCardInfo();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the type code itself: 1..4 for a recognised card, 0 when unrecognised. It always
     * parses into a new info object.
     */
    public int readCardEx(int index, int action)
            throws IDCardReaderException {
        synchronized (deviceLock) {
            return readCard_Imp(index,action, null);
        }
    }

    @Override
    public void destroy() {
        // Destroys the transport and drops every buffer and packet object. Any later command on
        // this instance would dereference a null field, so it must not be reused.
        synchronized (deviceLock) {
            transportDevice.destroy();
            mOutBuffer = null;
            mInBuffer = null;
            mTempBuffer = null;
            idCardReaderSendData = null;
            idCardReaderRetData = null;

            icCardReaderSendData = null;
            icCardReaderRetData = null;

            mIDCardInfo = null;
            mPRPIDCardInfo = null;
        }
    }


    /**
     * Mifare卡扇区读
     * @param index 设备索引
     * @param mode  验证模式
     * @param blockCount 验证的块号
     * @param startAddress 扇区起始块地址
     * @param key 6字节密钥
     * @param cardNum 4字节卡号
     * @param dataCard 读取的数据
     * @return 成功与否的返回值
     */

    @Override
    public boolean MF_Read(int index, byte mode, byte blockCount, byte startAddress,
                           byte[] key, byte[] cardNum, byte[] dataCard) throws IDCardReaderException {
        // IC-card commands are refused on a USB transport with no baud rate set. Here that refusal
        // is thrown inside the try, so it reaches the caller rewrapped as an MF read failure with
        // -20011.
        synchronized (deviceLock) {
            boolean ret = false;
            try {
                if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
                {
                    LogHelper.e("Check transportDevice type " + index + " failed!" +
                            "Reason: not support!");
                    throw IDCardReaderException
                            .TransportDeviceNotSupport(-20011);
                }
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 32);

                // Payload is 9 bytes: mode, block number, sector start address, then a key that
                // must be exactly 6 bytes (-20018 otherwise).
                byte[] data = new byte[3+6]; // 验证模式 + 验证的块号 + 扇区起始块地址 + 6字节密钥
                data[0] = mode;
                data[1] = blockCount;
                data[2] = startAddress;
                if(key.length == 6)
                    System.arraycopy(key, 0, data, 3, 6);
                else {
                    LogHelper.e("MF_Read " + index + " failed!" +
                            "Reason: ERROR KEY");
                    throw IDCardReaderException
                            .MFReadICCardDeviceFailed(-20018);
                }

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .selectCardIDCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                // The last byte of the reply data is not copied. For example, Len 21 gives 20
                // bytes: the first 4 go to cardNum and the remaining 16 to dataCard.
                int Len = icCardReaderRetData.getDataLen();
                byte[] dataOut = new byte[Len-1];

                System.arraycopy(icCardReaderRetData.getData(), 0, dataOut, 0, Len-1);
                System.arraycopy(dataOut, 0, cardNum, 0, 4);

                // dataCard is checked for room only after cardNum has been written; cardNum itself
                // must hold 4 bytes.
                if(dataCard.length< (Len-1-4)){
                    LogHelper.e("MF_Read " + index + " failed!" +
                            "Reason: dataCard space is empty or enough!");
                    throw IDCardReaderException
                            .MFReadICCardDeviceFailed(-20017);
                }

                System.arraycopy(dataOut, 4, dataCard, 0, Len-1-4);
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_Read " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .MFReadICCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }

    /**
     * Mifare卡扇区写
     * @param index 设备索引
     * @param mode  验证模式
     * @param blockCount 验证的块号
     * @param startAddress 扇区起始块地址
     * @param key 6字节密钥
     * @param dataIn 要写入的数据
     * @param cardNum 卡号
     * @return 成功与否的返回值
     */
    @Override
    public boolean MF_Write(int index, byte mode, byte blockCount, byte startAddress,
                            byte[] key, byte[] dataIn, byte[] cardNum) throws IDCardReaderException {
        synchronized (deviceLock) {
            boolean ret = false;

            // Unlike MF_Read, this check sits outside the try, so the caller receives
            // TransportDeviceNotSupport directly rather than an MF write failure.
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }

            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 33);

                // Payload is the same 9-byte header as MF_Read followed by every byte of dataIn.
                byte[] data = new byte[3+6+dataIn.length]; // 验证模式 + 验证的块号 + 扇区起始块地址 + 6字节密钥 + 数据
                data[0] = mode;
                data[1] = blockCount;
                data[2] = startAddress;
                if(key.length == 6)
                    System.arraycopy(key, 0, data, 3, 6);
                else {
                    LogHelper.e("MF_Read " + index + " failed!" +
                            "Reason: ERROR KEY");
                    throw IDCardReaderException
                            .MFWriteICCardDeviceFailed(-20018);
                }
                System.arraycopy(dataIn, 0, data, 3+6, dataIn.length);

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .MFWriteICCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                int Len = icCardReaderRetData.getDataLen();
                // The reply data minus its last byte goes to cardNum, which must be large enough
                // since no size check is made.
                System.arraycopy(icCardReaderRetData.getData(), 0, cardNum, 0, Len-1);

                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_Write " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .MFWriteICCardDeviceFailed(e.getErrorCode());
            }

            return ret;
        }
    }

    /**
     * 读取卡序列号
     * @param index 设备索引
     * @param mode
     * @param halt
     * @return 返回的数据HEX字符串 可以高层再转换
     */
    public String MF_GET_SNR_HEX(int index, byte mode, byte halt) throws IDCardReaderException {
        // Command 37 with the mode and halt bytes; the serial number bytes in the reply are
        // returned as a hex string.
        synchronized (deviceLock) {
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }
            String ret = "";

            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 37);

                byte[] data = new byte[2];
                data[0] = mode;
                data[1] = halt;

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .MF_GET_SNRICCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                int Len = icCardReaderRetData.getDataLen();
                // The copied span depends on the reply length. For Len 6: 6-2 = 4 is not above 4,
                // so offset 1 and count 4 are passed. For Len 9: 7 is above 4, so offset 2 and
                // count 6 are passed.
                if(Len-1-1 > 4)
                {
                    ret = ToolUtils.bytesToHexString(icCardReaderRetData.getData(), 2, Len-1-1-1);
                }else {
                    ret = ToolUtils.bytesToHexString(icCardReaderRetData.getData(), 1, Len-1-1);
                }
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_GET_SNR " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .MF_GET_SNRICCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }
    /**
     * 发送 APDU 命令
     * @param index 设备索引
     * @param command      APDU command
     * @param cmdLen       APDU command length
     * @param response     APDU response data
     * @return APDU response data length
     */
    public int SendAPDUCommand(int index, byte[] command, byte cmdLen, byte[] response) throws IDCardReaderException {
        // Masking with 0xFF turns a signed byte length back into 0..255; for example (byte)0xC8,
        // which is -56, becomes 200.
        return SendAPDUCommand(index, command, cmdLen & 0xFF, response);
    }
    /**
     * Command 40 with a one-byte length prefix followed by the APDU. Returns the number of
     * response bytes copied, which is the reply data length minus one.
     */
    public int SendAPDUCommand(int index, byte[] command, int cmdLen, byte[] response) throws IDCardReaderException {
        synchronized (deviceLock) {
            int Len = 0;
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 40);

                // The prefix is a single byte, so cmdLen is expected within 0..255.
                byte[] data = new byte[cmdLen + 1];
                data[0]  = (byte) cmdLen;
                System.arraycopy(command, 0, data, 1, cmdLen & 0xFF);

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .SendAPDUFailed(-21000-icCardReaderRetData.getStatus());
                }

                // A reply with only one data byte gives Len 0; the check passes and nothing is
                // copied.
                Len = icCardReaderRetData.getDataLen()-1;
                if(response.length < Len){
                    LogHelper.e("Send APDU Command " + index + " failed!" +
                            "Reason: response space is empty or not enough!");
                    throw IDCardReaderException
                            .SendAPDUFailed(-20017);
                }

                if(Len > 0) {
                    System.arraycopy(icCardReaderRetData.getData(), 0, response, 0, Len);
                }

            } catch (IDCardReaderException e) {
                LogHelper.e( "Send APDU Command  " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .SendAPDUFailed(e.getErrorCode());
            }
            return Len;
        }
    }

    /**
     * 读取卡序列号
     * @param index 设备索引
     * @param mode
     * @param halt
     * @param cardNum  卡号
     * @return 成功与否的返回值
     */
    @Override
    public boolean MF_GET_SNR(int index, byte mode, byte halt, byte[] cardNum) throws IDCardReaderException {
        // Same command 37 as MF_GET_SNR_HEX but returns raw bytes: from offset 1, Len-2 bytes. For
        // Len 6 that is 4 bytes into cardNum.
        synchronized (deviceLock) {
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }
            boolean ret = false;

            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 37);

                byte[] data = new byte[2];
                data[0] = mode;
                data[1] = halt;

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .MF_GET_SNRICCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                int Len = icCardReaderRetData.getDataLen();
                if(cardNum.length < Len-1-1){
                    LogHelper.e("MF_GET_SNR " + index + " failed!" +
                            "Reason: cardNum space is empty or not enough!");
                    throw IDCardReaderException
                            .MF_GET_SNRICCardDeviceFailed(-20017);
                }
                System.arraycopy(icCardReaderRetData.getData(), 1, cardNum, 0, Len-1-1);
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_GET_SNR " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .MF_GET_SNRICCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }

    /**
     * MF_GET_NIDCardNum 读取物理卡号
     * @param index 设备索引
     * @param mode
     * @param halt
     * @param physicalCardNum
     * @return 成功与否的返回值
     */
    public boolean MF_GET_NIDCardNum(int index, byte mode, byte halt, byte[] physicalCardNum) throws IDCardReaderException {
        // Command 38. All reply data except the last byte is copied from offset 0, after checking
        // that physicalCardNum can hold it.
        synchronized (deviceLock) {
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }
            boolean ret = false;
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 38);

                byte[] data = new byte[2];
                data[0] = mode;
                data[1] = halt;

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .MF_GET_PhysicalCardNumICCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                int Len = icCardReaderRetData.getDataLen();

                if(physicalCardNum.length < Len-1){
                    LogHelper.e("MF_GET_PhysicalCardNum " + index + " failed!" +
                            "Reason: physicalCardNum space is empty or not enough!");
                    throw IDCardReaderException
                            .MF_GET_PhysicalCardNumICCardDeviceFailed(-20017);
                }

                System.arraycopy(icCardReaderRetData.getData(), 0, physicalCardNum, 0, Len-1);

                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("MF_GET_PhysicalCardNum " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .MF_GET_PhysicalCardNumICCardDeviceFailed(e.getErrorCode());
            }
            return ret;
        }
    }

    /**
     * Command -122 with no payload. The reply data minus its last byte becomes a string in the
     * platform default charset.
     */
    public String Get_VersionNum(int index)
            throws IDCardReaderException {
        synchronized (deviceLock) {
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }
            String strVersion = "";
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) -122);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .Get_VersionNumICCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                int Len = icCardReaderRetData.getDataLen();

                strVersion = new String(icCardReaderRetData.getData(),  0, Len-1);

            } catch (IDCardReaderException e) {
                LogHelper.e("Get_VersionNum " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .Get_VersionNumICCardDeviceFailed(e.getErrorCode());
            }
            return strVersion;
        }
    }

    /**
     * Get_VersionNum 读取模块版本号
     * @param index 设备索引
     * @param dataVersion 成功的返回数据字节
     * @return 成功与否的返回值
     */
    @Override
    public boolean Get_VersionNum(int index, byte[] dataVersion)
            throws IDCardReaderException {
        // Byte form of the version query: the same reply span is copied into dataVersion after a
        // size check.
        synchronized (deviceLock) {
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }
            boolean ret = false;
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) -122);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .Get_VersionNumICCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                int Len = icCardReaderRetData.getDataLen();
                if(dataVersion.length < Len-1){
                    LogHelper.e("Get_VersionNum " + index + " failed!" +
                            "Reason: dataVersion space is empty or not enough!");
                    throw IDCardReaderException
                            .Get_VersionNumICCardDeviceFailed(-20017);
                }

                System.arraycopy(icCardReaderRetData.getData(), 0, dataVersion, 0, Len-1);

                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("Get_VersionNum " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .Get_VersionNumICCardDeviceFailed(e.getErrorCode());
            }

            return ret;
        }
    }

    /**
     * Zero and negative values are ignored, so once set the rate cannot return to -1 through this
     * method. It must be called before open for the configure-and-drain step to run.
     */
    public void SetBaudRate(int BaudRate){
        if(BaudRate > 0){
            this.BaudRate = BaudRate;
        }
    }

    // 模块接口 ISO14443A_SetHalt
    public boolean ISO14443A_SetHalt(int index, byte dataType) throws IDCardReaderException
    {
        // Command 6 with a one-byte card type. Returns true once the device accepts it and false,
        // without sending anything, for a type other than ASCII 'N' or 'A'.
        synchronized (deviceLock) {

            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }

            boolean ret = false;
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 6);
                if(dataType != 0x4E && dataType != 0x41)
                {
                    LogHelper.e("Error  dateType ! Only select N or A");
                    return ret;
                }
                // 数据
                byte[] data = new byte[1];
                data[0] = dataType;

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                // On a nonzero status the first reply data byte is logged, and the status is
                // folded into the error code.
                if(icCardReaderRetData.getStatus()!=0){

                    byte[] errorReason = new byte[1];
                    System.arraycopy(icCardReaderRetData.getData(), 0, errorReason, 0, 1);
                    LogHelper.e("SerHalt Erroor return code: " + errorReason[0]);
                    throw IDCardReaderException
                            .MF_SET_HaltFailed(-21000-icCardReaderRetData.getStatus());
                }

            } catch (IDCardReaderException e) {
                LogHelper.e("SetHalt failed " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .MF_SET_HaltFailed(e.getErrorCode());
            }
            return true;
        }
    }

    // 模块接口 ISO15693_Inventory
    public boolean ISO15693_Inventory(int index, byte flag, byte afi, byte maskLen, byte[] maskValue, byte[] cardNum) throws IDCardReaderException
    {
        // This method has no try/catch, so exceptions from ic_controlDevice and the status check
        // reach the caller without being rewrapped.
        boolean ret = false;
        synchronized (deviceLock) {

            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }

            // cardNum needs room for 8 bytes. A positive maskLen needs a maskValue of exactly that
            // length; otherwise -9999 is thrown before any I/O.
            if(null == cardNum || cardNum.length < 8 ||
                    (maskLen > 0 && (maskValue == null || maskValue.length != maskLen)) ){
                throw IDCardReaderException.ISO15693_INVENTORY_Failed(-9999);
            }

            freeICCardData();
            icCardReaderSendData.setCmd((byte) 16);


            // 数据
            byte[] data = new byte[3 + maskLen];
            // Payload is flag, AFI and mask length, followed by maskLen mask bytes.
            data[0] = flag;
            data[1] = afi;
            data[2] = maskLen;
            if(maskLen > 0)
            {
                System.arraycopy(maskValue, 0, data, 3, maskLen);
            }

            icCardReaderSendData.setData(data);

            ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);

            if(icCardReaderRetData.getStatus()!=0){

                byte[] errorReason = new byte[1];
                System.arraycopy(icCardReaderRetData.getData(), 0, errorReason, 0, 1);
                LogHelper.e( "ISO15693_Inventory Erroor return code: " + errorReason[0]);
                throw IDCardReaderException
                        .ISO15693_INVENTORY_Failed(-21000-icCardReaderRetData.getStatus());
            }

            data = icCardReaderRetData.getData();

            // Only the first 8 reply bytes are copied. A shorter reply returns false without
            // throwing.
            if(data.length >= 8)
            {
                System.arraycopy(data, 0, cardNum, 0, 8);
                ret = true;
            }
        }

        return ret;
    }

    public boolean GetDNCode(int index, byte[] dnCode) throws IDCardReaderException
    {
        // A null buffer returns false before the lock or any transport check.
        if(null == dnCode)
        {
            return false;
        }

        synchronized (deviceLock) {
            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }
            boolean ret = false;
            try {
                freeICCardData();
                icCardReaderSendData.setCmd((byte) 41);

                byte[] data = new byte[2];
                // Command 41 with the fixed two-byte payload '&', 0.
                data[0] = 0x26; // '&'
                data[1] = 0x00;

                icCardReaderSendData.setData(data);
                ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
                // A status failure is thrown through the physical-card-number factory; the catch
                // below rewraps it as GetDNCodeFail with the same error code.
                if(icCardReaderRetData.getStatus()!=0){
                    throw IDCardReaderException
                            .MF_GET_PhysicalCardNumICCardDeviceFailed(-21000-icCardReaderRetData.getStatus());
                }

                int Len = icCardReaderRetData.getDataLen();

                if(dnCode.length < Len-1){
                    LogHelper.e("GetDNCode " + index + " failed!" +
                            "Reason: dncode space is empty or not enough!");
                    throw IDCardReaderException
                            .GetDNCodeFail(-20017);
                }

                System.arraycopy(icCardReaderRetData.getData(), 0, dnCode, 0, Len-1);

                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("GetDNCode " + index + " failed!" +
                        "Reason: " + e.getMessage() +
                        "Error code: " + e.getErrorCode() +
                        "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException
                        .GetDNCodeFail(e.getErrorCode());
            }

            return ret;
        }
    }

    /**
     * Command 39 with payload '$', 0. The first reply byte gives the number of hex digits to keep
     * from the rest of the reply, which is converted to a hex string.
     */
    public String GetBankCardNum(int index) throws IDCardReaderException{
        synchronized (deviceLock) {
            String strRet = "";

            if(transportDevice.getType() == TransportType.USB && -1 == BaudRate)
            {
                LogHelper.e("Check transportDevice type " + index + " failed!" +
                        "Reason: not support!");
                throw IDCardReaderException
                        .TransportDeviceNotSupport(-20011);
            }

            // No try/catch here, so transport and status failures reach the caller unwrapped.
            freeICCardData();
            icCardReaderSendData.setCmd((byte) 39);

            byte[] data = new byte[2];
            data[0] = 0x24; // '$'
            data[1] = 0x00;

            icCardReaderSendData.setData(data);
            ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
            if(icCardReaderRetData.getStatus()!=0){

                byte[] errorReason = new byte[1];
                System.arraycopy(icCardReaderRetData.getData(), 0, errorReason, 0, 1);
                LogHelper.e("GetBankCardNum Error return code: " + errorReason[0]);

                throw IDCardReaderException
                        .GetBankCardNumFail(-21000-icCardReaderRetData.getStatus());
            }

            data = icCardReaderRetData.getData();

            // The count is a signed byte, so values above 127 read as negative and are rejected by
            // the check below.
            byte cardNumLen = data[0];

            // Example: 11 data bytes leave 10 bytes, which is 20 hex digits; a count of 16 keeps
            // the first 16 digits. A count of 0 or above 20 returns "".
            if(cardNumLen > 0 && cardNumLen <= (data.length - 1) * 2)
            {
                strRet = ToolUtils.bytesToHexString(data,1, data.length - 1);
                LogHelper.i("Org cardNum length = " + strRet.length());

                strRet = strRet.substring(0 , cardNumLen);

                LogHelper.i("carLen = :" + cardNumLen);
            }
            else {
                LogHelper.e("cardNumLen = " + cardNumLen +",but dataLen = " + (data.length - 1));
                strRet = "";
            }

            return strRet;
        }
    }


    //  非标外设或协议专用接口，特殊需求客户使用
    public int passThroughWrite(int index, byte[] data, int size)
    {
        // Raw write with a 2000 ms timeout and no framing or lock. It returns size on success and
        // 0 on a transport error, and can interleave with framed commands running on another
        // thread.
        try {
            transportDevice.write(index, data, size, 2000);
            return size;
        } catch (BiometricTransportException e) {
            return 0;
        }
    }

    //  非标外设或协议专用接口，特殊需求客户使用
    public int passThroughRead(int index, byte[] data, int size)
    {
        // Raw read with a 2000 ms timeout. Returns the transport's byte count, or 0 on a transport
        // error.
        try {
            return transportDevice.read(index, data, size, 2000);
        } catch (BiometricTransportException e) {
            return 0;
        }
    }

    // 通知 libusb 提供 Reset 接口调用
    public int resetusb(int index)
    {
        // Returns the SDTAPIService result only in libusb mode with an open handle, -2 when the
        // handle is zero, and -1 outside libusb mode. It does not take deviceLock.
        if(mbLibusb){
            if(0 != mHandle)
            {
                return SDTAPIService.resetUSB(mHandle);
            }
            else
            {
                return -2;
            }
        }

        return -1; //USBMCU 或者非 libusb 模式无此接口
    }
}
