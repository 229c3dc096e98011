/*
 * Drives a printer over a Bluetooth, Wi-Fi or externally supplied transport. Most commands go out
 * as frames made of 0x1A, a second byte that differs per command, a one-byte sequence number, a
 * little-endian length counting the payload plus the 4-byte CRC, the payload, and that CRC32 in
 * little-endian order. Each framed command then waits in receivePackets for a reply whose header
 * is 0x1A 0x18 and whose sequence byte matches packetSeq or is 0xFF. Control commands swap a
 * random sequence into packetSeq for one exchange and restore the data sequence from savedSeq,
 * while data frames advance it one step per confirmed block. The acknowledged path opens only
 * after openAndSwitch switches the link, then runs preSendData, sendData and startPrint or
 * waitUntilPrinted, and records each finished stage in flags so a failed stage can be retried.
 * Failures set a code and message in PrinterSettings instead of throwing.
 */
package h.d.a.image;

import android.graphics.Bitmap;

import printer.sdk.Packet;
import printer.sdk.PacketStatus;
import printer.sdk.PacketUtil;
import printer.sdk.PrinterSettings;
import printer.sdk.TransportType;
import printer.sdk.util.AppLog;
import printer.sdk.util.ArrayUtils;
import printer.sdk.util.StringUtils;
import h.d.a.transport.BluetoothTransport;
import h.d.a.transport.PrinterTransport;
import h.d.a.transport.UsbTransport;
import h.d.a.transport.WifiTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

/**
 * The sequence, retry counter and stage flags are fields shared by every command. preSendData,
 * sendData, startPrint, waitUntilPrinted, sendPackets, saveSendState, writeBytes and the two
 * command senders are synchronized on the instance; readStatus, clearCache, queryType,
 * switchToBidirectional and the connection methods are not.
 */
public class PrinterCommand {
    /**
     * startPrint resends from here after sendPackets stops part way.
     */
    private List<byte[]> pendingChunks;
    /**
     * The sequence number the next data frame will carry. Control commands overwrite it with a
     * random value and put the old value back when they finish.
     */
    private int packetSeq;
    /**
     * It holds the data sequence number while a control command runs with a random one.
     * startPrint and waitUntilPrinted also write it after a failed prepare command.
     */
    private int savedSeq;

    /**
     * Index into pendingChunks where startPrint resumes; only saveSendState writes it, each time
     * sendPackets stops before its last block.
     */
    private int sendIndex;          // 下次发送的包索引
    private int retryCount;         // 当前包重试次数
    /**
     * Pause in milliseconds after each confirmed data block; sendData stores its delay argument
     * here, and 0 skips the pause.
     */
    private int delayMs;
    /**
     * Volatile because the TimerTask callbacks in receivePackets clear it from the timer's own
     * thread, and the receive loop must see that write to stop waiting.
     */
    private volatile boolean receiving;
    /**
     * Null until the constructor builds a Bluetooth or Wi-Fi transport or setTransport supplies
     * one; several commands write to it without a null check, so one of those must come first.
     */
    private PrinterTransport transport;
    private boolean resetDone;      // 重置包序号步骤是否完成
    private boolean cacheCleared;   // 清除缓冲区步骤是否完成
    private boolean sendStartDone;  // 发送开始打印指令步骤是否完成
    /**
     * startPrint resends the prepare command in its last stage only while this is false;
     * waitUntilPrinted clears it and then stores the new result.
     */
    private boolean statusOk;       // 准备指令是否发送成功
    /**
     * Used twice: in startPrint stage 1 it marks that a status read found the printer free, and in
     * stage 3 the status poll runs only while it is false. preSendData and a successful stage 1
     * leave it true; waitUntilPrinted clears it.
     */
    private boolean readyToPrint;   // 打印机是否就绪
    /**
     * Set only by preSendData or by startPrint stage 1 once the start command is acknowledged;
     * while it is false, startPrint sends no print data.
     */
    private boolean prepared;       // preSendData 是否已完成
    private boolean dataSent;       // sendData 是否已完成
    private boolean printFinished;  // 打印是否已完成

    public byte[] pendingData;       // 待发送的字节数据
    /**
     * Set by sendPackets when it stops because a reply carried a printer status error, and cleared
     * at the start of every block. After a failed prepare command, startPrint and waitUntilPrinted
     * use it to store packetSeq - 1 instead of packetSeq in savedSeq.
     */
    private boolean lastSendFailed;

