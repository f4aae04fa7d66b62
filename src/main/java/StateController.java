/*
 * Runs the SMS request flow from static RequestTask flags on each tick and returns a screen state
 * code. Input -70000 handles the active request of the current kind without sending anything.
 * Input 8 builds the message for that kind and sends it on a new thread. The ready and pending
 * flags each act after a 20-tick wait kept in one shared counter, applying stat rewards, world
 * setup or returns. The text dialog's scroll is clamped at the end of every call.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 游戏状态控制器。
 * 管理菜单模式（ScreenState.variant）下的异步SMS请求状态、结算逻辑。
 */
public final class StateController {

    /** 子状态：0=普通, 1=结算后返回 */
    public static int subState = 0;
    /** 待定标志 */
    public static int pendingFlag = 0;
    /** 每20帧触发一次检测 */
    private static int frameCounter = 0;
    /** 结算 bonus */
    public static int bonus = 0;

    // ========== GameData 持久化字段 ==========
    public static boolean world8Unlocked = false;
    /**
     * Set when a kind 5 request finishes on the ready path, chosen by pendingChoice 1, 2 or 3 in
     * declaration order. They are saved to the GameData record as three booleans.
     */
    public static boolean world11Unlocked = false;
    public static boolean world14Unlocked = false;
    /** 玩家选择的解锁项（1/2/3） */
    public static int pendingChoice = 0;

