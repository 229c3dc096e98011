package app.print.jolimark;

/**
 * 打印命令集类
 */
public class PrintCommands {

    // 0D 0A
    // 换行
    public static final byte[] LINE_FEED = new byte[]{0x0D, 0x0A};

    // 1C 26
    // 进入汉字模式
    public static final byte[] CHINESE_MODE_ON = new byte[]{0x1C, 0x26};

    // 1C 2E
    // 退出汉字模式
    public static final byte[] CHINESE_MODE_OFF = new byte[]{0x1C, 0x2E};

    // 1B 40
    // 初始化（恢复默认性）
    public static final byte[] INITIALIZE = new byte[]{0x1B, 0x40};

    // 1C 76 01
    // 打开执行止口与页尽头的标志
    public static final byte[] FLAG_ON = new byte[]{0x1C, 0x76, 0x01};

    // 1C 76 00
    // 关闭执行止口与页尽头的标志
    public static final byte[] FLAG_OFF = new byte[]{0x1C, 0x76, 0x00};

    // 1B 28 55 01 00 14
    // 指定垂直基本坐标
    public static final byte[] SET_UNIT = new byte[]{
            0x1B, 0x28, 0x55, 0x01, 0x00, 0x14
    };

    // 1B 28 43 02 00 E0 03
    // 指定页长
    public static final byte[] SET_PAGE_SIZE = new byte[]{
            0x1B, 0x28, 0x43, 0x02, 0x00, -32, 0x03
    };
}
