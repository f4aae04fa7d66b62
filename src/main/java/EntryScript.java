/**
 * Builds a scripted sequence of entries from the resource with the given id. Each entry can show
 * wrapped dialogue beside an optional portrait, point the view at a tile rectangle, and fire the
 * script's single action. The constructor parses every entry, then applyEntry sets up the entry at
 * index, calling layoutText to place the text box above the soft key bar and runAction when bit 2
 * is set. Because runAction is guarded by actionDone, the skill, stat or entity change happens at
 * most once per script, whether it is reached from applyEntry, release or runOnce. Text missing
 * from the resource falls back to a built-in dialogue table shared between related ids.
 */
public final class EntryScript
{
	/**
	 * Row r serves table id 203 + r, and within a row the string at position i is used for entry i
	 * of the script.
	 */
	private static String[][] dialogues = new String[][]{{"喔哦,好强烈的光!", "非常抱歉打扰你，鼹鼠先生.请问格伦特城堡在哪里?", "格伦特城堡仍在建造中!你是班卓吧.", "是的.", "好吧,我告诉你,不过在旅途中,你需要回忆起那些技巧.顺便说一下,你可以称呼我博兹.首先你要学习背包攻击,我把这个留在下个鼹鼠丘教你,就在这的北方.按*键后我就会出现.还有一件事,记得带10个音符."}, {"一直往北走在下一个鼹鼠丘按*键来叫醒我."}, {"再想想,小家伙.带着10个音符回来."}, {"好的,让我看看音符.", "就在这,博兹.", "好的…你可以用背包攻击了.站着不动,按*键就可以了.", "但是你去神庙之前,为什么不和金乔神使谈谈呢?", "谢谢,博兹!"}, {"怎么使用背包攻击？", "站着不动然后按*键就可以了.你可以攻击左边那些恶心的藤鞭进行练习."}, {"你为什么要打扰伟大的金乔神使？", "很抱歉打扰你,我希望你能帮我找到我的朋友卡祖？", "寻找分散在各地的金乔,并把它们交还给我,我就会揭示金乔的秘密.", "哦…", "班卓.我不能走动，需要你的帮助.", "太神奇了,你竟然没问我就知道我的名字!", "游戏上都写着呢.", "谢谢,神使女士.我马上回来."}, {"金乔是一种长的很像我的神奇物种,不过它的体形较小.在我的左方就有一个."}, {"南方的神庙里有个金符牧师，你最好拜访一下他."}, {"环行山就在北方.不过你最好先拜访一下蜂房。"}, {"金乔回来了,你的奖励来了!"}, {"做的好,你已经解救了环行山所有的金乔!"}, {"你好，大熊.", "你好."}, {"你已经收集了一个金符.金符有着强大的魔法，可以破坏格伦特的符咒.施加在我身上的符咒阻止我去寻找金符,所以我不能阻止她.你已经可以进入悬崖农场了.现在我为你开启这道门."}, {"你需要更多个金符才能打开进入下一个世界通道.", "好的,再见."}, {"你可以进入布鲁格尔海滩了."}, new String[0], {"你可以进入邪恶魔法海滩了.小心，沼泽中绿色的水是非常危险的."}, new String[0], {"你可以进入斯皮勒海港了."}, new String[0], {"你可以进入冰冻炉了."}, new String[0], {"你可以进入巫婆要塞了."}, {"你已经打破了最强大的封条.小心,最危险的东西正等着你"}, {"喂,大熊,你是为了蜂蜜而来的吗?", "你好,蜜蜂小姐.我是班卓.我怎么使用那些蜂巢呢?", "收集你找到的空蜂巢,然后当数量足够的时候我会为你增加生命."}, {"你需要更多的空蜂巢来增加生命.所以呆会见!"}, {"现在让我来为你增加生命了."}, new String[0], new String[0], new String[0], new String[0], {"我已经不能再为你增加生命了,但我很高兴送给你一个饰品."}, {"班卓,带40个音符回来.", "好的,再见."}, {"现在,你可以学习攀爬了.", "看上去不错哦.", "好的.首先找到一些可以爬的东西,然后按向上键或2键就可以了.按5键就可以下来.试着攀爬我后面的梯子,我们在农场后院再见.", "好的,我们那见."}, {"只要按向上键或2键就可以攀爬了.", "谢谢."}, {"可怜的小金乔.格伦特把它们分散到了各个危险的地方."}, {"冰冻炉的冰水和熔岩池比邪恶魔法海湾的沼泽更致命."}, {"格伦特植物很厉害.当你靠近时,他们会挤压你."}, new String[0], {"所有农场的金乔都已经找到了."}, {"你认为可以免费得到这项技巧吗?在你拥有70个音符之前不要让我再看到你.", "我只是想问声好…暴躁的鼹鼠."}, {"好极了.试试这个有用的滚动攻击.按一次方向键后快速按*号键就能够可以了.", "太棒了,博兹."}, {"滚动攻击只要按一次方向键后快速按*号键就能够可以了."}, {"布鲁格尔海滩上的金乔是黄色的."}, {"你不游泳是不可能去海滩的,是吗?"}, {"一些布鲁格尔对于格伦特来说太老了以至于不能被送去奴隶采石场工作…不过还是有一些年轻的."}, new String[0], {"当格伦特开启防护罩时,她是无敌的."}, {"很抱歉,班卓,你必须带着卡祖一起来."}, {"带给我140个音符"}, {"所以,你和你的朋友..", "他在看着我们中的哪个,班卓?", "卡祖!我想他在和我说话.", "你是怎么知道的?", "他的右眼正看着我呢.", "但他的左眼正看着我啊!", "卡祖,我听不见他在说些什么!", "…教你怎么在空中滑行.", "你没看到吗?他头也不转地看着海峡!", "跳起后按一次方向键再按5或确认键就可以展开翅膀."}, {"跳起后按一次方向键再按5或确认键就可以展开翅膀."}, new String[0], {"怎么啦,班祖,你那长着羽毛的朋友没有给你足够的音符来学习蓝蛋攻击吗?", "我感到很抱歉.", "去取得170个音符吧!"}, {"按0键切换到蛋发射模式,按*键发射一个蛋."}, new String[0], {"如果想得到训练,给我取120个音符来."}, {"有一些传送垫可以到达格伦特，站在上面按*键就可以了。", "谢谢你，博兹。"}, {"要使用传送垫,站在上面按*键."}, new String[0], {"卡祖!见到你真是太高兴了!我以为格伦特把你变成怪物了呢…", "我很好,班卓。我们要结束那个老家伙的计划!"}, new String[0], new String[0], {"在我教你冰蛋技巧前你要集满280个音符."}, {"没有什么比满载的闪闪音符更让人喜欢了.", "我想他有幸看到了…", "要使用这些冰蛋,按1或7键切换模式.现在你必须小心,卡祖,我可不想这些东西粘在你的舌头上.", "小心,在你回洞的路上我可不会给你冰蛋.", "那不是非常好,卡祖."}, {"怎么来发射冰蛋?", "你被冻坏了脑子吗?只要按1或7键选择冰蛋.就能够冷却那些格伦特蠢蛋团伙."}, {"如果想得到训练,给我取320个发亮的玩意来."}, {"你带了足够的音符?好的,这是诀窍:格伦特的细菌将吸取你的生命.尽快抖落掉它们."}, {"格伦特的细菌将吸取你的生命.尽快抖落掉它们."}, {"这儿的金乔很隐蔽."}, {"阿哦"}, {"如果我有翅膀的话就不会遇到这么多麻烦事了."}, {"阿哦"}, {"我认为格伦特已经发疯了."}, {"阿哦"}, {"你要学习新技巧吗?", "是的,博兹.", "尽快得到400个音符."}, {"我简直不敢相信自己的眼睛.", "我打赌这不是你第一次这样.", "把卡祖调整成蛋发射模式,按1或7号键选择火焰蛋,然后发射.", "非常感谢,博兹."}, {"把卡祖调整成蛋发射模式,然后按1或7号键选择火焰蛋,按*键发射."}, {"冰冻炉的金乔都是蓝色的."}, {"格伦特在她家时是最强大的."}, {"格伦特的傀儡在这寒冷的天气里看上去没什么问题."}, {"阿哦"}, {"由于你找到金乔的贡献,我觉得你有足够的勇气去面对格伦特."}, {"有3种不同的蜂巢可以恢复生命.有的可以恢复一定生命，有的需要你来选择恢复的数量."}, {"你捡到一个空蜂巢.把它带到环行山附近的蜂房."}, {"你发现了一个金乔!去找金乔神使,她会告诉你详细的东西."}, {"你刚刚发现了一窝蛋.它会增加你的攻击范围."}, {"被俘的布鲁格尔是最好的,\n他们整天不停的工作.", "现在我捕获了卡祖,\n班卓,我可以剁碎他.", "看,班卓在这儿,没有卡祖.\n毫无疑问你是很弱的.\n你不能伤害到我.\n我希望你已经写了遗嘱."}, {"卡祖看上去有点痛苦,\n她应该是我的重量级的打手.", "既然卡组呆在班卓的旁边,我将对她造成伤害.", " "}, {"一模一样的.", "该结束这场游戏了,我的胜利将是非常辉煌的,当我统治了一切,你的生命就结束了."}, {"我的失败令人惊讶,\n太阳就在我的眼睛里!", "我最好把我的装备升级,\n我低估了这只熊."}, {"这个装备真不怎么样,\n有几个小洞，它沉下去了.\n但是当我在我的城堡遇到你,\n我将不再犹豫,我会用尽全力.", "", "", ""}, {"啊!不可能,我的计划破灭了!"}, {"卡祖,整理一下房间，我去清理烤肉架."}, {"呼,呼…\n班卓,快把卡祖找回来!\n格伦特回来了,要绑架你的好朋友来实施她邪恶的计划!\n太晚了,女巫来了!"}, {"现在我抓住了你的朋友.抓紧了,卡祖,我们很快就回到过去."}, {"我们不能让格伦特把她带走!我们要在糟糕的事情发生之前把卡祖找回来!"}, {"我可以用强大的魔法.把你送到格伦特的时代.你要得试着找到鼹鼠的祖先和古老的金符.他们会帮助你...希望魔法没有太多副作用!"}, new String[0], {"好的,卡祖,我们破坏了格伦特的计划.现在她被击败,我们也要离开了。"}, {"班卓和卡祖干的漂亮,但没有曼波的帮助是不行的! "}, {"曼波希望符咒是对的!是“去,来,你来”,还是“你来,去,来”!"}, {"看来小家伙使的最后一个符咒不是很对.", "班卓!金乔最后都获得了自由.", "格伦特已经走了,我们收复了家园!非常感谢,班卓和卡祖!", "班卓,卡祖.感谢你们.", "这儿就和过去一样,没有什么改变,并且未来一片光明!庆幸一切没有对曼波产生影响."}, {"耶…耶…耶…!"}, {"终于到家了!我们终于完成了一个游戏."}};
	private short argument;
	private byte actionType;
	/**
	 * Set by the first runAction call whatever the action type, so every later call does nothing.
	 */
	private boolean actionDone;
	/**
	 * Set at construction only when the script has no entries; runOnce then skips the action.
	 */
	public boolean finished;
	byte count;
	/**
	 * Bit 0 marks text, bit 1 a view move and bit 2 the action; applyEntry clears bit 1 when the
	 * entry's type does not match the world type.
	 */
	byte[] flags;
	byte[] portraits;
	private String[] texts;
	private byte[] types;
	private byte[] leftTiles;
	private byte[] topTiles;
	private byte[] rightTiles;
	private byte[] bottomTiles;
	/**
	 * Starts at 0, so construction applies the first entry.
	 */
	int index;
	/**
	 * Text of the current entry split to fit wrapWidth; layoutText reads the line at lineIndex and
	 * the one after it.
	 */
	String[] lines;
	int lineLength;
	int nextLineLength;
	int charPos;
	int lineIndex;
	int leftPad;
	int textY;
	private int portraitWidth;
	private int portraitHeight;
	int charLimit;
	int contentY;
	private int wrapWidth;
	private int leftMark;
	int lineLimit;
	int secondLineY;
	private int rightMark;
	/**
	 * Stays -1 until an entry with bit 1 is applied, then holds a pixel coordinate of the target
	 * rectangle.
	 */
	public int left;
	public int top;
	int right;
	int bottom;
	int state;
	int stage;
	private int pad;
	int boxY;
	int maxWidth;
	int boxHeight;
	int runCount;
	
	
	public EntryScript(final int id)
	{
		System.out.println(id);
		int table = id;
		final ByteStream stream = new ByteStream(ResourceCache.load(id));
		// several ids share the built-in dialogue table of another id
		if (id == 231 || id == 233) {
			table = 229;
		}
		else if (id == 230 || id == 232) {
			table = 228;
		}
		else if (id == 273) {
			table = 271;
		}
		else if (id == 258) {
			table = 257;
		}
		else if (id == 255 || id == 265 || id == 277) {
			table = 251;
		}
		else if (id == 241 || id == 249 || id == 275 || id == 284) {
			table = 212;
		}
		else if (id == 218 || id == 220 || id == 222 || id == 224) {
			table = 216;
		}
		// Each entry is one flag byte, then a portrait byte and text if bit 0 is set, then a type byte
		// and four tile bytes if bit 1 is set.
		count = stream.readByte();
		System.out.println(count);
		// Count is a signed byte, so a stored value of 128 or more reads as negative and these
		// allocations throw.
		flags = new byte[count];
		portraits = new byte[count];
		texts = new String[count];
		types = new byte[count];
		leftTiles = new byte[count];
		topTiles = new byte[count];
		rightTiles = new byte[count];
		bottomTiles = new byte[count];
		for (int i = 0; i < count; ++i) {
			flags[i] = stream.readByte();
			// bit 0: entry shows text
			if ((flags[i] & 0x1) != 0x0) {
				portraits[i] = stream.readByte();
				texts[i] = stream.readString();
				if (texts[i] == null) {
					// For example, id 231 maps to table 229, so entry 2 without stored text takes
					// row 26, position 2.
					texts[i] = EntryScript.dialogues[table - 203][i];
				}
			}
			// bit 1: entry moves the view to a tile area
			if ((flags[i] & 0x2) != 0x0) {
				types[i] = stream.readByte();
				leftTiles[i] = stream.readByte();
				topTiles[i] = stream.readByte();
				rightTiles[i] = stream.readByte();
				bottomTiles[i] = stream.readByte();
			}
		}
		// The action type and its argument follow the last entry, so they can only be read after
		// every entry is parsed.
		actionType = stream.readByte();
		argument = stream.readShort();
		left = -1;
		top = -1;
		// With no entries nothing is applied and finished is set, so neither release nor runOnce
		// runs the action.
		if (count == 0) {
			finished = true;
		}
		else {
			applyEntry();
		}
	}
	