    /**
     * 游戏状态 tick。
     * @param tick 输入码；-70000 与 8 触发请求处理
     * @return 新的游戏状态
     */
    public static int update(int tick) {
        // SMS 回调通道（tick == -70000 时触发）
        if (tick == -70000 && RequestTask.active) {
            // 分支1: kind 1-4
            if (RequestTask.kind >= 1 && RequestTask.kind <= 4) {
                // Kinds 1 to 4 give no reward on this path: the request is dropped, the menu
                // cursor resets and state 18 is returned.
                RequestTask.active = false;
                ScreenState.cursor = 0;
                return 18;
            }
            // 分支2: kind 5，按选择设置关卡后开始
            else if (RequestTask.kind == 5) {
                RequestTask.active = false;
                // Each choice maps to a fixed world setup; e.g. choice 2 sets events A=2, B=6,
                // D=11. With choice 0, the previously stored values are applied unchanged.
                if (pendingChoice == 1) {
                    pendingChoice = 0;
                    GameWorld.pendingEventA = 1;
                    GameWorld.pendingEventB = 8;
                    GameWorld.pendingEventD = 8;
                } else if (pendingChoice == 2) {
                    pendingChoice = 0;
                    GameWorld.pendingEventA = 2;
                    GameWorld.pendingEventB = 6;
                    GameWorld.pendingEventD = 11;
                } else if (pendingChoice == 3) {
                    pendingChoice = 0;
                    GameWorld.pendingEventA = 2;
                    GameWorld.pendingEventB = 5;
                    GameWorld.pendingEventD = 14;
                }
                // Events C and E are passed as already stored; only A, B and D can change above.
                GameWorld.setWorldState(
                    GameWorld.pendingEventA,
                    GameWorld.pendingEventB,
                    GameWorld.pendingEventC,
                    GameWorld.pendingEventD,
                    GameWorld.pendingEventE);
                return 6;
            }
            // 分支3: kind 6
            else if (RequestTask.kind == 6) {
                RequestTask.active = false;
                // subState 1 marks a kind 6 request that came from a kind 7 settlement. That case
                // clears stat 1, releases the world and returns 15; otherwise it returns 7.
                if (subState == 1) {
                    subState = 0;
                    Player3.setStat(1, 0);
                    GameWorld.initialized = false;
                    GameWorld.releaseWorld();
                    return 15;
                }
                subState = 0;
                return 7;
            }
            // 分支4: kind 7，转为 kind 6 并计算结算 bonus
            else if (RequestTask.kind == 7) {
                // Kind 7 becomes a kind 6 score submission, and active stays true so a later tick
                // 8 sends it. bonus is a tenth of the StatsPanel total; e.g. 12345 gives 1234.
                RequestTask.kind = 6;
                subState = 1;
                bonus = StatsPanel.computeTotal() / 10;
                ScreenState.variant = 7;
                TextUtil.lines = TextUtil.wrapMessage(65);
                TextUtil.postMessage(58, 9);
            }
        }

        // 发送请求（tick == 8 时触发）
        if (tick == 8 && RequestTask.active) {
            // Shows message 76 with both soft-key labels cleared while the send starts.
            TextUtil.lines = TextUtil.wrapMessage(76);
            TextUtil.postMessage(0, 0);
            // One shared RequestTask is created on first use and reset for each later send.
            if (RequestTask.instance == null)
                RequestTask.instance = new RequestTask();
            else
                RequestTask.instance.reset();
            RequestTask t = RequestTask.instance;
            // Each kind sends a fixed body built from App's channel and game ID: kinds 2 to 4
            // share one body and kinds 1 and 5 another. Kind 6 appends bonus, and any other kind
            // sends nothing before the thread starts.
            switch (RequestTask.kind) {
                case 1:
                    t.send(App.smsNumber, new StringBuffer("BXBY20 ").append(App.smsChannel).append(App.smsGameId).append(" IF12").toString());
                    break;
                case 2:
                    t.send(App.smsNumber, new StringBuffer("BXBY20 ").append(App.smsChannel).append(App.smsGameId).append(" IF3").toString());
                    break;
                case 3:
                    t.send(App.smsNumber, new StringBuffer("BXBY20 ").append(App.smsChannel).append(App.smsGameId).append(" IF3").toString());
                    break;
                case 4:
                    t.send(App.smsNumber, new StringBuffer("BXBY20 ").append(App.smsChannel).append(App.smsGameId).append(" IF3").toString());
                    break;
                case 5:
                    t.send(App.smsNumber, new StringBuffer("BXBY20 ").append(App.smsChannel).append(App.smsGameId).append(" IF12").toString());
                    break;
                case 6: // 提交 bonus
                    t.send(App.smsNumber, new StringBuffer("BXSC20 ").append(App.smsChannel).append(App.smsGameId).append(" ").append(bonus).toString());
                    break;
                case 7:
                    t.send(App.smsNumber, new StringBuffer("BXBY20 ").append(App.smsChannel).append(App.smsGameId).append(" IF5").toString());
                    break;
            }
            // The send runs off the tick thread. Clearing active stops later ticks with input 8
            // from sending the same request again.
            new Thread(t).start(); // 启动发送线程
            RequestTask.active = false;
        }

        // 待处理状态检测 (每20帧)
        if (RequestTask.ready && ++frameCounter >= 20) {
            RequestTask.ready = false;
            frameCounter = 0;
            System.out.println(RequestTask.kind);
            if (RequestTask.kind == 1) {
                // Rewards: kind 1 copies stat 2 into stat 1, kind 2 adds 4 to stat 5, kind 4 adds
                // 100 to stat 3. Each resets the cursor and returns 6.
                Player3.setStat(1, Player3.stats[2]);
                ScreenState.cursor = 0;
                return 6;
            } else if (RequestTask.kind == 2) {
                Player3.setStat(5, Player3.stats[5] + 4);
                ScreenState.cursor = 0;
                return 6;
            } else if (RequestTask.kind == 3) {
                // Kind 3 adds 5 to stat 13, 14 or 15 for menu variants 2, 3 or 4. Any other
                // variant gets nothing but still returns 6.
                if (ScreenState.variant == 2)
                    Player3.setStat(13, Player3.stats[13] + 5);
                else if (ScreenState.variant == 3)
                    Player3.setStat(14, Player3.stats[14] + 5);
                else if (ScreenState.variant == 4)
                    Player3.setStat(15, Player3.stats[15] + 5);
                ScreenState.cursor = 0;
                return 6;
            } else if (RequestTask.kind == 4) {
                Player3.setStat(3, Player3.stats[3] + 100);
                ScreenState.cursor = 0;
                return 6;
            } else if (RequestTask.kind == 5) {
                // 设置对应解锁标志并写入 GameData
                if (pendingChoice == 1) {
                    pendingChoice = 0;
                    world8Unlocked = true;
                } else if (pendingChoice == 2) {
                    pendingChoice = 0;
                    world11Unlocked = true;
                } else if (pendingChoice == 3) {
                    pendingChoice = 0;
                    world14Unlocked = true;
                }
                // The three flags form one record: it is added when the store is empty, otherwise
                // record 1 is overwritten. Failures are only logged, and the world setup below
                // runs either way.
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore("GameData", true);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bo);
                    try {
                        dos.writeBoolean(world8Unlocked);
                        dos.writeBoolean(world11Unlocked);
                        dos.writeBoolean(world14Unlocked);
                        dos.flush();
                        if (rs.getNumRecords() == 0)
                            rs.addRecord(bo.toByteArray(), 0, bo.size());
                        else
                            rs.setRecord(1, bo.toByteArray(), 0, bo.size());
                    } catch (Exception ex) {
                        logError(ex.toString());
                    }
                    rs.closeRecordStore();
                } catch (Exception e2) {
                    logError(e2.toString());
                }
                // On this path events A, B and D are applied as they were stored earlier, without
                // choosing them from pendingChoice.
                GameWorld.setWorldState(
                    GameWorld.pendingEventA,
                    GameWorld.pendingEventB,
                    GameWorld.pendingEventC,
                    GameWorld.pendingEventD,
                    GameWorld.pendingEventE);
                return 6;
            } else if (RequestTask.kind == 6) {
                if (subState == 1) {
                    subState = 0;
                    Player3.setStat(1, 0);
                    GameWorld.initialized = false;
                    GameWorld.releaseWorld();
                    return 15;
                }
                subState = 0;
                return 7;
            } else if (RequestTask.kind == 7) {
                // Kind 7 acts only when pendingFlag is 1. It then sets nextEventTick to
                // Integer.MAX_VALUE - 16, copies stat 2 into stat 1 and returns 6; otherwise the
                // call falls through.
                if (pendingFlag == 1) {
                    pendingFlag = 0;
                    System.out.println("111");
                    GameWorld.nextEventTick = Integer.MAX_VALUE - 16;
                    Player3.setStat(1, Player3.stats[2]);
                    return 6;
                }
            }
        }
        // SMS 进行中消息检测 (每20帧)
        if (RequestTask.pending) {
            // While pending, message 77 is shown on every tick with both labels cleared.
            TextUtil.lines = TextUtil.wrapMessage(77);
            TextUtil.postMessage(0, 0);
            // Because the ready check may already have advanced the shared counter this tick, it
            // can step twice per tick when both flags are set.
            if (++frameCounter >= 20) {
                RequestTask.pending = false;
                frameCounter = 0;
                System.out.println(RequestTask.kind);
                if (RequestTask.kind >= 1 && RequestTask.kind <= 4) {
                    ScreenState.cursor = 0;
                    return 18;
                } else if (RequestTask.kind == 5) {
                    if (pendingChoice == 1) {
                        pendingChoice = 0;
                        GameWorld.pendingEventA = 1;
                        GameWorld.pendingEventB = 8;
                        GameWorld.pendingEventD = 8;
                    } else if (pendingChoice == 2) {
                        pendingChoice = 0;
                        GameWorld.pendingEventA = 2;
                        GameWorld.pendingEventB = 6;
                        GameWorld.pendingEventD = 11;
                    } else if (pendingChoice == 3) {
                        pendingChoice = 0;
                        GameWorld.pendingEventA = 2;
                        GameWorld.pendingEventB = 5;
                        GameWorld.pendingEventD = 14;
                    }
                    GameWorld.setWorldState(
                        GameWorld.pendingEventA,
                        GameWorld.pendingEventB,
                        GameWorld.pendingEventC,
                        GameWorld.pendingEventD,
                        GameWorld.pendingEventE);
                    return 6;
                } else if (RequestTask.kind == 6) {
                    if (subState == 1) {
                        subState = 0;
                        Player3.setStat(1, 0);
                        GameWorld.initialized = false;
                        GameWorld.releaseWorld();
                        return 15;
                    }
                    subState = 0;
                    return 7;
                } else if (RequestTask.kind == 7) {
                    // Re-arms the request as kind 6, so the next tick with input 8 sends the bonus
                    // submission.
                    RequestTask.active = true; // 重新激活请求
                    RequestTask.kind = 6;
                    subState = 1;
                    bonus = StatsPanel.computeTotal() / 10;
                    ScreenState.variant = 7;
                    TextUtil.lines = TextUtil.wrapMessage(65);
                    TextUtil.postMessage(58, 9);
                }
            }
        }
        // 方向键控制文本对话框滚动
        if ((KeyInput.head & 4) != 0)
            TextUtil.scrollY -= 4;
        else if ((KeyInput.head & 8) != 0)
            TextUtil.scrollY += 4;
        // Scrolling stops once the last line fits above the bar, with lineHeight+10 kept free.
        // E.g. 20 lines of 12 px with barY 189 give 240-167=73. Shorter text makes maxScroll
        // negative, and the clamp below leaves 0.
        int totalH = TextUtil.lines.length * SpriteSheet.lineHeight, maxScroll = totalH - (SoftKeyCanvas.barY - SpriteSheet.lineHeight - 10);
        if (TextUtil.scrollY > maxScroll)
            TextUtil.scrollY = maxScroll;
        if (TextUtil.scrollY < 0)
            TextUtil.scrollY = 0;
        // 0 is returned when no branch above chose a new state.
        return 0;
    }

    /**
     * Null is ignored; other messages go to standard error after a "Msg: " prefix.
     */
    private static void logError(String msg) {
        if (msg == null)
            return;
        System.err.println(new StringBuffer("Msg: ").append(msg).toString());
    }
}
