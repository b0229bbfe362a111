/*
 * Exposes a static facade for serial-port access built on the native library that NativeFunctions
 * loads. open and close go through SPSupportImpl, which turns a device path, baud rate, open flags
 * and optional frame settings into a configured port wrapped as a FileDescriptor. The select
 * overloads split a millisecond timeout into seconds and microseconds and pass descriptor arrays
 * to SPSupportImpl.select. Its SelectResult offers ready lists that may only be read when the
 * state is Succeed. Attribution bundles the open parameters for the single-argument open, and
 * NativeFunctions holds the JNI entry points together with the constants and the Termios and Flock
 * holders passed to them.
 */
package com.ralvivan.support.serialport.util;

import java.io.FileDescriptor;
import java.io.IOException;

public final class SPSupport {

    private static final String TAG = "SPSupport";

    /**
     * 关闭串口
     *
     * @param fd 串口的fd
     */
    public static void close(FileDescriptor fd) {
        // Delegates to SPSupportImpl.close, which does nothing for a null or invalid descriptor
        // and otherwise closes the raw fd extracted from the wrapper.
        SPSupportImpl.close(fd);
    }

    /**
     * 打开串口
     *
     * @param attribution 串口属性
     * @return 串口对应的文件描述符；打开失败则抛出异常
     */
    public static FileDescriptor open(Attribution attribution) throws IOException {
        // Unpacks every field of the Attribution. csize, parity and stopBits may be null, and
        // SPSupportImpl.open then keeps the value cfmakeraw produced for each of them. A null
        // attribution throws NullPointerException at the first accessor.
        return  SPSupportImpl.open(
                attribution.path(),
                attribution.bandrate(),
                attribution.flags(),
                attribution.csize(),
                attribution.parity(),
                attribution.stopBits()
                );
    }

    /**
     * 以默认的打开标志打开串口
     *
     * @param devicePath 串口设备文件路径
     * @param bandrate   串口的波特率
     * @return 串口对应的文件描述符；打开失败则抛出异常
     */
    public static FileDescriptor open(String devicePath, int bandrate) throws IOException {
        // Uses the fixed flags value 386 and no frame overrides, so the port ends in raw mode with
        // only the baud rate changed.
        return SPSupportImpl.open(devicePath, bandrate, 386);
    }

    /**
     * Same as the previous overload but with caller-chosen open flags. flags reaches the native
     * open unchanged, so build it by or-ing NativeFunctions.Open constants.
     */
    public static FileDescriptor open(String devicePath, int bandrate, int flags) throws IOException {
        return SPSupportImpl.open(devicePath, bandrate, flags);
    }

    /**
     * 以{@code flags}指定的标志打开串口
     *
     * @param devicePath 串口设备文件路径
     * @param bandrate   串口的波特率
     * @param flags      打开串口的标志
     * @return 串口对应的文件描述符；打开失败则抛出异常
     */
    public static FileDescriptor open(
            String devicePath,
            int bandrate,
            int flags,
            SPSupportImpl.TermiosHelper.CSize size,
            SPSupportImpl.TermiosHelper.Parity parity,
            SPSupportImpl.TermiosHelper.StopBits stopBits
            ) throws IOException {
        // Any of size, parity and stopBits may be null to keep the raw-mode value for that
        // setting.
        return SPSupportImpl.open(devicePath, bandrate, flags, size, parity, stopBits);
    }


    /**
     * 等待文件准备好以供读取，等待文件准备好讲导致阻塞， 其超时参数为ms级别
     *
     * @param timeoutMs 超时时间（毫秒）
     */
    public static SelectResult select(
            FileDescriptor[] readFileDescriptorList,
            FileDescriptor[] writeFileDescriptorList,
            FileDescriptor[] errorFileDescriptorList,
            long timeoutMs
    ) {
        // Splits milliseconds with truncating integer division: 2500 ms becomes 2 s and (2500 %
        // 1000) * 1000 = 500000 µs. A negative value such as -1500 gives -1 s and -500000 µs,
        // because Java's % keeps the sign of the dividend.
        return select(
                readFileDescriptorList,
                writeFileDescriptorList,
                errorFileDescriptorList,
                timeoutMs / 1000,
                (timeoutMs % 1000) * 1000
        );

    }

