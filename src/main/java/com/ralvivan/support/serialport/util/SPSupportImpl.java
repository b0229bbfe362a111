/*
 * Carries out the work behind SPSupport: opening and configuring a serial device through the
 * native calls, closing it, and running select over wrapped descriptors. open reads the current
 * termios, switches it to raw mode and applies any optional character size, parity and stop bits
 * through TermiosHelper. It then sets both speeds and writes the settings back, closing the raw fd
 * on each failure after the device was opened. select turns FileDescriptor wrappers into raw fds
 * kept in one map per condition, calls the native select, and maps the returned fds back into a
 * SelectResultImpl. TermiosHelper edits c_cflag bits of a Termios in place before tcsetattr sends
 * them to the device.
 */
package com.ralvivan.support.serialport.util;

import com.ralvivan.support.serialport.util.SPSupport.NativeFunctions;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

public class SPSupportImpl {

    private static final String TAG = "SPSupportImpl";


    /**
     * Null and invalid descriptors are ignored; otherwise the raw fd is recovered from the wrapper
     * and closed natively.
     */
    public static void close(FileDescriptor fd) {
        if (fd != null && fd.valid()) {
            // 用以兼容伪造文件描述符
            NativeFunctions.close(NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd));

        }
    }

    public static FileDescriptor open(String devicePath, int bandrate, int flags) throws IOException {
        return open(devicePath, bandrate, flags, null, null, null);
    }

    public static FileDescriptor open(String devicePath, int bandrate, int flags, TermiosHelper.CSize csize, TermiosHelper.Parity parity, TermiosHelper.StopBits stopBits) throws IOException {
        // Converts the baud rate to its speed flag before the device is opened. An unsupported
        // rate (native result -1) therefore throws IllegalArgumentException without leaving an fd
        // open.
        final int bandrate_flag = NativeFunctions.xGetSpeedFlag(bandrate);
        if (bandrate_flag == -1) {
            throw new IllegalArgumentException();
        }
        // -1 means the native open failed. The errno value is turned into text by Config.Errno for
        // the message.
        final int fd = NativeFunctions.open(devicePath, flags);
        if (fd == -1) {
            throw new IOException("无法打开串口:" + devicePath + " errono:" + Config.Errno.discriptionOfErrorNumber(NativeFunctions.errno()));
        }
        NativeFunctions.Termios options = new NativeFunctions.Termios();
        // Starts from the device's current termios, so bits that this code never touches keep
        // their values.
        if (NativeFunctions.tcgetattr(fd, options) != 0) {
            NativeFunctions.close(fd);
            throw new IOException("无法对串口:" + devicePath + " 执行tcgetattr:错误码为：" + Config.Errno.discriptionOfErrorNumber(NativeFunctions.errno()));
        }
        // Raw mode comes before the optional overrides because cfmakeraw rewrites the
        // character-size and parity bits. Running TermiosHelper first would let cfmakeraw
        // overwrite its changes.
        NativeFunctions.cfmakeraw(options);


        // A helper is created only when at least one override is given; each null setting keeps
        // its raw-mode value.
        if (csize != null || parity != null || stopBits != null) {
            final TermiosHelper termiosHelper = new TermiosHelper(options);
            if (csize != null) {
                termiosHelper.setBits(csize);
            }
            if (parity != null) {
                termiosHelper.setParity(parity);
            }
            if (stopBits != null) {
                termiosHelper.setStopBits(stopBits);
            }
        }

        // Both directions use the speed flag from the first step. The speed changes only the
        // in-memory termios and reaches the device with tcsetattr.
        NativeFunctions.cfsetispeed(options, bandrate_flag);
        NativeFunctions.cfsetospeed(options, bandrate_flag);
        // Input already queued is discarded before the new settings are applied, and both queues
        // are flushed again afterwards.
        NativeFunctions.tcflush(fd, NativeFunctions.Tcflush.TCIFLUSH);
        // TCSANOW comes from the version-dependent Tcsetattr table. A failure here closes the raw
        // fd before throwing.
        if (NativeFunctions.tcsetattr(fd, NativeFunctions.Tcsetattr.TCSANOW, options) != 0) {
            NativeFunctions.close(fd);
            throw new IOException("无法对串口:" + devicePath + " 执行tcsetattr:错误码为：" + Config.Errno.discriptionOfErrorNumber(NativeFunctions.errno()));
        }
        NativeFunctions.tcflush(fd, NativeFunctions.Tcflush.TCIOFLUSH);

        // 转换为文件描述符
        final FileDescriptor fdc = NativeFunctions.xCreateCorrespondingFileDescriptorByFd(fd);
        // The raw fd is closed before throwing so that a wrapping failure leaves nothing open.
        if (fdc == null) {
            NativeFunctions.close(fd);
            throw new IllegalStateException("串口无法被封装");
        }
        return fdc;
    }

    /**
     * Opens and wraps the device without reading or writing any termios settings. A non-null rate
     * is still checked with xGetSpeedFlag first.
     */
    private FileDescriptor openTest(String devicePath, Integer bandrate_integerFlag, int flags_bit, TermiosHelper.CSize csize, TermiosHelper.Parity parity, TermiosHelper.StopBits stopBits) throws IOException {
        final Integer bandrate_integerFlagActual;
        if (bandrate_integerFlag != null) {

            bandrate_integerFlagActual = NativeFunctions.xGetSpeedFlag(bandrate_integerFlag);
            if (bandrate_integerFlagActual == -1) {
                throw new IllegalArgumentException();
            }
        }

        final int fd = NativeFunctions.open(devicePath, flags_bit);
        if (fd == -1) {
            throw new IOException("无法打开串口");
        }


        // 转换为文件描述符
        final FileDescriptor fdc = NativeFunctions.xCreateCorrespondingFileDescriptorByFd(fd);
        if (fdc == null) {
            NativeFunctions.close(fd);
            throw new IllegalStateException("串口无法被封装");
        }

        return fdc;
    }

    /**
     * 文件检测
     * <p>
     * 将各列表中的文件描述符转换为原始fd后调用本地select，再将结果映射回对应的文件描述符对象
     *
     * @param timeout 超时时间的秒部分
     * @param usec    超时时间的微秒部分
     */
    public static SelectResultImpl select(
            FileDescriptor[] readFileDescriptorList,
            FileDescriptor[] writeFileDescriptorList,
            FileDescriptor[] errorFileDescriptorList,
            long timeout,
            long usec
    ) {


        /**
         * 使用哈希表防止同一文件在同一检测事件中被重复添加，以原始fd为关键字
         */
        final HashMap<Integer, FileDescriptor> fileDescriptorFilteredByReadHashMap = new HashMap<>();
        // Keeps one map per condition. The key is the raw fd, so two wrappers of the same fd count
        // as duplicates; the value is the caller's wrapper, so results come back as the objects
        // passed in. The same fd may appear in different lists.
        final HashMap<Integer, FileDescriptor> fileDescriptorFilteredByWriteHashMap = new HashMap<>();
        final HashMap<Integer, FileDescriptor> fileDescriptorFilteredByErrorHashMap = new HashMap<>();


        {
            // 添加读检测文件映射
            if (readFileDescriptorList != null && readFileDescriptorList.length > 0) {
                // A null or invalid read entry, or a second entry with the same raw fd, aborts the
                // whole call with IllegalArgumentException before the native select runs.
                for (FileDescriptor fd : readFileDescriptorList) {
                    if (fd == null || !fd.valid()) {
                        throw new IllegalArgumentException();
                    }
                    final int rawFd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd);
                    if (fileDescriptorFilteredByReadHashMap.containsKey(rawFd)) {
                        // 重复的文件
                        throw new IllegalArgumentException();
                    }
                    fileDescriptorFilteredByReadHashMap.put(rawFd, fd);
                }
            }
            // 添加写检测文件映射
            if (writeFileDescriptorList != null && writeFileDescriptorList.length > 0) {
                // The write list follows the same validity and duplicate rules as the read list.
                for (FileDescriptor fd : writeFileDescriptorList) {
                    if (!fd.valid()) {
                        throw new IllegalArgumentException();
                    }
                    final int rawFd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd);
                    if (fileDescriptorFilteredByWriteHashMap.containsKey(rawFd)) {
                        // 重复的文件
                        throw new IllegalArgumentException();
                    }
                    fileDescriptorFilteredByWriteHashMap.put(rawFd, fd);
                }
            }
            // 添加错误检测文件映射
            if (errorFileDescriptorList != null && errorFileDescriptorList.length > 0) {
                // The error list follows the same validity and duplicate rules as the read list.
                for (FileDescriptor fd : errorFileDescriptorList) {
                    if (!fd.valid()) {
                        throw new IllegalArgumentException();
                    }
                    final int rawFd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd);
                    if (fileDescriptorFilteredByErrorHashMap.containsKey(rawFd)) {
                        // 重复的文件
                        throw new IllegalArgumentException();
                    }
                    fileDescriptorFilteredByErrorHashMap.put(rawFd, fd);
                }
            }

        }


        // 读等待列表
        final int[] fdIntegerListWaitingRead;
        // An empty map becomes null rather than a zero-length array, so the native side gets no
        // set for that condition. The fd order follows HashMap key order, not the caller's order.
        if (fileDescriptorFilteredByReadHashMap.isEmpty()) {
            fdIntegerListWaitingRead = null;
        } else {
            final Integer[] temp = fileDescriptorFilteredByReadHashMap.keySet().toArray(new Integer[0]);
            fdIntegerListWaitingRead = new int[temp.length];
            for (int i = 0; i < temp.length; ++i) {
                fdIntegerListWaitingRead[i] = temp[i];
            }
        }
        // 写等待列表
        final int[] fdIntegerListWaitingWrite;
        if (fileDescriptorFilteredByWriteHashMap.isEmpty()) {
            fdIntegerListWaitingWrite = null;
        } else {
            final Integer[] temp = fileDescriptorFilteredByWriteHashMap.keySet().toArray(new Integer[0]);
            fdIntegerListWaitingWrite = new int[temp.length];
            for (int i = 0; i < temp.length; ++i) {
                fdIntegerListWaitingWrite[i] = temp[i];
            }
        }
        // 错误等待列表
        final int[] fdIntegerListWaitingError;
        if (fileDescriptorFilteredByErrorHashMap.isEmpty()) {
            fdIntegerListWaitingError = null;
        } else {
            final Integer[] temp = fileDescriptorFilteredByErrorHashMap.keySet().toArray(new Integer[0]);
            fdIntegerListWaitingError = new int[temp.length];
            for (int i = 0; i < temp.length; ++i) {
                fdIntegerListWaitingError[i] = temp[i];
            }
        }

        // The native select fills slot 0 with ready read fds, slot 1 with ready write fds and slot
        // 2 with fds that have errors; any slot may stay null.
        final int[][] fdIntegerListResult = new int[3][];
        int selectResult = NativeFunctions.select(
                fdIntegerListWaitingRead,
                fdIntegerListWaitingWrite,
                fdIntegerListWaitingError,
                timeout,
                usec,
                fdIntegerListResult
        );
        // A zero (timeout) or negative (failure) return carries no lists. The constructor stores
        // empty arrays, but the accessors still throw because the state is not Succeed.
        if (selectResult <= 0) {
            return new SelectResultImpl(SelectResultImpl.StateFactory.stateFromCode(selectResult), null, null, null);
        } else {
            // 读通知的文件
            final FileDescriptor[] fdListReadyForRead;
            // 写通知的文件
            final FileDescriptor[] fdListReadyForWrite;
            // 错误通知的文件
            final FileDescriptor[] fdListErrorOccurred;

            // A null or empty slot becomes null, which SelectResultImpl turns into an empty array.
            // Other fds are looked up in the map for the same condition: raw fd 7 in slot 0
            // returns the wrapper stored under key 7 for reading.
            if (fdIntegerListResult[0] == null || fdIntegerListResult[0].length <= 0) {
                fdListReadyForRead = null;
            } else {
                int length = fdIntegerListResult[0].length;
                fdListReadyForRead = new FileDescriptor[length];
                for (int i = 0; i < length; ++i) {
                    fdListReadyForRead[i] = fileDescriptorFilteredByReadHashMap.get(fdIntegerListResult[0][i]);
                }
            }
            if (fdIntegerListResult[1] == null || fdIntegerListResult[1].length <= 0) {
                fdListReadyForWrite = null;
            } else {
                int length = fdIntegerListResult[1].length;
                fdListReadyForWrite = new FileDescriptor[length];
                for (int i = 0; i < length; ++i) {
                    fdListReadyForWrite[i] = fileDescriptorFilteredByWriteHashMap.get(fdIntegerListResult[1][i]);
                }
            }
            if (fdIntegerListResult[2] == null || fdIntegerListResult[2].length <= 0) {
                fdListErrorOccurred = null;
            } else {
                int length = fdIntegerListResult[2].length;
                fdListErrorOccurred = new FileDescriptor[length];
                for (int i = 0; i < length; ++i) {
                    fdListErrorOccurred[i] = fileDescriptorFilteredByErrorHashMap.get(fdIntegerListResult[2][i]);
                }
            }
            return new SelectResultImpl(SelectResultImpl.StateFactory.stateFromCode(selectResult), fdListReadyForRead, fdListReadyForWrite, fdListErrorOccurred);
        }
    }


    public static final class SelectResultImpl extends SPSupport.SelectResult {
        /**
         * Shared zero-length array used for any missing list; the getters return clones, so it is
         * never handed out itself.
         */
        private final static FileDescriptor[] EMPTY_FDS = new FileDescriptor[0];
        private final State state;
        private final FileDescriptor[] readyForRead;
        private final FileDescriptor[] readyForWrite;
        private final FileDescriptor[] errorOccurred;

        /**
         * Instances come only from select. state must be non-null, and null lists are stored as
         * EMPTY_FDS.
         */
        private SelectResultImpl(
                final State state,
                final FileDescriptor[] readyForRead,
                final FileDescriptor[] readyForWrite,
                final FileDescriptor[] errorOccurred
        ) {
            Objects.requireNonNull(state);
            this.state = state;
            this.readyForRead = readyForRead != null ? readyForRead : EMPTY_FDS;
            this.readyForWrite = readyForWrite != null ? readyForWrite : EMPTY_FDS;
            this.errorOccurred = errorOccurred != null ? errorOccurred : EMPTY_FDS;
        }

        @Override
        public final State getState() {
            return this.state;
        }

        @Override
        public final FileDescriptor[] getFdsReadyForRead() {
            if (state != State.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            // Returns a copy so callers cannot change the stored result; each call returns a new
            // array.
            return readyForRead.clone();
        }

        @Override
        public final FileDescriptor[] getFdsReadyForWrite() {
            if (state != State.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return readyForWrite.clone();
        }

        @Override
        public final FileDescriptor[] getFdsErrorOccurred() {
            if (state != State.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            }
            return errorOccurred.clone();
        }

        @Override
        public final boolean isSomeFilesErrorOccurrd() {
            if (state != State.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                // Uses the same state check as the getters and is true when at least one fd was
                // reported for that condition.
                return errorOccurred != null && errorOccurred.length != 0;
            }
        }

        @Override
        public final boolean isSomeFilesReadyForRead() {
            if (state != State.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return readyForRead != null && readyForRead.length != 0;
            }
        }

        @Override
        public final boolean isSomeFilesReadyForWrite() {
            if (state != State.Succeed) {
                throw new IllegalStateException("Select没有任何文件就绪");
            } else {
                return readyForWrite != null && readyForWrite.length != 0;
            }
        }

        public static final class StateFactory {
            /**
             * Maps the native return value: 2 gives Succeed, 0 gives Timeout and -1 gives Failed.
             */
            public final static SPSupport.SelectResult.State stateFromCode(final int code) {
                if (code > 0) {
                    return State.Succeed;
                } else if (code == 0) {
                    return State.Timeout;
                } else {
                    return State.Failed;
                }
            }
        }
    }


    /**
     * Termios辅助器
     *
     */
    public static final class TermiosHelper {
        /**
         * The Termios is edited in place, not copied, so the caller's object changes directly.
         */
        private final SPSupport.NativeFunctions.Termios termios;


        public TermiosHelper(final SPSupport.NativeFunctions.Termios termios) {
            Objects.requireNonNull(termios);
            this.termios = termios;
        }


        /**
         * 数据位格式
         */
        public enum CSize {
            CSize5,
            CSize6,
            CSize7,
            CSize8;
            /**
             * CSIZE masks the two bits that hold the character size, and CS5 to CS8 are the four
             * values of that field.
             */
            private final static int CS5 = 0x000000;
            private final static int CS6 = 0x000010;
            private final static int CS7 = 0x000020;
            private final static int CS8 = 0x000030;
            private final static int CSIZE = 0x000030;
        }

        /**
         * Clears the size field, then ors in the chosen value. Going from CS8 (0x30) to CSize7
         * gives 0x30 & ~0x30 = 0, then 0 | 0x20 = 0x20, and other c_cflag bits are kept. A null
         * argument throws NullPointerException from the switch.
         */
        public final void setBits(final CSize cSize) {
            switch (cSize) {
                case CSize5:
                    termios.c_cflag = ((termios.c_cflag & ~TermiosHelper.CSize.CSIZE) | TermiosHelper.CSize.CS5);
                    break;
                case CSize6:
                    termios.c_cflag = ((termios.c_cflag & ~TermiosHelper.CSize.CSIZE) | TermiosHelper.CSize.CS6);
                    break;
                case CSize7:
                    termios.c_cflag = ((termios.c_cflag & ~TermiosHelper.CSize.CSIZE) | TermiosHelper.CSize.CS7);
                    break;
                case CSize8:
                    termios.c_cflag = ((termios.c_cflag & ~TermiosHelper.CSize.CSIZE) | TermiosHelper.CSize.CS8);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * 校验格式
         */
        public enum Parity {
            Non, Odd, Event, Mark, Space;
            /**
             * These are octal literals because of the leading zero: PARENB is 0x100, PARODD is
             * 0x200 and CMSPAR is 0x40000000.
             */
            private final static int PARENB = 0000400;
            private final static int PARODD = 0001000;
            private final static int CMSPAR = 0010000000000;
        }

        public final void setParity(final Parity parity) {
            // All three parity bits are cleared first, so switching modes never leaves a stale
            // bit; for example, Odd followed by Event ends with PARENB only.
            termios.c_cflag = termios.c_cflag & ~TermiosHelper.Parity.PARENB;//禁用老旧的校验
            termios.c_cflag = termios.c_cflag & ~TermiosHelper.Parity.PARODD;//禁用老旧的区分奇偶
            termios.c_cflag = termios.c_cflag & ~TermiosHelper.Parity.CMSPAR;//禁用老旧的Mark和Space校验
            switch (parity) {
                // Non leaves all three bits cleared.
                case Non:
                    break;
                case Odd:
                    // Odd sets PARENB|PARODD = 0x300. Mark adds CMSPAR to those two, and Space
                    // sets PARENB|CMSPAR without PARODD.
                    termios.c_cflag = termios.c_cflag | (TermiosHelper.Parity.PARENB | TermiosHelper.Parity.PARODD);
                    break;
                case Event:
                    termios.c_cflag = termios.c_cflag | TermiosHelper.Parity.PARENB;
                    break;
                case Mark:
                    termios.c_cflag = termios.c_cflag | (TermiosHelper.Parity.PARENB | TermiosHelper.Parity.CMSPAR | TermiosHelper.Parity.PARODD);
                    break;
                case Space:
                    termios.c_cflag = termios.c_cflag | (TermiosHelper.Parity.PARENB | TermiosHelper.Parity.CMSPAR);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * 停止位格式
         */
        public enum StopBits {
            StopBits1,
            StopBits2;
            /**
             * Single bit that selects two stop bits when set and one when clear.
             */
            private final static int CSTOPB = 0x0000040;
        }

        /**
         * Changes only CSTOPB; a null argument throws NullPointerException from the switch.
         */
        public final void setStopBits(final StopBits stopBits) {
            switch (stopBits) {
                case StopBits1:
                    termios.c_cflag = termios.c_cflag & ~TermiosHelper.StopBits.CSTOPB;
                    break;
                case StopBits2:
                    termios.c_cflag = termios.c_cflag | TermiosHelper.StopBits.CSTOPB;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
