/*
 * Reader-level failure created only through the static factories, each naming one operation and
 * wrapping the given code unchanged. The message joins the operation text with the code, so a log
 * shows both. getErrorCode returns the code for callers to branch on.
 */
package com.quanetia.android.biometric.module.idcard.exception;

/**
 * 读卡器操作失败。错误码沿调用链原样传递，如超时 -20012 经 findCard 后仍为 -20012。
 */
public class IDCardReaderException extends Exception {

    private final int errorCode;

    /**
     * The constructor is private, so a new kind of failure needs its own factory here; the
     * operation string only feeds the message.
     */
    private IDCardReaderException(int errorCode, String operation) {
        // For example, findCardIDCardDeviceFailed(-20012) gives "find card failed, error code:
        // -20012".
        super(operation + ", error code: " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * Returns the code exactly as it was passed to the factory; nothing is remapped.
     */
    public int getErrorCode() {
        return errorCode;
    }

    // 没有单独的内部错误码，与 getErrorCode 相同
    public int getInternalErrorCode() {
        return errorCode;
    }

    /**
     * Pick the factory that matches the step that failed, so the message names that step.
     */
    public static IDCardReaderException openIDCardReaderFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "open idcard reader failed");
    }

    public static IDCardReaderException closeIDCardReaderFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "close idcard reader failed");
    }

    /**
     * The factories from here through readCard cover device control, reset, status, and the find,
     * select and read sequence.
     */
    public static IDCardReaderException controlIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "control idcard device failed");
    }

    public static IDCardReaderException resetIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "reset idcard device failed");
    }

    public static IDCardReaderException getstatusIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "get idcard device status failed");
    }

    public static IDCardReaderException findCardIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "find card failed");
    }

    public static IDCardReaderException selectCardIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "select card failed");
    }

    public static IDCardReaderException readCardIDCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "read card failed");
    }

    public static IDCardReaderException ReadCardManageFaile(int errorCode) {
        return new IDCardReaderException(errorCode, "read card manage number failed");
    }

    public static IDCardReaderException TransportDeviceNotSupport(int errorCode) {
        return new IDCardReaderException(errorCode, "transport device not supported");
    }

    /**
     * The Mifare, serial-number, physical-number and version factories differ only in their
     * message text.
     */
    public static IDCardReaderException MFReadICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "Mifare read failed");
    }

    public static IDCardReaderException MFWriteICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "Mifare write failed");
    }

    public static IDCardReaderException MF_GET_SNRICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "get card serial number failed");
    }

    public static IDCardReaderException MF_GET_PhysicalCardNumICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "get physical card number failed");
    }

    public static IDCardReaderException Get_VersionNumICCardDeviceFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "get module version failed");
    }

    /**
     * The halt, inventory, APDU, DN-code and bank-card factories follow the same pattern: fixed
     * text plus the unchanged code.
     */
    public static IDCardReaderException MF_SET_HaltFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "ISO14443A halt failed");
    }

    public static IDCardReaderException ISO15693_INVENTORY_Failed(int errorCode) {
        return new IDCardReaderException(errorCode, "ISO15693 inventory failed");
    }

    public static IDCardReaderException SendAPDUFailed(int errorCode) {
        return new IDCardReaderException(errorCode, "send APDU command failed");
    }

    public static IDCardReaderException GetDNCodeFail(int errorCode) {
        return new IDCardReaderException(errorCode, "get DN code failed");
    }

    public static IDCardReaderException GetBankCardNumFail(int errorCode) {
        return new IDCardReaderException(errorCode, "get bank card number failed");
    }
}