    /**
     * 等待文件准备好以供读取，等待文件准备好讲导致阻塞
     *
     * @param timeoutSec  超时时间的秒部分
     * @param timeoutUsec 超时时间的微秒部分
     */
    public static SelectResult select(
            FileDescriptor[] readFileDescriptorList,
            FileDescriptor[] writeFileDescriptorList,
            FileDescriptor[] errorFileDescriptorList,
            long timeoutSec,
            long timeoutUsec
    ) {
        // Any of the three arrays may be null or empty, which means nothing is watched for that
        // condition. An invalid descriptor, or the same raw fd twice in one list, makes
        // SPSupportImpl.select throw IllegalArgumentException.
        return SPSupportImpl.select(
                readFileDescriptorList,
                writeFileDescriptorList,
                errorFileDescriptorList,
                timeoutSec,
                timeoutUsec
        );

    }

    /**
     * 等待文件准备好以供读取，等待文件准备好讲导致阻塞，无法预知退出的原因是超时还是失败，只要结果不为{@code true}就是超时或失败，其超时参数为毫秒级别
     *
     * @param timeoutMs 超时时间（毫秒）
     */
    public static boolean selectForReading(
            final FileDescriptor fileDescriptor,
            long timeoutMs
    ) {

        // Watches this single descriptor for reading. The result is true exactly when the native
        // select returned a positive count, so a timeout and a failure both come back as false.
        return select(
                new FileDescriptor[]{fileDescriptor}, null, null,
                timeoutMs / 1000,
                (timeoutMs % 1000) * 1000
        )
                .getState() == SelectResult.State.Succeed;


    }

    /**
     * 等待文件准备好以供读取，等待文件准备好讲导致阻塞，超时则返回空数组，失败或没有可读的文件则返回{@code null}，其超时参数为毫秒级别
     *
     * @param timeoutMs 超时时间（毫秒）
     */
    public static FileDescriptor[] selectForReading(
            long timeoutMs,
            FileDescriptor... fileDescriptor
    ) {

        // Uses the same millisecond split as the three-list overload. Calling with no descriptors
        // reaches the native select with no read set.
        SelectResult result = select(
                fileDescriptor, null, null,
                timeoutMs / 1000,
                (timeoutMs % 1000) * 1000
        );
        // Maps the outcomes to three different returns. Success gives the ready descriptors and a
        // timeout gives an empty array. A failure, or a success with no readable descriptor, gives
        // null, so callers must test for null before reading length.
        if (result.getState() == SelectResult.State.Succeed) {
            if (result.isSomeFilesReadyForRead()) {
                return result.getFdsReadyForRead();
            } else {
                return null;
            }
        } else if (result.getState() == SelectResult.State.Timeout) {
            return new FileDescriptor[0];
        } else
            return null;


    }

    /**
     * Holds the result of one select call and is implemented by SPSupportImpl.SelectResultImpl.
     * Every accessor except getState throws IllegalStateException there unless the state is
     * Succeed.
     */
    public static abstract class SelectResult {
        /**
         * SPSupportImpl chooses Succeed, Timeout or Failed from a positive, zero or negative
         * native return.
         */
        public enum State {Failed, Timeout, Succeed}

        public abstract State getState();

        /**
         * 仅在{@code getState()==Succeed}时有效
         */
        public abstract boolean isSomeFilesReadyForRead();

        /**
         * 仅在{@code getState()==Succeed}时有效
         */
        public abstract boolean isSomeFilesReadyForWrite();

        /**
         * 仅在{@code getState()==Succeed}时有效
         */
        public abstract boolean isSomeFilesErrorOccurrd();

        /**
         * 仅在{@code getState()==Succeed}时有效
         */
        public abstract FileDescriptor[] getFdsReadyForRead();

        /**
         * 仅在{@code getState()==Succeed}时有效
         */
        public abstract FileDescriptor[] getFdsReadyForWrite();

        /**
         * 仅在{@code getState()==Succeed}时有效
         */
        public abstract FileDescriptor[] getFdsErrorOccurred();
    }

    /**
     * 串口属性
     */
    public static final class Attribution {
        /**
         * Device path passed to the native open; the constructor guarantees it is non-null.
         */
        private final String path;
        private final int bandrate;
        private final int flags;

        /**
         * Optional frame settings. A null value keeps whatever cfmakeraw left in the termios for
         * that setting.
         */
        private final SPSupportImpl.TermiosHelper.CSize csize;
        private final SPSupportImpl.TermiosHelper.Parity parity;
        private final SPSupportImpl.TermiosHelper.StopBits stopBits;

