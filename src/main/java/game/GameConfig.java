/*
 * Collects the game's tuning constants as fields of an interface, which Java makes implicitly
 * public, static and final, so a class can read them through the interface name or unqualified by
 * implementing it. No method is declared, so no call order applies. Many tables line up only by
 * count: twelve entries in minimapShifts, highlightRanges, reservedRanges, lapMissions and each
 * group of targetTimes, and six in the colour tables, rankPoints, placeBonuses and each
 * dialogueTable row. A length change to one table should be matched in the tables of equal length.
 */
package game;

import app.util.Geometry;

// ---------------------------------------------------------
// 游戏核心常量与默认配置表
// ---------------------------------------------------------

public interface GameConfig {
    /**
     * Integer division truncates. The smallest value is speedSteerAngle (/180), then shoveAngle (/160),
     * then steerAngle (/150), then leanAngle (/6).
     */
    long shoveAngle = Geometry.PI / 160;
    /**
     * Each angle is a fixed fraction of Geometry.PI, so a change to that constant rescales all
     * four together.
     */
    long steerAngle = Geometry.PI / 150;
    long speedSteerAngle = Geometry.PI / 180;
    /**
     * leanAngle is about thirty times speedSteerAngle (180 / 6), and exactly so only when
     * Geometry.PI divides evenly by 180.
     */
    long leanAngle = Geometry.PI / 6;

    /**
     * Seven rows of eight. Row 0 holds each of 0 to 7 exactly once, while rows 1 to 6 each sum to
     * 100; for example, row 1 is 20 + 20 + 60. A leading zero makes a Java literal octal. Every
     * such literal here is a single digit below 8, so it reads the same as decimal, but 08 would
     * not compile and 010 would mean 8.
     */
    short[][] probabilityTable = {
            {04, 03, 02, 06, 07, 05, 01, 00},
            {00, 20, 00, 20, 00, 60, 00, 00},
            {25, 15, 15, 15, 10, 20, 00, 00},
            {25, 15, 15, 10, 20, 05, 10, 00},
            {20, 05, 15, 10, 25, 00, 25, 00},
            {25, 00, 00, 00, 35, 00, 15, 25},
            {30, 00, 00, 00, 40, 00, 00, 30},
    };

    /**
     * Six values, each fitting in 24 bits, the same count as accentColors, gradientPairs,
     * borderColors and shadowColors.
     */
    int[] colorPalette = {0x69BD43, 0xDB9C45, 0xDEF6FC, 0x92769E, 0x182E2A, 0x2A211C};
    int[] accentColors = {0x31F9FF, 0x00B9FF, 0x13B0FF, 0xBB44DC, 0x1D3B57, 0x201F19};
    /**
     * Twelve shift counts, each either 17 or 18.
     */
    int[] minimapShifts   = {17, 17, 18, 18, 17, 17, 18, 18, 17, 18, 17, 17};
    /**
     * There are twelve entries, as in minimapShifts. Each triple has its start below its end. Empty
     * entries are zero-length arrays rather than null, so a loop over them simply runs zero times.
     */
    int[][][] highlightRanges = {
            new int[0][], {{0x140, 0x182, 0x3B290E}}, {{0x88, 0xB9, 0x3B290E}}, new int[0][],
            new int[0][], {{12, 37, 0xD3E3FF}, {105, 130, 0xD3E3FF}},
            new int[0][], new int[0][],
            {{13, 126, 0x160026}}, {{41, 150, 0x160026}},
            new int[0][], new int[0][]
    };
    /**
     * All twelve entries are zero-length, so every loop over an entry runs zero times.
     */
    int[][][] reservedRanges = {
            new int[0][], new int[0][], new int[0][],
            new int[0][], new int[0][], new int[0][],
            new int[0][], new int[0][],
            new int[0][], new int[0][], new int[0][], new int[0][]
    };
    /**
     * Six pairs with no order between a pair's two values: 0xC59943 is below 0xDFA948, but
     * 0xA67B2D is above 0x876525.
     */
    int[][] gradientPairs = {
            {0xC59943, 0xDFA948}, {0xA67B2D, 0x876525}, {0x6B7D92, 0x607288}, {0x746B91, 0x595173},
            {0x606682, 0x575A77}, {0x5A414A, 0x503B42}
    };
    /**
     * All six pairs hold 0xefefef twice, so any index at either level returns that same value.
     */
    int[][] borderColors = {
            {0xefefef, 0xefefef}, {0xefefef, 0xefefef}, {0xefefef, 0xefefef},
            {0xefefef, 0xefefef}, {0xefefef, 0xefefef}, {0xefefef, 0xefefef}
    };
    /**
     * Each pair repeats one value, so index 0 and index 1 of a pair give the same colour.
     */
    int[][] shadowColors = {
            {0x987031, 0x987031}, {0x694E1D, 0x694E1D}, {0x576576, 0x576576},
            {0x5E5776, 0x5E5776}, {0x3F4B65, 0x3F4B65}, {0x3F2E34, 0x3F2E34}
    };

