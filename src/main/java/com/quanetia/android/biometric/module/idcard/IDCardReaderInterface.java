/*
 * Reader operations, each taking a device index and reporting failure as IDCardReaderException.
 * The example calls open, findCard, selectCard and a card read, then close and destroy. The
 * Mifare, serial-number and version calls hand their results back through arrays the caller
 * supplies.
 */
package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * 二代证读卡器接口
 */
public interface IDCardReaderInterface {

    void open(int index) throws IDCardReaderException;

    void close(int index) throws IDCardReaderException;

    boolean reset(int index) throws IDCardReaderException;

    boolean getStatus(int index) throws IDCardReaderException;

    String getSAMID(int index) throws IDCardReaderException;

    boolean findCard(int index) throws IDCardReaderException;

    boolean selectCard(int index) throws IDCardReaderException;

    boolean readCard(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException;

    void destroy();

    /**
     * MF_Read takes cardNum before its output dataCard, whereas MF_Write takes dataIn before
     * cardNum.
     */
    boolean MF_Read(int index, byte mode, byte blockCount, byte startAddress,
                    byte[] key, byte[] cardNum, byte[] dataCard) throws IDCardReaderException;

    boolean MF_Write(int index, byte mode, byte blockCount, byte startAddress,
                     byte[] key, byte[] dataIn, byte[] cardNum) throws IDCardReaderException;

    boolean MF_GET_SNR(int index, byte mode, byte halt, byte[] cardNum) throws IDCardReaderException;

    boolean Get_VersionNum(int index, byte[] dataVersion) throws IDCardReaderException;
}