	void applyEntry() {
		// An entry whose type byte differs from the current world type loses bit 1, so its view
		// move is skipped.
		if (types[index] != GameWorld.worldType) {
			flags[index] &= 0xFFFFFFFD;
		}
		state = 0;
		stage = 0;
		if ((flags[index] & 0x1) != 0x0) {
			// A portrait of -1 means no sprite frame, so the text uses the full width less the 7-pixel
			// margin.
			if (portraits[index] == -1) {
				lineLimit = 3;
				charLimit = 3;
				wrapWidth = SoftKeyCanvas.screenWidth - 7;
			}
			else {
				// The portrait byte selects a frame of sprite sheet 11, and that frame's size
				// decides how much width is left for text.
				final SpriteSheet sheet = SpriteCache.getSprite(11, 0);
				leftPad = 3;
				textY = 3;
				portraitWidth = sheet.frameWidth(portraits[index]);
				portraitHeight = sheet.frameHeight(portraits[index]);
				// For a 40-pixel-wide portrait both limits become 44, and on a 176-pixel screen
				// wrapWidth is 176 - 7 - 40 - 1 = 128.
				charLimit = lineLimit = 3 + portraitWidth + 1;
				wrapWidth = SoftKeyCanvas.screenWidth - 7 - portraitWidth - 1;
			}
			pad = 0;
			maxWidth = SoftKeyCanvas.screenWidth;
			lines = TextUtil.wrapToWidth(texts[index], wrapWidth);
			lineIndex = 0;
			layoutText();
		}
		if ((flags[index] & 0x2) != 0x0) {
			// A tile index maps to its pixel centre with 32-pixel tiles, so tile 3 gives 3 * 32 +
			// 16 = 112; -1 keeps the current camera coordinate on that axis.
			left = ((leftTiles[index] == -1) ? GameWorld.cameraX : ((leftTiles[index] << 5) + 16));
			top = ((topTiles[index] == -1) ? GameWorld.cameraY : ((topTiles[index] << 5) + 16));
			right = ((rightTiles[index] == -1) ? GameWorld.cameraX : ((rightTiles[index] << 5) + 16));
			bottom = ((bottomTiles[index] == -1) ? GameWorld.cameraY : ((bottomTiles[index] << 5) + 16));
			// Only entries that move the view set stage to 6; others keep the 0 set above.
			stage = 6;
		}
		// bit 2: entry triggers the script action
		if ((flags[index] & 0x4) != 0x0) {
			runAction();
		}
	}
	