    /**
     * Two entries, so the only valid indexes are 0 and 1.
     */
    int[] minimapDotColors = {0xff0000, 0x0000ff};
    /**
     * Eight rows of four values. The row sums differ (the first sums to 105, the third to 95), so
     * the columns are not shares of a fixed total.
     */
    int[][] opponentStats = {
            {50, 20, 15, 20},{20, 20, 40, 25},{10, 20, 50, 15},{45, 25, 5, 15},{5, 15, 25, 40},{15, 40, 25, 10},{35, 5, 30, 55}, {20, 50, 15, 5}
    };

    /**
     * 0x8 appears twice, at index 3 and index 6.
     */
    int[] backSpriteOffsets = {0x0, 0x7, 0x2, 0x8, 0x5, 0x12, 0x8, 0xA};


    /**
     * Twelve entries, each a triple followed by a list. The triple's third value equals the
     * entry's own index, its first lies in 0 to 7, and its second lies in 8 to 16. The list holds
     * three, four or five values (entry 11 has five), so a reader must use its length rather than
     * assume three.
     */
    int[][][] lapMissions = {
            {{0x7, 0x9, 0x0}, {0x1e, 10, 15}},
            {{0x4, 0xe, 0x1}, {0x1e, 0x14, 15, 15}},
            {{0x5, 0xb, 0x2}, {0x23, 30, 30}},
            {{0x3, 0xc, 0x3}, {40, 0x19, 0x19}},
            {{0x4, 0x8, 0x4}, {0x14, 0x14, 0x14}},
            {{0x2, 0x10, 0x5}, {40, 30, 0x23}},
            {{0x3, 0xa, 0x6}, {0x19, 0x19, 0x14}},
            {{0x0, 0x10, 0x7}, {0x28, 50, 40}},
            {{0x6, 0xf, 0x8}, {0x14, 0xf, 12}},
            {{0x1, 0xd, 0x9}, {30, 0x16, 15, 16}},
            {{0x0, 0xe, 0xa}, {18, 15, 15, 20}},
            {{0x5, 0x8, 0xb}, {0x19, 0x14, 30, 0x19, 0x19}}
    };

    /**
     * Ten messages, with valid indexes 0 to 9. The last announces that the tutorial is finished,
     * so a new step belongs before it.
     */
    String[] tipMessages = {
            "赛车的行驶是自动的，在行驶的过程中，【方向键左右或数字键4、6】控制着车的转向。尝试控制一下吧。",
            "赛车的行驶中按【方向键下或数字键8】是刹车，也体验一下吧。",
            "穿过路上的星星能给下方的星能槽充能，去获得星星充满星能槽吧。",
            "使用【方向键上或数字键2】可以消耗星启动加速，星能消耗结束的时候会自动结束加速状态。体验一下？",
            "前面地面上箭头是加速装置，开上去体验一下效果吧。",
            "以后地面上还会遇到草地等障碍，有些是减速效果，有些是其他效果，具体可以查看帮助。",
            "在行驶的过程中还会遇到这样带问号的袋子，会随机获得一个道具，去获得一个吧。",
            "现在你获得了一个道具，按【确定键或数字键5】可以使用他。具体道具的功能在帮助中可以查看。",
            "向着下个终点冲刺。",
            "教学模式完毕，欢迎游戏。"
    };


