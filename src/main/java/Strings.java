/**
 * Localized UI text table.
 */
public final class Strings {
    /**
     * Looked up by message number. Entry 0 is a placeholder, and menu entries list items that each
     * end in a newline. Most long texts begin with a newline, so their body starts on the second
     * line. The table holds button labels, credits, about and help text, a story intro, score
     * captions, level names, sound on and off labels, and a six-item purchase list. Each purchase
     * has a prompt, and matching titles follow the prompts. The last two entries report message
     * sending and its failure. Empty entries keep later indices in place.
     */
    public static final String[] messages =
            {"0",
                    "继续\n新游戏\n分数\n帮助\n选项\n退出\n",
                    "继续\n总数\n选项\n退出\n",
                    "选择",
                    "退出",
                    "是",
                    "否",
                    "确定",
                    "取消",
                    "返回",
                    "下一步",
                    "菜单",
                    "菜单",
                    "完成",
                    "跳过",
                    "声音\n制作人员\n关于\n",
                    "开",
                    "关",
                    "更改",

                    "\nExampleSoft出品\n\n游戏设计:\n样例游戏工作室\n\n汉化组\n程序经理：李四\n程序：王五\n测试经理：赵六\n测试：孙七\n美工：周八\n",
                    "制作人员",

                    "\n开发商:\nExampleSoft公司\n客服电话:\n000-00000000\n客服EMAIL:\nsupport@contact.example\n",
                    "",
                    "关于",

                    "\n应用规则\n\nGBA经典游戏重现手机荧屏\n\n应用使用说明\n\n哥俩好大冒险（正传）基于样例著名GBA电视游戏开发。可爱的小熊班卓，克服艰难险阻，营救被邪恶女巫格伦特抓走了好朋友小鸟卡祖。巧妙的关卡设计让您的冒险之旅刺激而又充满乐趣。生动的音乐，活泼的造型让您体验动作游戏巅峰之作。\n\n按键说明\n\n2，4，6，8或上下左右控制主角移动\n5键跳跃 *键对话或攻击 #音乐开关\n",

                    "帮助",

                    "\n自从女巫格伦特被击败已经有两个月了。在格伦特从她的城堡坠落后，她被埋藏在她坠落的那个地方的地底下，等着她的姐妹来救她，直到今天这个特殊的日子…",
                    "总数",
                    "没有分数",
                    "总分：",
                    "时间奖励：",
                    "环行山",
                    "环行坡",
                    "环行沼泽",
                    "金符神殿",
                    "蜂房",
                    "悬崖农场",
                    "农场高地",
                    "布鲁格尔海滩",
                    "邪恶魔法海湾",
                    "格伦特采石场",
                    "采石场高地",
                    "斯皮勒海港",
                    "斯皮勒港口",
                    "斯皮勒储藏室",
                    "冰冻炉",
                    "寒风裂口",
                    "格伦特实验室",
                    "巫婆要塞",
                    "",
                    "载入中",
                    "声音开",
                    "声音关",
                    "",
                    "",
                    "",
                    "1 血量恢复\n2 增加蜂巢\n3 购买普通蛋\n4 购买冰蛋\n5 购买火蛋\n6 增加音符\n",
                    "继续",
                    "上传积分",
                    "复活",

                    "\n血量不多了，怎么继续游戏啊？没关系，您可以选择血量恢复继续进行游戏。血量恢复2元。\n",
                    "\n试试增加蜂巢吧，它可以提升您的血量上限，使您在游戏中坚持的更久，试试吧，2元。\n",
                    "\n\n\n一次购买5个，每次2元。\n",
                    "\n试试增加音符吧，它可以让您换取更多的技能，更好的完成游戏，试试吧，\n100个2元。\n",
                    "\n想要继续挑战吗？后面的关卡更精彩，它将带给您无穷的快乐，试试吧！关卡开启2元。\n",
                    "\n发送您的成绩，参加排名，即可赢得每月及季度年度玩家俱乐部大奖。上传积分2元。\n",
                    "\n真可惜，您死亡了，但没关系，您可以选择复活继续游戏，复活2元。\n",
                    "血量恢复",
                    "增加蜂巢",
                    "购买普通蛋",
                    "购买冰蛋",
                    "购买火蛋",
                    "增加音符",
                    "关卡开启",
                    "上传积分",
                    "复活",
                    "\n\n短信发送中\n\n请等待...\n",
                    "\n\n\n短信发送失败\n"
            };

}