	void layoutText() {
		charPos = 0;
		// Lines past the end count as length 0, so an odd last line is paired with an empty one.
		lineLength = ((lineIndex < lines.length) ? lines[lineIndex].length() : 0);
		nextLineLength = ((lineIndex + 1 < lines.length) ? lines[lineIndex + 1].length() : 0);
		// Each mark is one line height for a non-empty line and 0 otherwise; together they size
		// the block being centred.
		leftMark = ((lineLength > 0) ? SpriteSheet.lineHeight : 0);
		rightMark = ((nextLineLength > 0) ? SpriteSheet.lineHeight : 0);
		// The box is two lines high plus 6 pixels and sits directly above the soft key bar; with a
		// 12-pixel line height it is 30 pixels tall.
		boxHeight = (SpriteSheet.lineHeight << 1) + 6;
		boxY = SoftKeyCanvas.barY - boxHeight;
		textY = boxY + (boxHeight - portraitHeight) / 2;
		// This centres only the non-empty lines: with both lines present and 12-pixel lines,
		// contentY is boxY + 3 and secondLineY is boxY + 15.
		contentY = boxY + (boxHeight - leftMark - rightMark) / 2;
		secondLineY = contentY + SpriteSheet.lineHeight;
		state = 6;
		// With an empty first line only the second is drawn, so it moves up half a line; with
		// 12-pixel lines contentY is boxY + 9 and secondLineY ends at boxY + 15.
		if (leftMark == 0) {
			secondLineY -= SpriteSheet.lineHeight / 2;
		}
	}
	
