/*
 * Holds the game's static strings and shared resources: built-in message and help texts,
 * per-screen text tables loaded from .lng resource files, common softkey buttons, and per-kind
 * sprite data. loadAllTexts fills the text tables through loadTextFile and readStrings. The typed
 * getters read those tables through textAt, which turns a missing table, a bad index or a null
 * entry into an empty string. loadResources fills one slot of the four image and data arrays from
 * a single .pkg package named by folderPrefixes. The static initializers run on first use of the
 * class and build the buttons from the screen size at that moment.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GameTexts {

    /* static text */
    public static String defaultTag;

    static {
        GameTexts.defaultTag = "all";
    }

    /**
     * Entries are addressed only by position, so inserting or reordering one shifts every later
     * index.
     */
    public static String[] messages = new String[] {
         "未知错误，可能是tag参数没传来，或者是数据库连接错误！"
        ,"登录成功！祝您玩的愉快！"
        ,"注册成功！感谢您对我们的支持！"
        ,"您的密码已成功修改，请妥善保管！"
        ,"对不起，用户名与密码不符，请重新填写！"
        ,"对不起，该用户名不存在，请重新填写！"
        ,"对不起，该用户名已被注册，请重新填写！"
        ,"用户名或者密码长度不符，请将用户名和密码长度设定在6-16之间！"
        ,"密码长度错误，请将密码长度设定在6-16之间！"
        ,"用户名由字母和数字构成，请重新填写"
        ,"密码由字母和数字构成，请重新填写"
        ,"修改失败！原密码填写错误，请重新填写！"
        ,"连接错误！"
        ,"连接服务器失败，请重试！"
        ,"您的生日中的年份应在1900~之间！"
        ,"您的生日中的月份应在1~12之间！"
        ,"您的生日中的天数应在1~之间！"
        ,"您的昵称最多由10个字母或5个汉字组成，且不可为空！"
        ,"客户端已经有新版本，版本号为："
        ,"此帐号他人正在使用或请在15秒后再试。"
        ,"对不起！该昵称已被人使用,请重新填写！"
        ,"对不起！您输入的密码与确认密码不一致，请重新输入！"
        ,"，请下载最新版本，否则游戏不能继续，下载地址为："
        ,"密码长度不符，请将密码长度设定在6-16之间！"
        ,"用户名长度不符，请将用户名长度设定在6-16之间！"
        ,"，请下载最新版本，下载地址为："
        
        ,"，您现在要下载吗？"
        ,"某人使用相同的帐号登录，您与系统断开连接！"
        ,"该帐号由于某种原因被封，详情请与客服联系！"
        ,"为非法名称，请重新输入！"
        ,"资源下载失败，请重新登陆！"
    };

    /**
     * Stays null until loadAllTexts or loadTextFile(0) runs, and getMenuText does not guard
     * against that.
     */
    public static String[] menuTexts; 
    /**
     * Holds question and answer pairs: even indices are questions and the following odd index is
     * the answer, giving 10 pairs in 20 entries.
     */
    public static final String[] helpTexts = new String[] {
         "1、如何扩充宠物小屋和百宝箱的容量？"
        ,"购物中心的赛鲁班负责升级。"
        ,"2、附件中可以同时邮寄宠物和物品吗？"
        ,"不可以同时邮寄。"
        ,"3、已经装备的技能卡还能卸下来吗？"
        ,"怪宝贝习得技能后，该技能不能卸下，但可用新技能替换已习得的技能。"
        ,"4、我的邮件可以保存多久？"
        ,"无论已经收取在邮箱还是暂存在服务器的信，保存期限都是30天，之后将被系统删除。"
        ,"5、朋友寄给我的物品我怎么没收到？"
        ,"带附件的邮件在附件被收取前会在您的邮箱中保留24小时，过期后将退回给发件人。"
        ,"6、背包装满的情况下获得物品怎么办？"
        ,"会通过邮件附件发送给您，在研究所的邮箱中接收该物品。"
        ,"7、怎么和大家一起聊天？"
        ,"#键进入聊天操作，7键快捷发送内容。"
        ,"8、如何查看他人信息？"
        ,"在公共场所中按0键会列出与玩家在同一地区内的玩家，选择查看信息。"
        ,"9、交易或邀请时显示对方忙碌是什么意思？"
        ,"这表示对方正在进行战斗或者交易等不便于立刻回复您的活动。"
        ,"10、为什么我带有主宠还是无法接任务？"
        ,"携带自己生成的宠物才能接任务，宠物属性中的生成者ID标示着该宠物的生成者是谁。"
        
    };
    public static String[] playCenterTexts;
    public static String[] friendTexts;
    private static String[] missionTexts;
    /** friend.lng indices of the notice dialog of the map scenes. */
    public static int noticeTitle = 71, noticeText = 72;
    /**
     * Starts as an empty array rather than null, so getRoomText returns "" before loading. A
     * failed read can later replace it with null, which textAt also handles.
     */
    private static String[] roomTexts = new String[0];
    public static byte kindZero = 0, kindOne = 1, kindTwo = 2, kindThree = 3, kindFour = 4, 
                       kindNine = 9, kindTen = 10, kindEleven = 11, kindTwelve = 12, 
                       kindThirteen = 13, kindFourteen = 14;
    private static String[] trainCenterTexts = new String[0];
    public static byte kindZeroB = 0, kindOneB = 1, kindTwoB = 2, kindThreeB = 3, kindFourB = 4, 
                       kindFiveB = 5, kindSixB = 6, kindSevenB = 7, kindEightB = 8, kindNineB = 9,
                       kindTenB = 10, kindElevenB = 11, kindTwelveB = 12, 
                       kindEighteen = 18, kindNineteen = 19, kindTwenty = 20, kindTwentyOne = 21;	
    public static String[] pkCenterTexts = new String[0];
    private static String[] combatRoomTexts = new String[0];
    public static byte COMBAT_WAIT_START = 0, COMBAT_WAIT_ROUND = 1, COMBAT_RESULT_TITLE = 2, COMBAT_COST_TOO_HIGH = 3, COMBAT_WIN_TEXT = 6,
                       COMBAT_LOSE_TEXT = 7, COMBAT_FLEE_TITLE = 9, COMBAT_HP_LABEL = 10, COMBAT_MP_LABEL = 11,
                       COMBAT_CLEAR_BUTTON = 12, COMBAT_FIGHT_BUTTON = 13, COMBAT_SKILL_LIST_TITLE = 14, COMBAT_COLUMN_ICON = 15,
                       COMBAT_COLUMN_NAME = 16, COMBAT_COLUMN_COST = 17, COMBAT_ROUND_LABEL = 18,COMBAT_POINTS_LABEL = 19, 
                       COMBAT_POINTS_SUFFIX = 20, COMBAT_TIME_LABEL = 21; 
    
    /*** static image data ***/
    public static Image[] pngImages = new Image[50];
    /**
     * Indexed by the same resource index as folderPrefixes. Only the first 20 of the 50 slots can
     * be reached through loadResources.
     */
    public static short[][][] mdatData = new short[50][][];
    public static short[][][] fdatData = new short[50][][];
    public static short[][] pdatData = new short[50][];
    /**
     * Each row is {path prefix, base name}. loadResources builds the package path from both parts
     * and the entry names from the base name alone.
     */
    private static String[][] folderPrefixes = {
        {"/","tooth"},
        {"/","kawayi"},
        {"/","armor"},
        {"/","dragon"},
        {"/","bird"},
        {"/","org"},
        {"/","effect"},
        {"/","player"},
        {"/","homenpc"},
        {"/","shopnpc"},
        {"/","playCenterMan"},
        {"/","tcnpc"},
        {"/","pcnpc"},
        {"/","xsnpc"},
        {"/","senpc"},
        {"/","xmnpc"},
        {"/","hdlbnpc"},
        {"/","citynpc"},
		{"/","ctn_other"},
		{"/","invalid"}};
    /**
     * Per-group counts whose running totals getCountOffset returns; the 9 entries sum to 140.
     */
    public static final byte[] counts = new byte[]{14, 2, 2, 6, 11, 30, 49, 24, 2};
    
    public static String[] homeTexts;
    public static String[] shopTexts;
    public static String[] chatPlayerListTexts;
    public static String[] buttonTexts;
    
    /* common UI texts */
    public static String confirmLabel = "确定"
                   , backLabel    = "返回"
                   , menuLabel    = "菜单"
                   , cancelLabel  = "取消";
    
    /* common UI elements */
    public static Button backButton, confirmButton;
    
    public static Image petAddImage;
    
    /* static initializer */
    static {
        // y = screenHeight - 19 leaves the 18-pixel-high button one pixel above the bottom edge.
        // The screen size is read when this class initializes, so GameScreen must have its
        // dimensions set before then.
        new Button(menuLabel, 0, GameScreen.screenHeight - 18 - 1, 30, 18);
        // x = screenWidth - 31 puts the 30-pixel-wide back button one pixel in from the right
        // edge, opposite the confirm button at x = 0.
        backButton  = new Button(backLabel, GameScreen.screenWidth - 30 - 1, GameScreen.screenHeight - 18 - 1, 30, 18);
        confirmButton = new Button(confirmLabel, 0, GameScreen.screenHeight - 18 - 1, 30, 18);
        petAddImage = Util.loadImage("/petAdd.png");
    }

    /**
     * Each call is independent. readStrings swallows its own errors, so one missing file leaves
     * only that table null and does not stop the others.
     */
    public static void loadAllTexts() {
       loadTextFile((byte)0);loadTextFile((byte)1);loadTextFile((byte)2);loadTextFile((byte)3);loadTextFile((byte)4);loadTextFile((byte)5);
       loadTextFile((byte)6);loadTextFile((byte)11);loadTextFile((byte)7);loadTextFile((byte)8);loadTextFile((byte)9);loadTextFile((byte)10);
       loadTextFile((byte)12);
    }

    /**
     * Maps each kind to one .lng resource and the table it fills; a kind with no branch does
     * nothing.
     */
    private static void loadTextFile(byte kind) {
        if(kind == 0) {
            menuTexts = readStrings("/menu.lng");
        } else if(kind == 1) {
            playCenterTexts = readStrings("/playcenter.lng");
        } else if(kind == 2) {
            friendTexts = readStrings("/friend.lng");
        } else if(kind == 3) {
            GameTexts.roomTexts = readStrings("/room.lng");
        } else if(kind == 4) {
            GameTexts.trainCenterTexts = readStrings("/trainCenter.lng");
        } else if(kind == 5) {
            GameTexts.pkCenterTexts = readStrings("/pkCenter.lng");
        } else if(kind == 6) {
            GameTexts.combatRoomTexts = readStrings("/combatRoom.lng");
        } else if(kind == 7) {
            GameTexts.homeTexts = readStrings("/home.lng");
        } else if(kind == 8) {
            GameTexts.shopTexts = readStrings("/shop.lng");
        } else if(kind == 9) {
            GameTexts.chatPlayerListTexts = readStrings("/chat_playerlist.lng");
        } else if(kind == 10) {
            GameTexts.buttonTexts = readStrings("/button.lng"); 
        } else if(kind == 11) {
            readStrings("/hint.lng");
        } else if(kind == 12) {
            missionTexts = readStrings("/mission.lng");
        }
    }

    /* reads a short count followed by that many UTF strings; null on failure */
    public static String[] readStrings(final String s) {
        String[] array = null;
        try {
            final String folder = "";
            // Drops the first character, so "/menu.lng" becomes "menu.lng", which is passed with
            // an empty folder.
            final String substring = s.substring(1);
            final byte[] data = Util.readBytes(folder, substring);
            final ByteArrayInputStream in = new ByteArrayInputStream(data);
            final DataInputStream dataInputStream = new DataInputStream(in);
            // A negative count throws NegativeArraySizeException, which is caught below, so the
            // method returns null.
            array = new String[dataInputStream.readShort()];
            for (int i = 0; i < array.length; ++i) {
                // The array is already assigned, so if a string read fails partway the method
                // returns it with trailing null entries instead of null.
                array[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {}
        return array;
    }

    public static String getPlayCenterText(int i) {
        return textAt(GameTexts.playCenterTexts, i);
    }

    public static String getFriendText(int i) {
        return textAt(GameTexts.friendTexts, i);
    }
    
    /**
     * Shared bounds and null guard for every table getter except getMenuText; for example, index 5
     * on a 3-entry table yields "".
     */
    private static String textAt(final String[] texts, final int i) {
        if (texts == null || i < 0 || i >= texts.length || texts[i] == null) {
            return "";
        }
        return texts[i];
    }

    public static String getMissionText(final int n) {
        return textAt(GameTexts.missionTexts, n);
    }

    public static String getRoomText(final int n) {
        return textAt(GameTexts.roomTexts, n);
    }
    
    public static String getTrainCenterText(final int n) {
        return textAt(GameTexts.trainCenterTexts, n);
    }
    
    public static String getPkCenterText(final int n) {
        return textAt(GameTexts.pkCenterTexts, n);
    }
    
    public static String getCombatRoomText(final int n) {
        return textAt(GameTexts.combatRoomTexts, n);
    }
    
    /**
     * Returns null when the image cannot be created, after printing the message and name, so
     * callers must check the result.
     */
    public static Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Error: ").append(ex.getMessage()).append(" - ").append(name).toString());
        }
        return image;
    }
    
    public static String getMenuText(final int index) {
        // Indexes directly, unlike the other getters: it throws if menuTexts is still null or the
        // index is out of range.
        return GameTexts.menuTexts[index];
    }
    
    /* 根据类型加载相应的游戏资源 */
    public static void loadResources(final byte index) {
        // For index 3 the row is {"/", "dragon"}, so the package is "/dragon.pkg" and the entries
        // are "dragon.png", "dragon.mdat", "dragon.fdat" and "dragon.pdat". An index above 19 or
        // below 0 throws.
        final String basePath = new StringBuffer().append(GameTexts.folderPrefixes[index][0]).append(folderPrefixes[index][1]).toString();
        final String pngName = new StringBuffer().append(GameTexts.folderPrefixes[index][1]).append(".png").toString();
        final String mdatName = new StringBuffer().append(GameTexts.folderPrefixes[index][1]).append(".mdat").toString();
        final String fdatName = new StringBuffer().append(GameTexts.folderPrefixes[index][1]).append(".fdat").toString();
        final String pdatName = new StringBuffer().append(GameTexts.folderPrefixes[index][1]).append(".pdat").toString();
        final String name = new StringBuffer().append(basePath).append(".pkg").toString();
        // All four loads read from the same package and store into the same slot, replacing
        // whatever an earlier call for this index left there.
        GameTexts.pngImages[index] = Util.loadImage(name, pngName);
        GameTexts.mdatData[index] = Util.loadSequences(name, mdatName);
        GameTexts.fdatData[index] = Util.loadFrames(name, fdatName);
        GameTexts.pdatData[index] = Util.loadShortArray(name, pdatName);
    }
    
    /* sum of the counts that come before the given index */
    public static short getCountOffset(final byte index) {
        short n = 0;
        if (index > 0) {
            // Index 3 sums 14 + 2 + 2 = 18, and index 9 sums all entries to 140. Any index above 9
            // runs past counts and throws. The short total cannot overflow with these values.
            for (int i = 0; i < index; ++i) {
                n += GameTexts.counts[i];
            }
            return n;
        }
        return 0;
    }
}