    /**
     * Eight groups of thirteen-value rows, where each row's first value equals its group's index.
     * Values 8 and 9, and values 10 and 11, each form a range, and -1, -1 marks an absent one.
     * Within a group, each range starts one after the previous range ends, and the shared last
     * value is one past the final end. In group 1, for example, the ranges are 170 to 180 and then
     * 181 to 192, and the last value is 193. No range covers that value, and the next group in
     * numeric order starts just above it: group 5 starts at 194.
     */
    int[][][] stageLayouts = {
            {{0x0, 3, 1, 2, 5, 6, 0, 4, 0, 0x13, -1, -1, 0xA9}, {0x0, 3, 1, 2, 5, 6, 4, 4, 20, 30, 0x1f, 0x2f, 0xA9},
                    {0x0, 3, 4, 2, 5, 6, 6, 3, 0x30, 0x39, -1, -1, 0xA9}, {0x0, 3, 4, 2, 5, 6, 10, 3, 0x3a, 0x51, 0x52, 0x5e, 0xA9},
                    {0x0, 3, 4, 2, 7, 6, 8, 2, 0x5f, 0x6a, -1, -1, 0xA9}, {0x0, 3, 4, 2, 7, 6, 2, 1, 0x6b, 0x7a, 0x7b, 0xa8, 0xA9}
            },
            {{1, 0, 3, 2, 5, 6, 1, 3, 0xaa, 180, -1, -1, 0xC1}, {1, 0, 3, 2, 5, 6, 5, 1, -1, -1, 0xb5, 0xc0, 0xC1},},
            {{2, 6, 0, 1, 5, 4, 5, 3, 0x1ae, 0x1ae, -1, -1, 445}, {2, 6, 0, 1, 5, 4, 7, 1, -1, -1, 0x1af, 0x1bc, 445}},
            {{3, 6, 0, 1, 5, 4, 11, 3, 0x1be, 0x1cc, -1, -1, 0x1e9}, {3, 6, 0, 1, 5, 4, 1, 1, -1, -1, 0x1cd, 0x1e8, 0x1e9}},
            {{4, 0, 3, 2, 7, 6, 9, 3, 0xda, 0xe8, -1, -1, 0xfd}, {4, 0, 3, 2, 7, 6, 3, 1, -1, -1, 0xe9, 0xfc, 0xfd}},
            {{5, 0, 3, 4, 2, 6, 7, 3, 0xc2, 0xca, -1, -1, 0xd9}, {5, 0, 3, 4, 2, 6, 11, 1, -1, -1, 0xcb, 0xd8, 0xd9}},
            {{6, 0, 2, 1, 5, 7, 2, 4, 0xfe, 270, -1, -1, 390}, {6, 0, 2, 1, 5, 7, 8, 4, 271, 0x11a, 0x11b, 0x12d, 390}, {6, 0, 2, 1, 5, 4, 4, 3, 0x12e, 313, -1, -1, 390}, {6, 0, 2, 1, 5, 4, 6, 3, 0x13a, 0x146, 0x147, 0x150, 390}, {6, 0, 3, 1, 5, 4, 10, 2, 0x151, 0x15d, -1, -1, 390}, {6, 0, 3, 1, 5, 4, 0, 1, 0x15e, 0x16b, 0x16c, 0x185, 390}},
            {{7, 6, 0, 2, 1, 5, 3, 3, 0x187, 0x199, -1, -1, 0x1ad}, {7, 6, 0, 2, 1, 5, 9, 1, -1, -1, 410, 0x1ac, 0x1ad}}
    };

    /**
     * Six entries, falling from 10 to 3.
     */
    int[] rankPoints  = {10, 8, 7, 5, 4, 3};
    /**
     * Three strictly increasing values.
     */
    int[] difficultyLevels  = {2, 3, 4};
    /**
     * Both this table and rankPoints have six entries and strictly decrease. The final 0
     * here means any value of zero or more reaches at least the last entry.
     */
    int[] placeBonuses    = {600, 300, 150, 120, 60, 0};


    /**
     * Forty-eight rows of six values, sorted by the third value, which runs from 0 to 11 with four
     * rows each. In every block of four, the last row has 0 as its fourth value and the largest
     * fifth and sixth values of its block. For example, block 0 ends with 55 and 14, while its
     * other fifth values are 15, 15 and 13.
     */
    int[][] starMissions = {{0x2, 0xe, 0, 0x30, 0xf, 5}, {4, 9, 0, 0x73, 15, 6}, {5, 12, 0, 0xb0, 13, 4}, {0, 8, 0, 0, 0x37, 14}, {7, 10, 1, 0, 0x19, 5}, {6, 13, 1, 0x60, 30, 8}, {1, 11, 1, 0x100, 30, 7}, {3, 0x10, 1, 0, 0x55, 20}, {1, 10, 2, 0, 30, 7}, {0, 15, 2, 0x70, 0x23, 5}, {7, 0xe, 2, 0xde, 0x23, 7}, {3, 13, 2, 0, 0x69, 0x18}, {2, 8, 3, 5, 30, 6}, {5, 0x10, 3, 0xd3, 0x23, 8}, {4, 12, 3, 0x16d, 0x12, 4}, {6, 11, 3, 0, 90, 20}, {4, 13, 4, 0, 15, 5}, {5, 9, 4, 0x4e, 0x19, 5}, {3, 14, 4, 0xb2, 0x12, 5}, {2, 10, 4, 0, 60, 15}, {6, 8, 5, 4, 20, 4}, {7, 15, 5, 0x39, 0x1c, 5}, {1, 0x10, 5, 120, 0x23, 5}, {0, 12, 5, 0, 110, 14}, {2, 11, 6, 1, 0x16, 7}, {4, 0x10, 6, 0x87, 20, 8}, {3, 9, 6, 0xf4, 0x15, 8}, {1, 12, 6, 0, 70, 0x19}, {7, 8, 7, 0, 0x23, 9}, {0, 13, 7, 0x95, 0x23, 0xb}, {6, 14, 7, 0x174, 0x2d, 10}, {5, 15, 7, 0, 130, 0x21}, {7, 0x10, 8, 0, 0x1b, 7}, {4, 15, 8, 0x4b, 13, 5}, {2, 9, 8, 0x72, 13, 4}, {5, 14, 8, 0, 50, 0x10}, {6, 10, 9, 3, 0x23, 4}, {3, 8, 9, 0x42, 0x1e, 4}, {0, 11, 9, 0x84, 0x19, 4}, {1, 13, 9, 0, 85, 12}, {3, 15, 10, 3, 20, 7}, {1, 14, 10, 0x51, 0x1e, 9}, {0, 10, 10, 0xb8, 0x16, 6}, {6, 0x10, 10, 0, 70, 0x16}, {4, 11, 11, 2, 0x19, 7}, {2, 12, 11, 0x3b, 0x1e, 9}, {5, 9, 11, 0xbd, 15, 5}, {7, 8, 11, 0, 75, 0x16}};