    /**
     * Only TRANS_BT and TRANS_WIFI create a transport here, so any other type leaves transport
     * null until setTransport is called. Every stage flag starts false, so the first startPrint
     * call runs the preparation stage.
     */
    public PrinterCommand(TransportType type, String address) {
        this.pendingData = null;
        this.transport = null;
        this.retryCount = 0;
        this.sendIndex = 0;
        this.delayMs = 0;
        this.receiving = true;
        this.resetDone = false;
        this.cacheCleared = false;
        this.sendStartDone = false;
        this.statusOk = false;
        this.readyToPrint = false;
        this.prepared = false;
        this.dataSent = false;
        this.printFinished = false;
        this.lastSendFailed = false;

        switch (type) {
            case TRANS_BT: {
                transport = new BluetoothTransport(address);
                break;
            }
            case TRANS_WIFI: {
                // 地址格式为 ip:端口
                String[] wifiSplit = StringUtils.split(address, ":");
                String ipStr = wifiSplit[0];
                // For "host:9100" the host part goes to WifiTransport and 9100 to the port;
                // Integer.parseInt throws NumberFormatException out of the constructor for a
                // non-numeric port.
                int port = Integer.parseInt(wifiSplit[1]);
                transport = new WifiTransport(ipStr, port);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 切换双向通讯
     *
     * @return 切换结果
     */
    public boolean switchToBidirectional() {
        // Sends the one-byte-payload switch frame and treats a frameSize 25 reply of kind 0x11 as
        // success. The result is also written to antiDropEnabled, which gates clearCache,
        // readStatus, preSendData, sendData, startPrint and waitUntilPrinted.
        boolean switched = false;                       // 切换双向通讯结果

        // 1.本地变量
        Random seqRandom;
        // 2. 本地变量
        byte[] output = new byte[10];

        // 1.保存全局变量包序号
        seqRandom = new Random();
        // The data sequence is parked in savedSeq and a random value from 0 to 253 takes its
        // place, because receivePackets accepts only replies whose sequence byte equals packetSeq
        // or 0xFF; nextInt(254) never yields 254 or 255.
        savedSeq = packetSeq;

        // 2.设置全局变量包序号（随机生成0-253的包序号）
        packetSeq = seqRandom.nextInt(254);

        // 3.包头标志
        output[0] = (byte) 0x1A;
        // Header: 0x1A followed by this command's own second byte; replies are recognized by 0x1A
        // 0x18 instead.
        output[1] = (byte) 0x15;

        // 4.包序号
        output[2] = (byte) packetSeq;

        // 5.数据长度
        output[3] = (byte) 0x05;
        // Length is little-endian and counts payload plus CRC: 1 payload byte + 4 CRC bytes = 5,
        // giving a 10-byte frame of 5 leading bytes plus those 5.
        output[4] = (byte) 0x00;

        // 6.包数据
        output[5] = (byte) 0x01;

        // 7.校验
        CRC32 CRC32Value = new CRC32();
        try {
            // The CRC32 covers the 6 bytes before the checksum, header through payload.
            CRC32Value.update(output, 0, 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long checkSum = CRC32Value.getValue();
        // Stored least significant byte first: a CRC of 0x12345678 is written as 78 56 34 12.
        output[6] = (byte) (checkSum & 0xFF);
        output[7] = (byte) ((checkSum >> 8) & 0xFF);
        output[8] = (byte) ((checkSum >> 16) & 0xFF);
        output[9] = (byte) ((checkSum >> 24) & 0xFF);

        // 8.数据传输
        int sendData = transport.write(output);

        // 9.接受应答包
        if (sendData == 10) {
            // One reply is awaited; receivePackets returns an empty list, never null, on timeout
            // or read failure, and that case closes the transport.
            List<Packet> packageDatas = receivePackets(false, 1);
            if (packageDatas != null && packageDatas.size() != 0) {
                for (Packet packet : packageDatas) {
                    // Only replies with frameSize 25 are examined. Kind 0x16 resends, up to 3
                    // times, with a fresh random sequence. Kind 0x11 means the switch succeeded.
                    // Any other kind leaves the result false.
                    if (packet.frameSize == 25) {
                        if (packet.kind == 0x16 || packet.kind == 0x11) {
                            if (packet.kind == 0x16) {
                                // 重新发送: the data sequence goes back first, so that the
                                // resend saves it again
                                if (retryCount < 3) {
                                    retryCount++;
                                    packetSeq = savedSeq;
                                    switched = switchToBidirectional();
                                }
                            } else {
                                /* 开启双向通讯成功 */
                                switched = true;
                                AppLog.info("TJmCmdBase-openTrans", "切换双向成功");
                            }
                        }
                    }
                }
            } else {
                PrinterSettings.logMessage("打印机无响应");
                transport.close();
            }
        } else {
            PrinterSettings.logMessage("发送错误");
            // Both failure branches close the transport; startPrint and waitUntilPrinted check
            // isConnected and reopen through openSocket before their next exchange.
            transport.close();
        }
        // 10.恢复全局变量包序号
        packetSeq = savedSeq;

        // 切换双向成功后手动置位
        antiDropEnabled = switched;

        // The data sequence is restored on every path before this return, and a failed switch also
        // turns antiDropEnabled off, even when an earlier switch had succeeded.
        return switched;
    }

    /**
     * 防丢单功能是否启用
     */
    private boolean antiDropEnabled = false;

    /**
     * 清除缓存
     *
     * @return 清除缓存结果
     */
    public boolean clearCache() {
        // Sends a fixed 10-byte payload in a frame with second byte 0x14 and waits for one reply.
        // A frameSize 32 reply counts as cleared; frameSize 25 replies ask for a resend (0x16),
        // report an error (0x12 to 0x15), both retried by recursion while retryCount is under 3,
        // or carry printer status (0x11). Any failure without its own code ends with code 1794.
        boolean cleared = false;                            // 清除缓存结果

        // 0. 判断防丢单功能是否开启
        if (!antiDropEnabled) {
            PrinterSettings.logMessage("未开启防丢单功能，无法使用");
            PrinterSettings.setErrorCode(65534);
            return cleared;
        }
        // Reset on entry and set only by a frameSize 32 reply, so the flag reflects the latest
        // call.
        cacheCleared = false;// 清除缓存未完成

        // 1.本地变量
        Random seqRandom;
        // 2.本地变量
        byte[] output = new byte[19];

        // 3.保存全局变量包序号
        seqRandom = new Random();
        // Same random-sequence swap as switchToBidirectional; each return after this point
        // restores the data sequence first, directly or through the recursive call.
        savedSeq = packetSeq;

        // 4.设置全局变量包序号（随机生成0-253的包序号）
        packetSeq = seqRandom.nextInt(254);

        // 5.包头标志
        output[0] = (byte) 0x1A;
        output[1] = (byte) 0x14;

        // 6.包序号
        output[2] = (byte) packetSeq;

        // 7.数据长度
        output[3] = (byte) 0x0E;
        // 14 = 10 payload bytes + 4 CRC bytes, for a 19-byte frame that the write below must send
        // in full.
        output[4] = (byte) 0x00;

        // 8.包数据
        byte[] cmd = new byte[]{0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08};
        for (int i = 0; i < 10; i++) {
            output[5 + i] = cmd[i];
        }

        // 9.校验
        CRC32 CRC32Value = new CRC32();
        try {
            // CRC over the 15 bytes from the header to the end of the payload.
            CRC32Value.update(output, 0, 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long checkSum = CRC32Value.getValue();
        output[15] = (byte) (checkSum & 0xFF);
        output[16] = (byte) ((checkSum >> 8) & 0xFF);
        output[17] = (byte) ((checkSum >> 16) & 0xFF);
        output[18] = (byte) ((checkSum >> 24) & 0xFF);

        // 10.数据传输
        int sendData = transport.write(output);

        // 11.接受应答包
        if (sendData == 19) {
            // retryCount is not reset on entry: it is shared with readStatus,
            // switchToBidirectional and sendPackets, so retries already counted by an earlier
            // command use up the three allowed here until sendPackets or a successful readStatus
            // sets it back to 0.
            List<Packet> packageDatas = receivePackets(false, 1);
            if (packageDatas != null && packageDatas.size() != 0) {
                for (Packet packet : packageDatas) {
                    // Only the reply's frameSize is checked for success, not its kind.
                    if (packet.frameSize == 32) {
                        AppLog.debug("缓存", "清除缓存成功");
                        cacheCleared = true;
                        cleared = true;
                    } else if (packet.frameSize == 25) {
                        if (packet.kind == 0x16 && retryCount < 3) {
                            // A reply of kind 0x16 asks for a resend, up to 3 times like the
                            // errors below. Each resend first puts the data sequence back, so
                            // that it saves that sequence again.
                            retryCount++;
                            packetSeq = savedSeq;
                            return clearCache();
                        } else if (packet.kind == 0x12) {
                            // 数据包错误
                            // 处理步骤：
                            //  1.如果次数未到3次
                            //  ①次数+1
                            //  ②发送上一条数据
                            //  2.如果次数到3次
                            //  ①提示
                            if (retryCount < 3) {
                                retryCount++;
                                AppLog.debug("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                //  ②发送上一条数据
                                packetSeq = savedSeq;
                                return clearCache();
                            } else {
                                AppLog.debug("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterSettings.logMessage("数据包错误");
                                // The break leaves only the packet loop; the method then records
                                // code 1794 and restores the data sequence.
                                break;
                            }
                        } else if (packet.kind == 0x13) {
                            // 数据校验错误
                            // 处理步骤：
                            //  1.如果次数未到3次
                            //  ①次数+1
                            //  ②发送上一条数据
                            //  2.如果次数到3次
                            //  ①提示
                            if (retryCount < 3) {
                                retryCount++;
                                AppLog.debug("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                //  ②发送上一条数据
                                packetSeq = savedSeq;
                                return clearCache();
                            } else {
                                AppLog.debug("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterSettings.logMessage("数据校验错误");
                                break;
                            }
                        } else if (packet.kind == 0x14) {
                            // 接收缓冲区满
                            // 处理步骤：
                            //  1.如果次数未到3次
                            //  ①次数+1
                            //  ②发送上一条数据
                            //  2.如果次数到3次
                            //  ①提示
                            if (retryCount < 3) {
                                retryCount++;
                                AppLog.debug("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                //  ②发送上一条数据
                                packetSeq = savedSeq;
                                return clearCache();
                            } else {
                                AppLog.debug("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterSettings.logMessage("接收缓冲区满");
                                break;
                            }
                        } else if (packet.kind == 0x15) {
                            // 接收数据超时
                            // 处理步骤：
                            //  1.如果次数未到3次
                            //  ①次数+1
                            //  ②发送上一条数据
                            //  2.如果次数到3次
                            //  ①提示
                            if (retryCount < 3) {
                                retryCount++;
                                AppLog.debug("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                //  ②发送上一条数据
                                packetSeq = savedSeq;
                                return clearCache();
                            } else {
                                AppLog.debug("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterSettings.logMessage("数据接收超时");
                                break;
                            }
                        } else if (packet.kind == 0x11) {
                            // 应答中带有打印机错误状态
                            if (handlePrinterStatus(packet)) {
                                // A printer status error returns at once, so the code from
                                // handlePrinterStatus stays recorded; packetSeq is restored first.
                                packetSeq = savedSeq;
                                return false;
                            }
                        }
                    }
                }
            } else {
                PrinterSettings.logMessage("打印机无响应");
            }
        } else {
            PrinterSettings.logMessage("发送错误");
        }

        // Reached on no reply, a short write, exhausted retries, or replies that match no branch,
        // such as kind 0x16 once retryCount is 3.
        if (!cleared) {
            PrinterSettings.setErrorCode(1794);
        }

        // 12. 恢复包序号
        packetSeq = savedSeq;

        return cleared;
    }

    /**
     * 生成新的包序号
     */
    private void advancePacketSeq() {
        // The data sequence counts up and wraps: 252 becomes 253 and 253 becomes 1. After
        // resetPacketSeq sets 0, the first data frame carries 0 and the next 1. Advancing never
        // produces 254 or 255.
        if (packetSeq < 253) {
            packetSeq++;
        } else {
            packetSeq = 1;
        }
    }

    /**
     * 根据错误类型映射到对应的 PrinterSettings 错误码
     *
     * @param packet 收到的应答包
     * @return 应答正常（0x11 或 0x16）时返回 true
     */
    private boolean handleDataError(Packet packet) {
        // Kinds 0x12 to 0x15 set their own codes and return false; 0x11 and 0x16 return true
        // without a code; any other kind returns false and leaves the code alone. sendPackets
        // treats true as an acknowledged block.
        if (packet.kind == 0x12) {
            // 数据包错误
            PrinterSettings.logMessage("数据包错误");
            PrinterSettings.setErrorCode(16465);
            return false;
        } else if (packet.kind == 0x13) {
            // 数据校验错误
            PrinterSettings.logMessage("数据校验错误");
            PrinterSettings.setErrorCode(16466);
            return false;
        } else if (packet.kind == 0x14) {
            // 接收缓冲区满
            PrinterSettings.logMessage("打印机接收缓冲区满");
            PrinterSettings.setErrorCode(16467);
            return false;
        } else if (packet.kind == 0x15) {
            // 接收数据超时
            PrinterSettings.logMessage("打印机接收数据超时");
            PrinterSettings.setErrorCode(16468);
            return false;
        } else if (packet.kind == 0x16 || packet.kind == 0x11) {
            return true;
        }
        return false;
    }

    /**
     * 根据 ACK 包错误标志映射到对应的 PrinterSettings 错误码
     *
     * @param packet 收到的应答包
     * @return 如果处理了错误码返回 true
     */
    private boolean handlePrinterStatus(Packet packet) {
        // Checks the flags in a fixed order and reports only the first one set, so a reply that is
        // offline with the cover open records only 24577. Returns false and leaves the code alone
        // when no flag is set.
        if (!packet.online) {
            // 未联机
            PrinterSettings.setErrorCode(24577);
            PrinterSettings.logMessage("打印机未联机");
            return true;
        } else if (packet.drawerOpen) {
            // 钱箱打开
            PrinterSettings.setErrorCode(24578);
            PrinterSettings.logMessage("钱箱打开");
            return true;
        } else if (packet.coverOpen) {
            // 上盖打开
            PrinterSettings.setErrorCode(24579);
            PrinterSettings.logMessage("上盖打开");
            return true;
        } else if (packet.paperOut) {
            // 纸尽
            PrinterSettings.setErrorCode(24580);
            PrinterSettings.logMessage("纸尽");
            return true;
        } else if (packet.cutterError) {
            // 切刀故障
            PrinterSettings.setErrorCode(24581);
            PrinterSettings.logMessage("切刀故障");
            return true;
        } else if (packet.overheat) {
            // 过热
            PrinterSettings.setErrorCode(24582);
            PrinterSettings.logMessage("打印机过热");
            return true;
        }
        return false;
    }

    /**
     * 打开 socket 连接
     *
     * @return 连接结果
     */
    private boolean openSocket() {
        // Connects only when a transport exists; a missing transport and a failed connect are
        // reported the same way, with code 1.
        boolean ok = false;
        if (transport != null) {
            ok = transport.connect();
            AppLog.debug("tag", "openSocket ->" + ok);
            AppLog.info("TJmCmdBase-openSocket", "打开socket连接：" + ok);
        }

        if (!ok) {
            PrinterSettings.setErrorCode(1);
            PrinterSettings.logMessage("打印机连接失败");
        }

        return ok;
    }

    /**
     * 接收应答包
     *
     * @param lenDefine 是否按指定数目接收应答包
     * @param packLen   需要接收的包数目
     * @return 应答包
     */
    private List<Packet> receivePackets(boolean lenDefine, int packLen) {
        // Collects reply frames until one is accepted or a timer or read error clears receiving. A
        // chunk read at the start or after a finished frame is first scanned for the 0x1A 0x18
        // header, while a chunk that continues a partial frame (readed false) is appended
        // unscanned. The buffer then yields whole frames of length field + 5 bytes each. Every
        // call in this class passes lenDefine false and packLen 1, so the first accepted frame
        // ends the loop. The result is never null; an empty list means no acceptable reply.
        List<Packet> packageDatas = new ArrayList<>();

        // 1.本地变量
        byte[] packageData = new byte[1024];

        // 2.本地变量
        byte[] pack = new byte[1024];

        // Set true on entry so that a previous call which ended on a timer does not stop this one
        // before its first read.
        receiving = true;
        Timer timer = new Timer();
        Timer timer2 = new Timer();// 定时器2用于数据连续接收时间计时

        // Overall guard: with no data for 7 seconds, code 20513 is set and the loop stops. It is
        // cancelled on the first bytes received, after which only the shorter per-state timers
        // below limit the wait.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLog.debug("receivePackageInfo", "---------------5s循环结束(1)");
                PrinterSettings.setErrorCode(20513);
                receiving = false;
            }
        }, 7000);

        // 3.本地变量（已接收的总字节数）
        int totalByte = 0;
        // 4.本地变量：是否需要查找包头、已接收的包数目
        boolean readed = true;
        // receivedCnt counts every accepted frame, including duplicates that containsPacket kept
        // out of the list.
        int receivedCnt = 0;
        receiveLoop:
        while (receiving) {
            // 5.本地变量（返回的数据）
            int nReceive = transport.read(pack, true);
            if (nReceive <= 0) {
                // A return of -1, -2 or -3 ends the wait with code 1285; 0 or another negative
                // value just loops and reads again.
                if (nReceive == -1 || nReceive == -2 || nReceive == -3) {
                    PrinterSettings.setErrorCode(1285);
                    break;
                }
            } else {
                AppLog.debug("receivePackageInfo", "收到数据:" + nReceive + "字节");
                // 收到数据，取消等待定时器
                if (timer != null) {
                    // Cancelled and nulled, because a cancelled Timer cannot take new tasks; later
                    // branches create a fresh one whenever timer is null.
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // When the previous chunk left a partial frame, the pending wait on timer2 is
                // dropped now that more bytes arrived.
                if (!readed && timer2 != null) {// 只有前一次不为读取数据时才需要取消计时器
                    timer2.cancel();
                    timer2.purge();
                    timer2 = null;
                }

                // 零包的处理：查找包头 0x1A 0x18
                int zeroNum = 0;
                // Header scan: bytes before a 0x1A are zeroed, a 0x1A not followed by 0x18 is
                // zeroed together with that next byte, and the scan stops at the first 0x1A 0x18
                // with zeroNum set to its index. For 00 1A 05 1A 18 it zeroes index 0, then
                // indexes 1 and 2, and stops with zeroNum 3.
                if (readed) {
                    int i = 0;
                    while (i < nReceive) {
                        if (pack[i] != (byte) 0x1A) {
                            // 将0x1A之前的所有字节置为0x00
                            pack[i] = (byte) 0x00;
                            i++;
                            continue;
                        }
                        if (((i + 1) < nReceive) && pack[i + 1] == (byte) 0x18) {
                            // 找到包头
                            zeroNum = i;
                            break;
                        }
                        if ((i + 1) < nReceive) {
                            // 后一个字节不是0x18，将0x1A和下一个字节都置为0x00
                            pack[i] = (byte) 0x00;
                            pack[i + 1] = (byte) 0x00;
                            i += 2;
                            continue;
                        }
                        break;
                    }

                    // i + 1 == nReceive means the chunk ended on a lone 0x1A; i == nReceive means
                    // no header at all. In both cases nothing from this chunk is added to the
                    // buffer: a new wait is armed and the loop reads again.
                    if (i + 1 == nReceive) {
                        // 最后一个字节为0x1A，等待后续数据
                        if (timer == null) {
                            timer = new Timer();
                        }
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                AppLog.debug("receivePackageInfo", "---------------1s循环结束(0)");
                                PrinterSettings.setErrorCode(1284);
                                receiving = false;
                            }
                        }, 1000);
                        continue;
                    } else if (i == nReceive) {
                        // 没有找到包头，等待后续数据
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // A chunk without a header allows up to 5 more seconds for one, with code
                        // 20514 on timeout.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                AppLog.debug("receivePackageInfo", "---------------5s循环结束(2)");
                                PrinterSettings.setErrorCode(20514);
                                receiving = false;
                            }
                        }, 5000);
                        continue;
                    }
                }

                // Moves the frame to index 0: with a header at index 3 of a 10-byte chunk, 7 bytes
                // move down, indexes 9, 8 and 7 are zeroed, and nReceive becomes 7.
                if (zeroNum > 0) {
                    // 去掉包头之前的无效字节
                    pack = ArrayUtils.copy(pack, zeroNum, pack, 0, nReceive - zeroNum);
                    for (int i = 0; i < zeroNum; i++) {
                        pack[nReceive - 1 - i] = (byte) 0x00;
                    }
                    nReceive = nReceive - zeroNum;
                }

                // 6.添加从Socket接收的数据
                packageData = ArrayUtils.copy(pack, 0, packageData, totalByte, nReceive);

                // 7.重置总数据长度
                totalByte = totalByte + nReceive;

                // 8.如果还有完整数据包长度继续处理
                while (true) {
                    // totalByte now counts every buffered byte. Five bytes or fewer hold at most
                    // header, sequence and length, never a whole frame, so the loop arms a
                    // 1-second wait on timer2 (code 20545) and breaks, which marks the next chunk
                    // as a continuation.
                    if (totalByte <= 5) {
                        // 数据不足一个包头，等待后续数据
                        if (timer2 == null) {
                            timer2 = new Timer();
                        }
                        timer2.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                AppLog.debug("receivePackageInfo", "---------------1s循环结束(2)");
                                PrinterSettings.setErrorCode(20545);
                                receiving = false;
                            }
                        }, 1000);
                        break;
                    }
                    if (packageData[0] == (byte) 0x1A) {
                        // Frames are taken from the front of the buffer; bytes 3 and 4 give the
                        // little-endian length, so 0x14 0x00 means 20 and a whole frame of 25
                        // bytes.
                        if (packageData[1] == (byte) 0x18) {
                            // 8.定义包数据长度
                            int packageLen = (packageData[3] & 0xFF) + (packageData[4] & 0xFF) * 256;
                            // A reply whose sequence byte is neither the current packetSeq nor
                            // 0xFF is cut out: its full size is packageLen + 5, and the count is
                            // clamped at 0 when that frame was still incomplete.
                            if ((packageData[2] & 0xFF) != packetSeq && packageData[2] != (byte) 0xFF) {
                                // 包序号不符，丢弃该包
                                packageLen = packageLen + 5;
                                // The frame bytes are zeroed only when the whole frame is already
                                // buffered.
                                if (totalByte >= packageLen) {
                                    for (int i = 0; i < packageLen; i++) {
                                        packageData[i] = (byte) 0x00;
                                    }
                                }
                                packageData = ArrayUtils.slice(packageData, packageLen, totalByte - 1);
                                if (null == packageData) {
                                    packageData = new byte[1024];
                                }
                                totalByte = totalByte - packageLen;
                                if (totalByte < 0) {
                                    totalByte = 0;
                                }
                                // More than 5 bytes left: parse the next frame at once. 1 to 5
                                // left: wait up to 4 seconds on timer2 (code 1283) and read the
                                // rest as a continuation. None left: arm the same 4-second wait on
                                // timer and read again with a header scan.
                                if (totalByte > 5) {
                                    continue;
                                }
                                if (totalByte != 0) {
                                    if (timer2 == null) {
                                        timer2 = new Timer();
                                    }
                                    timer2.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            AppLog.debug("receivePackageInfo", "---------------2s循环结束(1)");
                                            PrinterSettings.setErrorCode(1283);
                                            receiving = false;
                                        }
                                    }, 4000);
                                    break;
                                }
                                if (timer == null) {
                                    timer = new Timer();
                                }
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        AppLog.debug("receivePackageInfo", "---------------2s循环结束(1)");
                                        PrinterSettings.setErrorCode(1283);
                                        receiving = false;
                                    }
                                }, 4000);
                            } else if (packageLen == totalByte - 5) {
                                // 包数据长度等于总接受数据长度
                                Packet frame = PacketUtil.parseFrame(ArrayUtils.slice(packageData, 0, packageLen + 4), packetSeq);
                                // packageLen == totalByte - 5 means the buffer holds exactly one
                                // frame. parseFrame gets the slice up to index packageLen + 4
                                // along with packetSeq; a null result stops the loop with no frame
                                // added.
                                if (frame != null) {
                                    // 缓存模式下不添加类型为32的回执
                                    if (!cacheMode || frame.frameSize != 32) {
                                        // While sendData runs, cacheMode is true and frameSize 32
                                        // frames are neither listed nor counted, so the loop goes
                                        // on waiting for another reply. containsPacket keeps
                                        // duplicates out of the list, but they still count.
                                        if (!PacketUtil.containsPacket(packageDatas, frame)) {
                                            packageDatas.add(frame);
                                        }
                                        receivedCnt++;
                                        // With lenDefine false, as every caller here passes, the
                                        // first accepted frame ends the loop; otherwise it stops
                                        // once packLen frames are counted.
                                        if (!lenDefine || receivedCnt >= packLen) {
                                            receiving = false;
                                            readed = true;
                                            continue receiveLoop;
                                        }
                                    }
                                    // 10.去掉已经提取的数据包数据
                                    packageData = ArrayUtils.slice(packageData, packageLen + 5, totalByte - 1);
                                    // A null slice after the frame resets the buffer and count,
                                    // and a 4-second wait (code 20515) covers the next read, which
                                    // is scanned for a header.
                                    if (null == packageData) {
                                        packageData = new byte[1024];
                                        // 数据后置检测
                                        if (timer == null) {
                                            timer = new Timer();
                                        }
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                AppLog.debug("receivePackageInfo", "---------------2s循环结束(3)");
                                                PrinterSettings.setErrorCode(20515);
                                                receiving = false;
                                            }
                                        }, 4000);
                                        readed = true;
                                        totalByte = 0;
                                        continue receiveLoop;
                                    }
                                    // In this branch the frame used every buffered byte, so
                                    // totalByte becomes 0 and the next pass arms the 1-second wait
                                    // on timer2.
                                    totalByte = totalByte - packageLen - 5;
                                    readed = true;
                                    continue;
                                }
                                receiving = false;
                            } else if (packageLen < totalByte - 5) {
                                // 接收的数据中还有其他包
                                Packet frame = PacketUtil.parseFrame(ArrayUtils.slice(packageData, 0, packageLen + 4), packetSeq);
                                // packageLen < totalByte - 5 means another frame, or part of one,
                                // follows; a frame that fails to parse still ends the loop.
                                if (frame == null) {
                                    receiving = false;
                                    continue receiveLoop;
                                }
                                // 缓存模式下不添加类型为32的回执
                                if (!cacheMode || frame.frameSize != 32) {
                                    if (!PacketUtil.containsPacket(packageDatas, frame)) {
                                        packageDatas.add(frame);
                                    }
                                    receivedCnt++;
                                    if (!lenDefine || receivedCnt >= packLen) {
                                        receiving = false;
                                        continue receiveLoop;
                                    }
                                }
                                // 10.去掉已经提取的数据包数据
                                packageData = ArrayUtils.slice(packageData, packageLen + 5, totalByte - 1);
                                // A null slice after the frame resets the buffer and count; the
                                // next pass then waits on timer2.
                                if (null == packageData) {
                                    packageData = new byte[1024];
                                    totalByte = 0;
                                    continue;
                                }
                                // Example: 40 buffered bytes starting with a frame of length 20
                                // leave 40 - 20 - 5 = 15 bytes, which the inner loop parses at
                                // once.
                                totalByte = totalByte - packageLen - 5;
                                continue;
                            } else {
                                // 数据包还未接收完整，等待后续数据
                                if (timer2 == null) {
                                    timer2 = new Timer();
                                }
                                // The front frame is still incomplete: up to 1 second (code 1284)
                                // for the rest, and the break marks the next chunk as a
                                // continuation that skips the header scan.
                                timer2.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        AppLog.debug("receivePackageInfo", "---------------1s循环结束(1)");
                                        PrinterSettings.setErrorCode(1284);
                                        receiving = false;
                                    }
                                }, 1000);
                                break;
                            }
                            // Reached after a discarded frame left nothing or after a parse
                            // failure in the single-frame case; the next chunk is scanned for a
                            // header again.
                            readed = true;
                            continue receiveLoop;
                        } else {
                            // The buffered bytes are kept and reading resumes, limited to 2
                            // seconds with code 20529.
                            AppLog.debug("TjmCmdBase-receive", "----------包头第二个字节出错");
                            if (timer == null) {
                                timer = new Timer();
                            }
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    AppLog.debug("receivePackageInfo", "---------------2s循环结束(2)");
                                    PrinterSettings.setErrorCode(20529);
                                    receiving = false;
                                }
                            }, 2000);
                            continue receiveLoop;
                        }
                    } else {
                        AppLog.debug("TjmCmdBase-receive", "----------包头第一个字节出错");
                        // 8.数据前移一位
                        packageData = ArrayUtils.slice(packageData, 1, totalByte - 1);
                        // Drops a leading byte that is not 0x1A and examines the shorter buffer
                        // again, one byte at a time.
                        --totalByte;
                    }
                }
                // Reached only when the inner loop broke to wait for more bytes, so the next chunk
                // is appended to the partial frame without a header scan.
                readed = false;
            }
        }

        // No timer of this call may stop a later one, nor keep its thread.
        if (timer != null) {
            timer.cancel();
        }
        if (timer2 != null) {
            timer2.cancel();
        }
        return packageDatas;
    }

    /**
     * 重置包序号
     *
     * @return 重置包序号结果
     */
    private boolean resetPacketSeq() {
        // Sends a payload-less frame with second byte 0x17 and sequence byte 0xFF, without
        // swapping packetSeq. A frameSize 25 reply of kind 0x11 with no printer status error sets
        // packetSeq to 0, so the start command that preSendData sends next carries 0. Other
        // outcomes set code 1031, except a printer status error, which returns at once with its
        // own code.
        boolean reseted = false;                            // 重置包序号结果

        // 2.本地变量
        byte[] output = new byte[9];

        // 4.包头标志
        output[0] = (byte) 0x1A;
        output[1] = (byte) 0x17;

        // 5.包序号
        output[2] = (byte) 0xFF;

        // 6.数据长度
        output[3] = (byte) 0x04;
        // 4 = no payload, only the CRC, for a 9-byte frame.
        output[4] = (byte) 0x00;

        // 9.校验
        CRC32 CRC32Value = new CRC32();
        try {
            CRC32Value.update(output, 0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long checkSum = CRC32Value.getValue();
        output[5] = (byte) (checkSum & 0xFF);
        output[6] = (byte) ((checkSum >> 8) & 0xFF);
        output[7] = (byte) ((checkSum >> 16) & 0xFF);
        output[8] = (byte) ((checkSum >> 24) & 0xFF);
        int sendData = transport.write(output);

        AppLog.info("TJmCmdBase-openTrans", "发送重置包序号指令长度：" + sendData);
        if (sendData == 9) {
            // The reply is accepted whether it echoes 0xFF or the current packetSeq, the two
            // values receivePackets lets through.
            List<Packet> packageDatas = receivePackets(false, 1);
            if (packageDatas != null && packageDatas.size() != 0) {
                for (Packet packet : packageDatas) {
                    if (packet.frameSize == 25) {
                        if (handlePrinterStatus(packet)) {
                            return false;
                        }
                        if (packet.kind == 0x11) {
                            AppLog.info("TJmCmdBase-reset", "接收到应答重置序号成功");
                            reseted = true;
                            packetSeq = 0;
                        }
                    } else {
                        AppLog.debug("resetPackage", "包类型不对");
                    }
                }
            } else {
                PrinterSettings.logMessage("打印机无响应");
            }
        } else {
            PrinterSettings.logMessage("发送错误");
        }

        if (!reseted) {
            PrinterSettings.setErrorCode(1031);
        }

        AppLog.info("TJmCmdBase-openTrans", "重置操作完成结果：" + reseted);
        return reseted;
    }

    /**
     * 保存发送状态（供 startPrint 分步重试使用）
     */
    private synchronized void saveSendState(List<byte[]> dataBlocks, int startIndex) {
        // Stores the list itself, not a copy, together with the index of the first block still to
        // send.
        pendingChunks = dataBlocks;
        sendIndex = startIndex;
    }

    /**
     * 统一的包发送方法，从指定索引开始循环发送数据包并处理应答。
     * sendData 和 startPrint 都委托到此方法。
     *
     * @param dataBlocks 数据块列表
     * @param startIndex 从第几个数据块开始发送（0-based）
     * @return 已成功确认的数据字节数，没有传输通道时返回 -1
     */
    private synchronized int sendPackets(List<byte[]> dataBlocks, int startIndex) {
        // 1.本地变量（返回包数据）
        int nSend = 0;          // 已发送字节数
        // Sends the blocks from startIndex in order, each framed with the current packetSeq and
        // answered by one reply. An acknowledged reply adds the block length to the result and
        // advances the sequence; an error kind resends the same block with the same sequence, up
        // to 10 retries. No reply, a short write, a printer status error or exhausted retries stop
        // the run and record the resume point. Example: blocks of 100, 100 and 50 bytes where the
        // second gets no reply return 100 and leave sendIndex at 1.
        int nCount = 0;         // 已成功确认的字节数

        // Each run starts with a fresh retry budget, which also clears any count left by the
        // control commands.
        retryCount = 0;

        // 2.包序号如果没有初始化将重新赋予初值
        if (packetSeq < 0) {
            // A negative sequence is replaced by 1 before framing; resetPacketSeq normally leaves
            // it at 0.
            packetSeq = 1;
        }

        // 3.没有指定发送数据将退出
        if (transport == null) {
            // With no transport the result is -1, which neither sendData, startPrint nor the
            // command senders can mistake for a full count.
            return -1;
        }

        // 4.遍历数据块发送包数据（从 startIndex 开始）
        for (int i = startIndex; i < dataBlocks.size(); i++) {
            lastSendFailed = false;
            // 6.构建包起始标志、包序号、数据长度、数据内容
            byte[] frameData = PacketUtil.buildFrame(dataBlocks.get(i), packetSeq);
            nSend = transport.write(frameData);
            // The write must report the block length plus 9 bytes of framing: a 100-byte block
            // needs exactly 109, or the run stops here with code 0x4041 and this block as resume
            // point.
            if (nSend != dataBlocks.get(i).length + 9) {
                // 记录发送失败的当前包状态，保证重试后回到同一包
                saveSendState(dataBlocks, i);
                AppLog.debug("TjmCmdBase-sendData", "-------------- 发送不出去,包序号：" + packetSeq + "包位置：" + i);
                PrinterSettings.logMessage("发送错误");
                PrinterSettings.setErrorCode(0x4041);
                break;
            }
            AppLog.info("TjmCmdBase-sendData", "---------- 发送数据包成功:" + nSend);

            // 5.获取应答包
            List<Packet> receivedPackets = receivePackets(false, 1);
            if (receivedPackets != null && receivedPackets.size() != 0) {
                Packet pack = receivedPackets.get(0);
                // handleDataError has already recorded the code for kinds 0x12 to 0x15 before the
                // retry decision.
                if (!handleDataError(pack)) {
                    if (retryCount < 10) {
                        // Kind 0x14 gets a status check first and a 500 ms pause before the
                        // resend; a printer status error in that reply stops the run instead, with
                        // this block as resume point.
                        if (pack.kind == 0x14) {
                            if (handlePrinterStatus(pack)) {
                                // 打印机状态错误，保存当前包状态，下次 startPrint 从当前包重发
                                lastSendFailed = true;
                                saveSendState(dataBlocks, i);
                                break;
                            } else {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // i-- cancels the loop's i++, so the same block is framed again with the
                        // unchanged packetSeq.
                        retryCount++;
                        // 5.重发同一个包
                        i--;
                        AppLog.debug("TjmCmdBase-sendData", "-------------- 再次发送传输错误的数据包：" + retryCount + "次");
                    } else {
                        // After 10 retries the run stops with this block as resume point, and
                        // lastSendFailed stays false.
                        AppLog.debug("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq + "包位置：" + i);
                        saveSendState(dataBlocks, i);
                        break;
                    }
                } else {
                    // 应答正常，检查打印机状态
                    if (handlePrinterStatus(pack)) {
                        // The printer took this block but reported a status error: the resume
                        // point moves past it and the sequence advances as for a success, yet its
                        // bytes are not added to the result.
                        lastSendFailed = true;
                        // 下一包应使用新序号
                        saveSendState(dataBlocks, i + 1);
                        advancePacketSeq();
                        break;
                    }
                    // A confirmed block resets the counter, so the 10-retry limit applies to each
                    // block separately.
                    retryCount = 0;
                    // 5.发送成功累计总发送字节数
                    nCount += (nSend - 9);
                    // 5.下一个包的标志
                    advancePacketSeq();
                    AppLog.debug("TjmCmdBase-sendData", "-------------- 成功发送,包序号：" + packetSeq + "包位置：" + i);
                    // 5.延时
                    if (delayMs != 0) {
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {    // 5.没有获取到应答包，需要重新发送
                // 记录无应答时的当前包，下次从当前包重发
                saveSendState(dataBlocks, i);
                AppLog.debug("TjmCmdBase-sendData", "-------------- 没有接收到应答,包序号：" + packetSeq + "包位置：" + i);
                // 增加失败提示
                if (PrinterSettings.getErrorCode() == 0xFFFF) {
                    // Only a recorded code of 0xFFFF is replaced, so a code already set inside
                    // receivePackets, such as 1285 for a read failure or 20513 for the 7-second
                    // timeout, is kept.
                    PrinterSettings.setErrorCode(1281);
                }

                PrinterSettings.logMessage("打印机无响应");
                break;
            }
        }

        // 6.中途发送失败次数不为0，则中断后直接结束发送任务，未跑完的保留
        if (retryCount != 0) {
            // retryCount is 0 after this on every path.
            retryCount = 0;
        }

        // 9.处理完成转普通发送
        cacheMode = false;

        // Returns confirmed payload bytes, not framed bytes; cacheMode is cleared before this on
        // every run that got past the transport check.
        return nCount;
    }

    /**
     * 设置传输通道
     */
    public void setTransport(PrinterTransport socket) {
        // Replaces the transport without closing the old one; it is the only way to use a type the
        // constructor does not build, such as the UsbTransport that queryUsbStatus expects.
        this.transport = socket;
    }

    /**
     * 关闭传输通道
     */
    public boolean closeTransport() {
        // Returns the transport's own close result, or false when none is set.
        if (transport != null) {
            return transport.close();
        }
        return false;
    }

    /**
     * 打开连接并决策是否进入双向通讯。
     * <p>
     * switchToBidirectional 成功后内部已手动置位 antiDropEnabled = true。
     * 如果 switchToBidirectional 失败，antiDropEnabled 保持 false，
     * 防丢单相关方法会直接返回 false。
     *
     * @param ifSwitch true  → 连接并切换到双向通讯（antiDropEnabled = true）
     *                 false → 连接但设置 antiDropEnabled = false
     * @return true  → 连接成功（切换双向也成功）
     * false → 连接失败或切换双向失败
     */
    public boolean openAndSwitch(boolean ifSwitch) {
        // 1. 连接 (初始化socket)
        boolean connected = openSocket();

        // 2. 如果需要切换到双向通讯
        if (ifSwitch) {
            // 切换到双向通讯
            if (connected) {    // 仅在 socket 连接成功时才进行切换
                // Switching runs only on a connected socket; a failed switch makes the whole
                // result false and sets code 0x0701.
                connected = switchToBidirectional();
                if (!connected) {
                    PrinterSettings.setErrorCode(0x0701);
                }
                AppLog.info("TJmCmdBase-openTrans", "切换结果：" + connected);
            }
        } else {
            // Choosing not to switch turns the acknowledged mode off, so sendData then writes raw
            // bytes and the other gated methods refuse with 65534.
            antiDropEnabled = false;
        }

        AppLog.info("TJmCmdBase-openTrans", "打开连接结果（socket和切换操作都完成）：" + connected);

        AppLog.debug("tag", "openTrans ->" + connected);

        return connected;
    }

    /**
     * 发送数据前的准备：获取状态、清除缓存、重置包序号、发送开始打印指令
     *
     * @return 准备结果
     */
    public synchronized boolean preSendData() {
        // 0. 判断防丢单功能是否开启
        if (!antiDropEnabled) {
            PrinterSettings.logMessage("未开启防丢单功能，无法使用");
            PrinterSettings.setErrorCode(65534);
            return false;
        }

        // All stage flags are cleared first, so after a failed preSendData, startPrint redoes
        // every stage from the status read on.
        prepared = false;
        readyToPrint = false;
        resetDone = false;
        cacheCleared = false;
        sendStartDone = false;

        // 1. 获取状态
        byte[] status = readStatus();
        // readStatus has already set its own code, 1796 or 65534, when it returns null.
        if (status == null) {
            return false;
        }

        // 2. 解析并处理状态
        PacketStatus packetStatus = PacketUtil.parseStatus(status[0]);
        // Only status[0] is parsed; the first problem found, in the order cover, paper, cutter,
        // unfinished job, sets its code and stops preparation.
        if (packetStatus.coverOpen) { // 上盖打开
            PrinterSettings.logMessage("上盖打开");
            PrinterSettings.setErrorCode(0x6003);
            return false;
        }
        if (packetStatus.paperOut) { // 纸尽
            PrinterSettings.logMessage("纸尽");
            PrinterSettings.setErrorCode(0x6004);
            return false;
        }
        if (packetStatus.cutterError) { // 切刀故障
            PrinterSettings.logMessage("切刀故障");
            PrinterSettings.setErrorCode(0x6005);
            return false;
        }
        if (packetStatus.printing) { // 有未完成的打印任务
            PrinterSettings.logMessage("有未完成的打印任务");
            PrinterSettings.setErrorCode(0x0705);
            return false;
        }
        // Set before the cache is cleared, so a later failure leaves this stage done and
        // startPrint skips the status read.
        readyToPrint = true;

        // 3. 清除缓存
        cacheCleared = clearCache();
        if (!cacheCleared) {
            AppLog.debug("preSendData", "清除不成功");
            return false;
        }

        // 4. 重置包序号
        resetDone = resetPacketSeq();
        if (!resetDone) {
            AppLog.debug("preSendData", "重置不成功");
            return false;
        }

        // 5. 发送开始打印指令
        sendStartDone = sendStartCommand();
        if (!sendStartDone) {
            AppLog.debug("preSendData", "发送开始指令不成功");
        }
        // prepared is true only when all four steps succeeded, since each earlier failure returned
        // before this.
        prepared = sendStartDone;
        return prepared;
    }

    /**
     * 向打印机发送二进制数据。
     *
     * @param dataBytes  要发送的二进制数据
     * @param packetSize 包大小（字节数），不为 0 时数据将拆分为多个包发送
     * @param delay      每发送包之间的延时（毫秒）
     * @return 已成功确认的数据字节数
     */
    public synchronized int sendData(byte[] dataBytes, int packetSize, int delay) {
        // 0. 未开启防丢单功能直接发送原始数据
        if (!antiDropEnabled) {
            // Without the acknowledged mode, up to 10240 bytes go out as one raw write: 10240 is
            // accepted, 10241 returns -1 with code 3. The result is then the transport's write
            // count, not a confirmed count.
            if (dataBytes.length > (1024 * 10)) {
                PrinterSettings.logMessage("数据太大，在10K以内");
                PrinterSettings.setErrorCode(3);
                return -1;
            }

            return writeBytes(dataBytes);
        }

        // Read by sendPackets, which sleeps this many milliseconds after each confirmed block.
        delayMs = delay;
        List<byte[]> datas;
        // packetSize 0 sends the whole array as one block; otherwise ArrayUtils.split cuts it
        // using packetSize.
        if (packetSize == 0) {
            datas = new ArrayList<>();
            datas.add(dataBytes);
        } else {
            datas = ArrayUtils.split(dataBytes, packetSize);
        }

        dataSent = false;
        // cacheMode makes receivePackets skip frameSize 32 replies during this run; sendPackets
        // turns it off when it returns.
        cacheMode = true;

        // 直接调用统一的 sendPackets，从索引 0 开始
        int result = sendPackets(datas, 0);

        // dataSent needs every byte confirmed: for 1000 bytes a result of 768 leaves it false, and
        // the next startPrint resends from the saved block.
        if (result == dataBytes.length) {
            dataSent = true;
        }

        return result;
    }

    /**
     * 执行发送任务
     *
     * @return 发送任务结果
     */
    public synchronized boolean startPrint() {
        // 0. 判断防丢单功能是否开启
        if (!antiDropEnabled) {
            PrinterSettings.logMessage("未开启防丢单功能，无法使用");
            PrinterSettings.setErrorCode(65534);
            return false;
        }

        // Each call does one step: preparation while prepared is false, otherwise the resend of
        // unsent blocks while dataSent is false, otherwise the prepare command and status poll. A
        // Wi-Fi transport is closed and reopened first after a 500 ms pause, a Bluetooth one is
        // opened only when isConnected reports it down, and any other transport is used as it is.
        if (transport instanceof WifiTransport) {
            transport.close();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean reopened = openSocket();

            if (!reopened) {
                PrinterSettings.logMessage("打印机连接失败");
                return false;
            }
        } else if (transport instanceof BluetoothTransport) {
            if (!isConnected()) {//当前还未连接
                boolean connected = openSocket();
                if (!connected) {
                    PrinterSettings.logMessage("打印机连接失败");
                    return false;
                }
            }
        }

        // ── 阶段1: preSendData 未完成，执行捕获+重置+发送开始 ──
        if (!prepared) {
            // 1.1 捕获+准备 阶段
            if (!readyToPrint) {
                // If the last recorded code is 0x0705, as set when a status read found an
                // unfinished job, the cache is cleared and the prepare command sent, then a
                // 1-second pause comes before the status is read again.
                if (PrinterSettings.getErrorCode() == 0x0705) {
                    if (!cacheCleared) {
                        cacheCleared = clearCache();   // 清除缓存
                        if (!cacheCleared) return false;
                    }
                    statusOk = sendPrepareCommand();
                    if (!statusOk) return false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 1.2 获取状态
                byte[] status = readStatus();
                // A failed read replaces readStatus's own code with 0x7041.
                if (status == null) {
                    PrinterSettings.setErrorCode(0x7041);
                    readyToPrint = false;
                    return false;
                }

                // 1.3 解析状态类型
                PacketStatus packetStatus = PacketUtil.parseStatus(status[0]);

                // 1.4 处理状态类型
                if (packetStatus.coverOpen) { // 上盖打开
                    PrinterSettings.logMessage("上盖打开");
                    PrinterSettings.setErrorCode(0x6003);
                    readyToPrint = false;
                    return false;
                } else if (packetStatus.paperOut) { // 纸尽
                    PrinterSettings.logMessage("纸尽");
                    PrinterSettings.setErrorCode(0x6004);
                    readyToPrint = false;
                    return false;
                } else if (packetStatus.cutterError) { // 切刀故障
                    PrinterSettings.logMessage("切刀故障");
                    PrinterSettings.setErrorCode(0x6005);
                    return false;
                } else if (packetStatus.printing) { // 当前还有未完成的打印任务
                    PrinterSettings.logMessage("有未完成的打印任务");
                    PrinterSettings.setErrorCode(0x0705);
                    readyToPrint = false;
                    return false;
                } else {
                    readyToPrint = true;
                }
            }

            // 1.5 清除缓存
            if (!cacheCleared) {
                // Each remaining step runs only while its flag is false, so a retry starts at the
                // first unfinished one; failures of clearCache and resetPacketSeq replace their
                // codes with 0x0703 and 0x4071.
                cacheCleared = clearCache();
                if (!cacheCleared) {
                    PrinterSettings.setErrorCode(0x0703);
                    return false;
                }
            }

            // 1.6 重置包序号
            if (!resetDone) {
                resetDone = resetPacketSeq();
                if (!resetDone) {
                    PrinterSettings.setErrorCode(0x4071);
                    return false;
                }
            }

            // 1.7 发送开始打印指令
            if (!sendStartDone) {
                sendStartDone = sendStartCommand();
                if (!sendStartDone) return false;
            }

            // Stage 1 ends here and returns true without sending print data; the next call moves
            // on to stage 2.
            prepared = true;
            return true;
        }

        // ── 阶段2: preSendData 已完成，sendData 未完成，发送剩余数据 ──
        if (!dataSent) {
            // pendingChunks holds whatever the last sendPackets run that stopped part way was
            // sending, which can also be a prepare or start command; with none, stage 2 fails
            // without sending.
            if (pendingChunks != null) {
                int resumeIndex = sendIndex;
                int result = sendPackets(pendingChunks, resumeIndex);
                int totalToSend = 0;
                // The expected total covers only the blocks from the resume point on, as it was
                // before sendPackets could move sendIndex.
                for (int i = resumeIndex; i < pendingChunks.size(); i++) {
                    totalToSend += pendingChunks.get(i).length;
                }
                // Example: blocks of 100, 100 and 50 bytes resumed at index 1 expect 150; a result
                // of 150 marks the data sent.
                if (result == totalToSend) {
                    dataSent = true;
                    return true;
                }
                // 发送失败，返回 false，调用方可重试
                dataSent = false;
                return false;
            }
            dataSent = false;
            return false;
        }

        // ── 阶段3: preSendData + sendData 已完成，等待打印完成 ──
        if (printFinished) {
            // Once a poll has seen printing finish, later calls return true at once; only
            // waitUntilPrinted clears this flag.
            return true;
        }

        // ── 阶段3.1: 重新发送准备指令（如果之前未成功发送）──
        if (!statusOk) {
            packetSeq = savedSeq;// 必须恢复包序号，才能正常使用后续方法
            statusOk = sendPrepareCommand();
            if (!statusOk) {
                // The sequence stored for the next attempt steps back one when the prepare run
                // stopped after advancing it: with packetSeq 8 and lastSendFailed true, the next
                // call resends with 7.
                savedSeq = lastSendFailed ? packetSeq - 1 : packetSeq;
                return false;
            }
        }

        // ── 阶段3.2: 等待打印完成（60秒轮询）──
        if (!readyToPrint) {
            // Up to 61 reads one second apart, i from 0 to 60; if printing is still reported after
            // the last one, the method returns true.
            for (int i = 0; i <= 60; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] status = readStatus();
                if (status == null) {
                    readyToPrint = false;
                    printFinished = false;
                    return false;
                }
                PacketStatus packetStatus = PacketUtil.parseStatus(status[0]);
                // printing false ends the wait; printError then turns it into a failure with code
                // 0x0801, although printFinished is already true.
                if (packetStatus.printing == false) {
                    // 打印完成
                    readyToPrint = true;
                    printFinished = true;
                    if (packetStatus.printError) {
                        PrinterSettings.logMessage("打印途中出现错误");
                        PrinterSettings.setErrorCode(0x0801);
                        return false;
                    }
                    break;
                } else {
                    // 状态给出其他错误
                    if (packetStatus.paperOut) {
                        PrinterSettings.logMessage("纸尽");
                        PrinterSettings.setErrorCode(0x6004);
                        return false;
                    } else if (packetStatus.coverOpen) {
                        PrinterSettings.logMessage("上盖打开");
                        PrinterSettings.setErrorCode(0x6003);
                        return false;
                    } else if (packetStatus.cutterError) {
                        PrinterSettings.logMessage("切刀故障");
                        PrinterSettings.setErrorCode(0x6005);
                        return false;
                    } else if (packetStatus.overheat) {
                        PrinterSettings.logMessage("打印机过热");
                        PrinterSettings.setErrorCode(0x6006);
                        return false;
                    }
                }
                if (i == 60) {
                    AppLog.debug("finishSendData", "正在打印");
                    break;
                }
            }
        }
        return true;
    }

    /**
     * 同步版本：阻塞等待打印机打印完成。
     *
     * @return true 表示打印完成或超时仍在打印，false 表示打印过程中出现错误
     */
    public synchronized boolean waitUntilPrinted() {
        // 0. 判断防丢单功能是否开启
        if (!antiDropEnabled) {
            PrinterSettings.logMessage("未开启防丢单功能，无法使用");
            PrinterSettings.setErrorCode(65534);
            return false;
        }

        // Clears the stage-3 flags so the prepare command and the poll run on every call, whereas
        // startPrint skips them once they are done.
        printFinished = false;
        statusOk = false;
        readyToPrint = false;

        // 确保连接有效
        if (!isConnected()) {
            // Reopens only when isConnected reports the transport down; a null transport fails
            // openSocket with code 1.
            boolean connected = openSocket();
            if (!connected) {
                PrinterSettings.logMessage("打印机连接失败");
                return false;
            }
        }

        // 1. 重新发送准备指令
        statusOk = sendPrepareCommand();
        if (!statusOk) {
            // Same sequence bookkeeping as startPrint stage 3.1, so the next call resends the
            // prepare command with the right number.
            savedSeq = lastSendFailed ? packetSeq - 1 : packetSeq;
            return false;
        }

        // 2. 循环读取状态判断是否完成(60s超时)
        for (int i = 0; i <= 60; i++) {
            // Same 61-step poll as startPrint stage 3.2, checking paper, cover, cutter and
            // overheat in that order while printing is reported.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] status = readStatus();
            if (status == null) {
                readyToPrint = false;
                printFinished = false;
                return false;
            }
            PacketStatus packetStatus = PacketUtil.parseStatus(status[0]);
            if (packetStatus.printing == false) {
                // 打印完成
                readyToPrint = true;
                printFinished = true;
                if (packetStatus.printError) {
                    PrinterSettings.logMessage("打印途中出现错误");
                    PrinterSettings.setErrorCode(0x0801);
                    return false;
                }
                break;
            } else {
                // 状态给出其他错误
                if (packetStatus.paperOut) {
                    PrinterSettings.logMessage("纸尽");
                    PrinterSettings.setErrorCode(0x6004);
                    return false;
                } else if (packetStatus.coverOpen) {
                    PrinterSettings.logMessage("上盖打开");
                    PrinterSettings.setErrorCode(0x6003);
                    return false;
                } else if (packetStatus.cutterError) {
                    PrinterSettings.logMessage("切刀故障");
                    PrinterSettings.setErrorCode(0x6005);
                    return false;
                } else if (packetStatus.overheat) {
                    PrinterSettings.logMessage("打印机过热");
                    PrinterSettings.setErrorCode(0x6006);
                    return false;
                }
            }
            if (i == 60) {
                AppLog.debug("finishSendData", "正在打印");
                break;
            }
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        this.transport = null;
        pendingData = null;
        super.finalize();
    }

    public byte[] renderBitmap(Bitmap bitmap) {
        return null;
    }

    public byte[] readStatus() {
        // Sends the 3-byte status command in a frame with second byte 0x13 and returns the payload
        // of a frameSize 32 reply, whose first byte callers pass to PacketUtil.parseStatus.
        // Returns null with code 1796 when no such reply comes, and null with 65534 when the
        // acknowledged mode is off.
        byte[] data = null;                 // 返回数据
        // 0. 判断防丢单功能是否开启
        if (!antiDropEnabled) {
            PrinterSettings.logMessage("未开启防丢单功能，无法使用");
            PrinterSettings.setErrorCode(65534);
            return null;
        }
        // 1.本地变量
        Random seqRandom;
        // 2.本地变量
        byte[] output;
        // 3.保存全局变量包序号
        seqRandom = new Random();
        // Same random-sequence swap as the other control commands; every recursive retry restores
        // the data sequence first, and the end of the method restores it on all other paths.
        savedSeq = packetSeq;

        // 4.设置全局变量包序号（随机生成0-253的包序号）
        packetSeq = seqRandom.nextInt(254);

        // 4.数据字节
        byte[] statusCode = new byte[]{(byte) 0x10, (byte) 0x04, (byte) 0x10};

        // 5.数据字节长度
        output = new byte[12];

        // 6.包头标志
        output[0] = (byte) 0x1A;
        output[1] = (byte) 0x13;

        // 7.包序号
        output[2] = (byte) packetSeq;

        // 8.数据长度
        output[3] = (byte) 0x07;
        // 7 = 3 payload bytes + 4 CRC bytes, for a 12-byte frame.
        output[4] = (byte) 0x00;

        // 9.包数据
        for (int i = 0; i < 3; i++) {
            output[5 + i] = statusCode[i];
        }

        // 10.校验
        CRC32 CRC32Value = new CRC32();
        try {
            CRC32Value.update(output, 0, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long checkSum = CRC32Value.getValue();
        output[8] = (byte) (checkSum & 0xFF);
        output[9] = (byte) ((checkSum >> 8) & 0xFF);
        output[10] = (byte) ((checkSum >> 16) & 0xFF);
        output[11] = (byte) ((checkSum >> 24) & 0xFF);

        // 11.数据传输
        int sendData = transport.write(output);

        // 12.接受应答包
        if (sendData == 12) {
            int time = 0;
            // The loop body runs exactly once.
            while (++time <= 1) {// 只接收一次应答
                List<Packet> packageDatas = receivePackets(false, 1);
                if (packageDatas == null || packageDatas.size() == 0) {
                    PrinterSettings.logMessage("打印机无响应");
                } else {
                    for (Packet pack : packageDatas) {
                        // A status reply also resets the shared retryCount, so the next control
                        // command starts with a full retry budget.
                        if (pack.frameSize == 32) {
                            data = pack.payload;
                            retryCount = 0;
                        } else if (pack.frameSize == 25) {
                            if (pack.kind == 0x16 && retryCount < 3) {
                                // A resend, up to 3 times like the errors below. Returning early
                                // skips the restore below, so the data sequence goes back first
                                // and the resend saves it again.
                                retryCount++;
                                packetSeq = savedSeq;
                                return readStatus();
                            } else if (pack.kind == 0x12) {
                                // 数据包错误
                                // 处理步骤：
                                //  1.如果次数未到3次
                                //  ①次数+1
                                //  ②发送上一条数据
                                //  2.如果次数到3次
                                if (retryCount < 3) {
                                    retryCount++;
                                    //  ②发送上一条数据
                                    packetSeq = savedSeq;
                                    return readStatus();
                                } else {
                                    //  ①提示
                                    PrinterSettings.logMessage("数据包错误");
                                    break;
                                }
                            } else if (pack.kind == 0x13) {
                                // 数据校验错误
                                // 处理步骤：
                                //  1.如果次数未到3次
                                //  ①次数+1
                                //  ②发送上一条数据
                                //  2.如果次数到3次
                                if (retryCount < 3) {
                                    retryCount++;
                                    //  ②发送上一条数据
                                    packetSeq = savedSeq;
                                    return readStatus();
                                } else {
                                    //  ①提示
                                    PrinterSettings.logMessage("数据校验错误");
                                    break;
                                }
                            } else if (pack.kind == 0x14) {
                                // 接收缓冲区满
                                // 处理步骤：
                                //  1.如果次数未到3次
                                //  ①次数+1
                                //  ②发送上一条数据
                                //  2.如果次数到3次
                                if (retryCount < 3) {
                                    retryCount++;
                                    //  ②发送上一条数据
                                    packetSeq = savedSeq;
                                    return readStatus();
                                } else {
                                    //  ①提示
                                    PrinterSettings.logMessage("接收缓冲区满");
                                    break;
                                }
                            } else if (pack.kind == 0x15) {
                                // 接收数据超时
                                // 处理步骤：
                                //  1.如果次数未到3次
                                //  ①次数+1
                                //  ②发送上一条数据
                                //  2.如果次数到3次
                                if (retryCount < 3) {
                                    retryCount++;
                                    //  ②发送上一条数据
                                    packetSeq = savedSeq;
                                    return readStatus();
                                } else {
                                    //  ①提示
                                    PrinterSettings.logMessage("数据接收超时");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            PrinterSettings.logMessage("发送错误");
        }
        // Code 1796 covers no reply, a short write, exhausted retries and replies that match no
        // branch.
        if (data == null) {
            PrinterSettings.setErrorCode(1796);
        }

        // 12. 恢复包序号
        packetSeq = savedSeq;
        return data;
    }

    // 缓存模式：接收应答时忽略类型为32的回执
    private boolean cacheMode = false;

    public int readBytes(byte[] data) {
        // Polls the transport up to 11 times, 500 ms apart, and returns the first positive count;
        // otherwise it returns the last read's result, or 0 with no transport. An interrupted
        // sleep does not count as an attempt.
        int nReceive = 0;     //返回实际所读的字节数据
        if (transport != null) {
            int i = 0;
            while (i <= 10) {
                nReceive = transport.read(data, true);

                if (nReceive > 0) {
                    break;
                }
                try {
                    Thread.sleep(500);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return nReceive;
    }

    /**
     * 发送数据包
     *
     * @param dataBytes 发送的数据
     */
    public synchronized int writeBytes(byte[] dataBytes) {
        // Raw write with no framing and no reply; 0 when no transport is set.
        if (transport != null) {
            return transport.write(dataBytes);
        } else {
            return 0;
        }
    }

    /**
     * 通过 USB 控制传输读取打印机状态字节。
     *
     * @param timeout 超时（毫秒）
     * @return 状态字节，非 USB 传输或读取失败时返回 null
     */
    public byte[] queryUsbStatus(int timeout) {
        // Answers only when setTransport supplied a UsbTransport, since the constructor never
        // builds one; every other setup gets null.
        if (transport instanceof UsbTransport) {
            return ((UsbTransport) transport).queryStatus(timeout);
        }
        return null;
    }

    /**
     * 不经过包封装直接发送指令查询打印机类型。
     *
     * @return 类型码，失败返回 -1
     */
    public int queryTypeDirect() {
        // Sends an unframed command carrying 4 random seed bytes and expects a reply whose bytes 2
        // to 5, read little-endian, equal the CRC32 of the seed. Byte 1, compared as a signed
        // byte, must be at least 4, and byte 0 is returned as the type code. Failures return -1
        // with code 1281 (nothing written or fewer than 2 bytes read), 1029 (byte 1 below 4) or
        // 1282 (short reply or wrong checksum).
        byte[] data = new byte[128];
        Random random = new Random();
        // 随机种子
        byte[] keyValue = new byte[4];
        for (int i = 0; i <= 3; i++) {
            // Each seed byte is the low 8 bits of a random 0 to 254 value times the current time
            // in milliseconds.
            keyValue[i] = (byte) (Math.abs(random.nextInt(255)) * System.currentTimeMillis() % 256L);
        }
        byte[] cmd = {0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04, keyValue[0], keyValue[1], keyValue[2], keyValue[3], 0x1B, 0x1D, 0x1F};

        // 校验值只根据随机种子计算
        CRC32 CRC32Value = new CRC32();
        try {
            CRC32Value.update(keyValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long checkValue = CRC32Value.getValue();

        // Sent through the synchronized writeBytes; 800 ms pass before readBytes starts polling
        // for the reply.
        int sendData = writeBytes(cmd);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (sendData > 1) {
            int nReceive = readBytes(data);
            if (nReceive >= 2) {
                byte status = data[0];
                if (data[1] >= 0x04) {
                    if (nReceive >= 6) {
                        // Assembled least significant byte first: reply bytes 78 56 34 12 give
                        // 0x12345678, compared with the long CRC value of the seed.
                        long checkSum = (data[2] & 0xFFL) + ((data[3] & 0xFFL) << 8) + ((data[4] & 0xFFL) << 16) + ((data[5] & 0xFFL) << 24);
                        if (checkSum == checkValue) {
                            if (nReceive > 9) {
                                int dataLen = nReceive - 9;
                                byte[] showCmdByte = new byte[dataLen];
                                for (int i = 0; i < dataLen; i++) {
                                    showCmdByte[i] = data[i + 9];
                                }
                                new String(showCmdByte);
                            }
                            // status is a signed byte, so type codes from 0x80 up come back as
                            // negative ints.
                            return status;
                        } else {
                            PrinterSettings.setErrorCode(1282);
                            return -1;
                        }
                    } else {
                        PrinterSettings.setErrorCode(1282);
                        return -1;
                    }
                } else {
                    PrinterSettings.setErrorCode(1029);
                    return -1;
                }
            } else {
                PrinterSettings.setErrorCode(1281);
                return -1;
            }
        } else {
            PrinterSettings.setErrorCode(1281);
            return -1;
        }
    }

    /**
     * The same seed check as queryTypeDirect, but sent inside a type-0x16 frame under a
     * random sequence. The frame CRC covers bytes 0 to 8, while the expected reply checksum is the
     * CRC of the seed bytes only.
     */
    public int queryType() {
        // 6.定义返回包数据
        Random random = new Random();
        byte[] keyValue;                 // 返回数据
        // 6.随机种子
        keyValue = new byte[4];
        // Seed bytes are built the same way as in queryTypeDirect.
        for (int i = 0; i <= 3; i++) {
            keyValue[i] = (byte) (System.currentTimeMillis() * (Math.abs(random.nextInt(255))) % 256);
        }

        // 3.保存全局变量包序号
        savedSeq = packetSeq;

        // 4.设置全局变量包序号（随机生成0-253的包序号）
        packetSeq = random.nextInt(254);

        // 7.数据长度
        byte[] cmd = new byte[13];

        // 8.包头标志
        cmd[0] = (byte) 0x1A;
        // Second byte 0x16, and the length 8 = 4 seed bytes + 4 CRC bytes, for a 13-byte frame.
        cmd[1] = (byte) 0x16;

        // 9.包序号
        cmd[2] = (byte) packetSeq;

        // 10.数据字节长度
        cmd[3] = (byte) 0x08;
        cmd[4] = (byte) 0x00;

        // 11.随机种子
        cmd[5] = keyValue[0];
        cmd[6] = keyValue[1];
        cmd[7] = keyValue[2];
        cmd[8] = keyValue[3];

        // 12.校验
        CRC32 CRC32Value = new CRC32();
        try {
            CRC32Value.update(cmd, 0, 9);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long crc32V = CRC32Value.getValue();

        CRC32 CRC32Value2 = new CRC32();
        try {
            // A second CRC over just the 4 seed bytes at offset 5 is the value the reply must
            // echo; only the first CRC goes into the frame.
            CRC32Value2.update(cmd, 5, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long checkValue = CRC32Value2.getValue();

        cmd[9] = (byte) (crc32V & 0xFF);
        cmd[10] = (byte) ((crc32V >> 8) & 0xFF);
        cmd[11] = (byte) ((crc32V >> 16) & 0xFF);
        cmd[12] = (byte) ((crc32V >> 24) & 0xFF);

        // 1.写Socket
        int sendData = 0;
        if (transport != null) {

            sendData = transport.write(cmd);
        } else {
            // packetSeq has already been replaced at this point, so it is restored first.
            packetSeq = savedSeq;
            return -1;
        }

        // A write of anything but all 13 bytes returns -1 with code 1029.
        if (sendData == 13) {
            boolean answered = false;
            Packet statusPacket = null;
            int time = 0;
            // Runs once; receivePackets never returns null, so an empty list just skips the for
            // loop.
            while (++time <= 1) {
                List<Packet> packColl = receivePackets(false, 1);

                // Only replies with frameSize 32 are considered. A 0x16 reply recurses with a new
                // seed and sequence. A later frame of another kind clears answered but keeps any
                // status frame already found.
                for (Packet message : packColl) {
                    if (message.frameSize == 32) {
                        if (message.kind == 0x16) {                // 要求重发
                            packetSeq = savedSeq;
                            return queryType();
                        } else if (message.kind == 0x11) {         // 状态应答
                            statusPacket = message;
                            answered = true;
                        } else {
                            answered = false;
                        }
                    }
                }
                if (answered) {
                    break;
                }
            }
            // The data sequence is restored and, when a status reply came, advanced one step, so
            // the next data frame uses a new number.
            packetSeq = savedSeq;
            if (answered) {
                advancePacketSeq();
            }
            if (statusPacket != null) {
                if (statusPacket.kind != 0x11) {
                    PrinterSettings.setErrorCode(1029);
                    return -1;
                }
                byte[] payload = statusPacket.payload;
                if (payload == null) {
                    PrinterSettings.setErrorCode(1029);
                    return -1;
                }
                int dataLen = payload.length;
                // Needs at least 6 payload bytes and a second byte of at least 4 as a signed
                // value; then the little-endian checksum in bytes 2 to 5 must match the seed CRC,
                // and payload[0] is returned as a signed byte.
                if (dataLen >= 6 && !(payload[1] < 0x04)) {
                    long checkSum = (payload[2] & 0xFFL) + ((payload[3] & 0xFFL) << 8) + ((payload[4] & 0xFFL) << 16) + ((payload[5] & 0xFFL) << 24);
                    if (checkSum == checkValue) {
                        int dataLen2 = dataLen - 9;
                        if (dataLen2 > 0) {
                            byte[] showCmdByte = new byte[dataLen2];
                            for (int i = 0; i < dataLen2; i++) {
                                showCmdByte[i] = payload[i + 9];
                            }
                            String show = new String(showCmdByte);
                        }

                        return payload[0];
                    } else {
                        PrinterSettings.setErrorCode(1282);
                        return -1;
                    }
                } else {
                    PrinterSettings.setErrorCode(1282);
                    return -1;
                }
            } else {
                PrinterSettings.setErrorCode(1281);
                return -1;
            }
        } else {
            PrinterSettings.setErrorCode(1029);
            return -1;
        }
    }

    /**
     * 判断 Socket 连接是否有效。
     *
     * @return true 表示 socket 已连接且有效，false 表示已断开或尚未连接
     */
    public boolean isConnected() {
        // False when no transport is set; otherwise the transport's own answer.
        if (transport != null) {
            return transport.isConnected();
        }
        return false;
    }

    // ==================== 双向通讯指令 ====================

    /**
     * 发送准备指令（1B 1D 1E 05 07 1B 1D 1F）
     */
    private synchronized boolean sendPrepareCommand() {
        List<byte[]> cmd = new ArrayList<>();
        cmd.add(buildPrepareCommand());
        // True only when sendPackets confirms all 8 bytes of the one-block list; since it is a
        // sendPackets run, a stop here also replaces pendingChunks and sendIndex with this
        // command.
        return sendPackets(cmd, 0) == buildPrepareCommand().length;
    }

    /**
     * 发送开始打印指令（1B 1D 1E 05 06 1B 1D 1F）
     */
    private synchronized boolean sendStartCommand() {
        // Same check as sendPrepareCommand, with the start command as the only block.
        List<byte[]> cmd = new ArrayList<>();
        cmd.add(buildStartCommand());
        return sendPackets(cmd, 0) == buildStartCommand().length;
    }

    /**
     * 返回准备指令（大小:8）。
     */
    private byte[] buildPrepareCommand() {
        // The prepare and start commands differ only in byte 4, 0x07 here and 0x06 for start; each
        // goes out as the payload of a data frame, not as a raw write.
        byte[] cmd = new byte[8];
        cmd[0] = (byte) 0x1B; cmd[1] = 0x1D; cmd[2] = 0x1E; cmd[3] = 0x05;
        cmd[4] = 0x07;
        cmd[5] = (byte) 0x1B; cmd[6] = 0x1D; cmd[7] = 0x1F;
        return cmd;
    }

    /**
     * 返回开始指令（大小:8）。
     */
    private byte[] buildStartCommand() {
        byte[] cmd = new byte[8];
        cmd[0] = (byte) 0x1B; cmd[1] = 0x1D; cmd[2] = 0x1E; cmd[3] = 0x05;
        cmd[4] = 0x06;
        cmd[5] = (byte) 0x1B; cmd[6] = 0x1D; cmd[7] = 0x1F;
        return cmd;
    }
}