	void runAction() {
		if (!actionDone) {
			if (actionType == 1) {
				// Type 1 unlocks the skill whose index is the argument by setting its slot to 1.
				GameWorld.player.skills[argument] = 1;
			}
			if (actionType == 2) {
				Player3.incStat(argument);
			}
			if (actionType == 3) {
				// Type 3 brings back the entity whose spawn id is the argument. The first saved
				// record with that id in slot 6 is restored, then the first live actor with that
				// spawnIndex has bits 1 and 2 of its flags cleared and is sent a packet of kind
				// 48.
				final short id = argument;
				boolean restored = false;
				for (int i = 0; i < GameWorld.savedEntities.size(); ++i) {
					final short[] saved;
					if ((saved = (short[])GameWorld.savedEntities.elementAt(i))[6] == id) {
						restored = true;
						GameWorld.restoreEntity(saved, i);
						break;
					}
				}
				for (int i = 0; i < GameWorld.entities.size(); ++i) {
					final Actor actor;
					if ((actor = (Actor)GameWorld.entities.elementAt(i)).spawnIndex == id) {
						actor.flags &= 0xFFFFFFF9;
						GameWorld.spawnEntity(actor.newPacket((byte)48, 0, 0, 0, true), null, null);
						// A live actor is deferred only when a saved record was also restored in
						// this call.
						if (restored) {
							GameWorld.deferEntity(actor, i);
						}
						break;
					}
				}
			}
			// Marked done even for action types not handled above, so those scripts never change
			// anything here.
			actionDone = true;
		}
	}
	
	/**
	 * A script dropped before its end still runs its action once; an empty script has none.
	 */
	void release() {
		if (count > 0) {
			runAction();
		}
	}
	
	void runOnce() {
		// runCount becomes 2 after the first call, so later calls skip this branch before
		// actionDone is even checked.
		if (!finished && runCount == 0) {
			runAction();
			runCount = 2;
		}
	}
}