    /**
     * Two rows of three values.
     */
    int[][] storyUnlocks = {{1, 4, 2}, {7, 5, 3}};

    /**
     * Three groups of twelve pairs, the same count of three as difficultyLevels. In every pair the
     * second value exceeds the first, and at each index both values fall from group 0 to group 2;
     * for example, index 0 goes 41990, 28350, 2367.
     */
    int[][][] targetTimes = {{{41990, 129560}, {97280, 297310}, {150870, 452990}, {102750, 320350}, {67250, 204460}, {56300, 189160}, {94170, 284310}, {175470, 535710}, {56040, 171010}, {70560, 221650}, {84100, 257410}, {64940, 206530}}, {{28350, 87450}, {71770, 218200}, {101960, 321560}, {75980, 231110}, {47230, 147430}, {45420, 140990}, {67210, 203980}, {121700, 366210}, {40490, 144010}, {51470, 155880}, {61960, 187030}, {48500, 148710}}, {{2367, 72320}, {58380, 178960}, {84310, 259530}, {60070, 183780}, {36280, 113280}, {34380, 106470}, {54340, 164150}, {96170, 289840}, {31350, 95480}, {39680, 121160}, {46760, 145170}, {38230, 116230}}};
    /**
     * Nine rows, each with exactly six lines. The comma after the last row is legal in a Java
     * array initializer and adds no row.
     */
    String[][] dialogueTable = {
            {   "喜欢我送你的礼物么？",   "嘻嘻，有办法了。",    "再见了，先走一步。",   "不好啦，快跑啊！",    "大家快走吧，别管我啦！",   "这可怎么办啊！"},
            {   "要不要再给你脸上画个乌龟？", "不要急，等等我嘛。", "不好意思啦",          "哇，欺负人……",       "哇，这回没希望了！",      "哇，怎么可以这样！"},
            {   "这就你和是天才选手的差别。", "原来不练习也能超过你。", "梦里好像听到有人叫我。","啊，谁来救救我！",        "你！要赔我青草蛋糕。",   "我不和你玩了! "},
            {   "善于使用道具，才会获得成功。","这是学校之外的教导。", "刚才那个不是我干的。",  "哎呀，是谁这么缺德啊！",     "你们可不能欺负老人家。",   "我！我会加速赶来的。" },
            {   "不好意思打到你了。",      "村长说过要用道具的。",    "我在精神上支持你。",  "难怪刚才我有一种不祥的预感。", "我，我，我好像不行了。",   "啊，我晕了~~"      },
            {   "知道我的厉害了吧！",      "冲啊！冲啊！",       "我是最快的！",     "残酷是现实的见证。",   "有本事别用道具就比速度！",  "哎呀，谁做的？"     },
            {   "老婆，我终于成功了！",    "哈哈，知道本大王的厉害了吧！",   "灰太狼大王来了！都让开！",    "我一定会回来的！",     "可恶的小肥羊！",         "老婆……我又失败了……" },
            {   "哼，真没用。",        "切，我还没用超级无敌平底锅呢","谁敢和我争第一？",  "谁啊？不想活了是吗？",   "哎呀，灰太狼死哪去了？",    "你行！给我等着！！"   },
            {   "哼哼，知道先知的厉害了吧。",    "我要代表正义消灭你。",    "可以崇拜我,但千万别爱上我！", "是谁啊！？画个圈圈诅咒你！", "有没有公德心啊！",       "你们这样是要遭到报应的。" },

    };

}