        /**
         * Private, so instances come only from newInstanceOf. Only the path is checked here;
         * SPSupportImpl.open validates the baud rate later, and the native open receives the flags
         * as given.
         */
        private Attribution(
                final String path,
                final int bandrate,
                final int flags,
                final SPSupportImpl.TermiosHelper.CSize csize,
                final SPSupportImpl.TermiosHelper.Parity parity,
                final SPSupportImpl.TermiosHelper.StopBits stopBits
        ) {
            if (path == null) {
                throw new IllegalArgumentException();
            }
            this.path = path;
            this.bandrate = bandrate;
            this.flags = flags;
            this.csize = csize;
            this.parity = parity;
            this.stopBits = stopBits;
        }

        /**
         * Builds an attribution with no frame overrides, equivalent to the three-argument open.
         */
        public static Attribution newInstanceOf(final String path,
                                                final int bandrate,
                                                final int flags) {
            return new Attribution(
                    path,
                    bandrate,
                    flags,
                    null,
                    null,
                    null);
        }

        public static Attribution newInstanceOf(final String path,
                                                final int bandrate,
                                                final int flags,
                                                final SPSupportImpl.TermiosHelper.CSize size,
                                                final SPSupportImpl.TermiosHelper.Parity parity,
                                                final SPSupportImpl.TermiosHelper.StopBits stopBits) {
            return new Attribution(
                    path,
                    bandrate,
                    flags,
                    size,
                    parity,
                    stopBits);
        }

        public final int bandrate() {
            return bandrate;
        }

        public final SPSupportImpl.TermiosHelper.CSize csize() {
            return csize;
        }

        public final int flags() {
            return flags;
        }

        public final SPSupportImpl.TermiosHelper.Parity parity() {
            return parity;
        }

        public final String path() {
            return path;
        }

        public final SPSupportImpl.TermiosHelper.StopBits stopBits() {
            return stopBits;
        }

        @Override
        public final String toString() {
            // flags is left out of the text; null frame settings print as null.
            return new StringBuilder("path:").append(path)
                    .append(",bandrate:").append(bandrate)
                    .append(",size:").append(csize)
                    .append(",parity:").append(parity)
                    .append(",stopbit:").append(stopBits)
                    .toString();
        }
    }

    /**
     * Holds the JNI entry points. The static initializer loads the native library the first time
     * any member of this class is used, so a missing library makes that first use fail with an
     * error.
     */
    public static final class NativeFunctions {


        static {
            System.loadLibrary("StSerialPortSupport");
        }

        /**
         * 打开串口
         *
         * @param name  串口的路径
         * @param flags 指定串口的打开标志
         * @return 打开失败则返回{@code  -1}；否则，返回打开串口的fd
         */
        public static native int open(String name, int flags);

        /**
         * 关闭指定的fd
         *
         * @param fd 要关闭的fd
         * @return 关闭成功则返回{@code 0}
         */
        public static native int close(int fd);

        /**
         * 设置指定串口文件的属性
         *
         * @param fd      串口文件的描述符
         * @param options 要设置的属性项
         * @return 设置成功则返回{@code 0}
         */
        public static native int tcsetattr(int fd, int optional_actions, Termios options);

        public static class Tcsetattr {
            /**
             * TCSANOW depends on the version the native library reports, and only versions 0 and 1
             * are mapped. Any other version throws from this static initializer, which the JVM
             * surfaces as ExceptionInInitializerError at the first use of Tcsetattr, for instance
             * inside SPSupportImpl.open.
             */
            public final static int TCSANOW;

            static {
                switch (getVersion()) {
                    case 0:
                        TCSANOW = 0x5402;
                        break;
                    case 1:
                        TCSANOW = 0x0000;
                        break;
                    default:
                        throw new UnsupportedOperationException("TCSANOW 未在So版本中定义，当前so版本为：" + getVersion());

                }
            }
        }

        /**
         * 获取指定串口文件的属性
         *
         * @param fd      串口文件的描述符
         * @param options 要获取的属性项
         */
        public static native int tcgetattr(int fd, Termios options);

        /**
         * 以原始的方式配置串口属性
         * <p>
         * 等同于调用{@code cfmakeraw}，在java API中无法进行指针访问
         *
         * @return 设置成功则返回{@code 0}
         */
        public static native int cfmakeraw(Termios termios_p);

        /**
         * 设置输入波特率
         *
         * @return 设置成功则返回{@code 0}
         */
        public static native int cfsetispeed(Termios termios_p, int speed);

        /**
         * 设置输出波特率
         *
         * @return 设置成功则返回{@code 0}
         */
        public static native int cfsetospeed(Termios termios_p, int speed);

        /**
         * 冲刷(清除)输入或输出队列中的缓存数据。
         *
         * @return 设置成功则返回{@code 0}
         */
        public static native int tcflush(int fd, int queueSelector);

        public static class Tcflush {
            /**
             * Queue selectors for tcflush. Unlike TCSANOW they are fixed and do not depend on the
             * library version.
             */
            public final static int TCIFLUSH = 0;
            public final static int TCOFLUSH = 1;
            public final static int TCIOFLUSH = 2;
        }

        /**
         * 对输入或输出进行数据流控制
         *
         * @param fd     串口的文件描述符
         * @param action 流控制的动作
         *               <p>
         *               TCOOFF：暂停输出；
         *               TCOON：重新开始被暂停的输出；
         *               TCIOFF：传送STOP字符，使终端停止发送数据；
         *               TCION：传送START字符，使终端开始发送数据；
         * @return 设置成功则返回{@code 0}
         */
        public static native int tcflow(int fd, int action);

        /**
         * 利用伪造文件描述符技术，创建一个对应的文件描述符对象
         */
        public static native FileDescriptor xCreateCorrespondingFileDescriptorByFd(int fd);

        /**
         * 从伪造文件描述符技术构建的对应文件描述符对象中提取原始的fd
         */
        public static native int xPeekFdFromCorrespondingFileDescriptor(FileDescriptor fdCorresponding);

        /**
         * 获取当前操作系统中波特率标志对应的波特率
         */
        public static native int xGetSpeedRate(int speedFlag);

        /**
         * 获取当前操作系统中波特率对应的波特率标志
         */
        public static native int xGetSpeedFlag(int speedRate);

        /**
         * 选择文件描述符
         *
         * @return 大于零说明成功，等于零表示超时，小于零说明失败
         */
        public static native int select(int[] in_fdLists,
                                        int[] out_fdLists,
                                        int[] err_fdLists,
                                        long timeoutSec,
                                        long timeoutUec,
                                        int[][] out_fdResultList);

        /**
         * 获取当前操作系统中，Java层时long类型的大小
         */
        public static native int sizeOfLong();

        private static native int getMinVersion();

        /**
         * Public accessor for the private native getMinVersion; getMaxEdition below does the same
         * for getMaxVersion.
         */
        public static int getMinEdition() {
            return getMinVersion();
        }

        private static native int getMaxVersion();

        public static int getMaxEdition() {
            return getMaxVersion();
        }

        public static native int getVersion();

        /**
         * SPSupportImpl reads this when building IOException messages after a native call fails.
         */
        public static native int errno();

        public static native int flock(int fd, int cmd);

        public static native int fcntl(int fd, int operation, Flock flock);

        public static native int fcntl(int fd, int operation, long arg);

        public static class Open {
            //open
            public final static int O_RDONLY = 0x00;
            /**
             * The access mode occupies the two low bits covered by O_ACCMODE (0x03). O_RDONLY,
             * O_WRONLY and O_RDWR are therefore alternatives, not bits to combine; the remaining
             * constants are single bits that may be or-ed in.
             */
            public final static int O_WRONLY = 0x01;
            public final static int O_RDWR = 0x02;
            public final static int O_ACCMODE = 0x03;
            public final static int O_CREAT = 0x40;
            public final static int O_EXCL = 0x80;
            public final static int O_NOCTTY = 0x0100;
            public final static int O_TRUNC = 0x0200;
            public final static int O_APPEND = 0x0400;
            public final static int O_NONBLOCK = 0x0800;
            public final static int O_SYNC = 0x1000;
            public final static int FASYNC = 0x2000;
            //openUnix
            public final static int O_DIRECTORY = 0x4000; /* must be a directory */
            public final static int O_NOFOLLOW = 0x8000; /* don't follow links */
            public final static int O_DIRECT = 0x00010000; /* direct disk access hint */
            public final static int O_LARGEFILE = 0x00020000;
            public final static int O_NOATIME = 0x00040000;

        }

        public static class Flock {
            /**
             * Plain field holder passed to fcntl; its field names follow the POSIX struct flock.
             */
            public short l_type;
            public short l_whence;
            public long l_start;
            public long l_len;
            public int l_pid;
        }

        public static class Termios {
            /**
             * Filled by tcgetattr, changed in place by cfmakeraw, cfsetispeed, cfsetospeed and
             * TermiosHelper, then written back by tcsetattr. Of these fields, Java code here edits
             * only c_cflag.
             */
            public int c_iflag;   // input flag word
            public int c_oflag;   // output flag word
            public int c_cflag;   // control flag word
            public int c_lflag;   // local flag word
            public byte c_line;        //line discipline
            public byte[] c_cc = {
                    19,
            };     // control characters
        }
    }
}
