/*
 * Holds the running game world in static fields and drives it: loading a level, spawning actors
 * from byte packets, stepping them each tick, scrolling the view and drawing tiles and actors in
 * depth order. initWorld builds the status bars and the 5-byte save header once. loadLevel, or
 * setWorldState, then reads the level header, spawns the player from that header and the level's
 * spawn list, and fills the tile and height caches; saveWorld writes the actors' extra data back
 * and empties the level. runFrame advances one tick: it applies a pending level change or scene
 * phase, runs the dialog, advances and parks actors, looks for exits, eases the camera and
 * animates the bars, after which render draws the frame. Actors that leave the view are parked as
 * short[8] records in savedEntities and respawned from their packet offsets when their box comes
 * back into view.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameWorld {
    /**
     * Value that runFrame returns. Each tick resets it to 0; it becomes 17 when a level change is
     * pending, and resetToTitle, phase 14 and the expired-deadline path set other values.
     */
    public static int gameState;
    /**
     * Makes initWorld run its setup only once. resetToTitle and phase 14 clear it, so the next
     * initWorld call builds everything again.
     */
    public static boolean initialized;
    /**
     * Copy of state byte 0. It picks the level resources at 107, 108, 109 and 110 plus 4 *
     * worldType.
     */
    public static byte worldType;
    /**
     * Size of the height map in 32-pixel cells. It bounds the height cache and the rectangles in
     * computeSurfaces.
     */
    public static byte widthTiles;
    public static byte heightTiles;
    /**
     * Size of the drawn tile layer in 32-pixel tiles. It bounds the view, the tile cache and the
     * visible tile range in render.
     */
    private static byte chunkCols;
    private static byte chunkRows;
    /**
     * Vertical shift, in 32-pixel rows, that setCameraTarget adds when turning world y into screen
     * y.
     */
    private static byte baseRow;
    /**
     * Exit records of 12 bytes each. Bytes 0..2 give the position and 3..5 the extents (an extent
     * of zero makes that axis a plane), byte 6 the target world, 7 the target entry, 8 the stat 6
     * level required, 9..10 the tile that carries the label, and byte 11 must be zero for the exit
     * to trigger.
     */
    public static byte[] exitRecords;
    /**
     * Index of the exit the player entered this tick. It equals the record count when there is
     * none.
     */
    public static int exitIndex;
    /**
     * The player's cell offset along a wide exit. It goes to state byte 2, so the arrival position
     * shifts by that many 32-pixel cells.
     */
    public static byte exitOffset;
    /**
     * Becomes state byte 4 on a level change. A nonzero byte 4 makes loadLevel spawn a type 48
     * actor at the arrival point and set player animation 21.
     */
    public static byte arriveByPad;
    /**
     * True when the level is larger than the view on that axis; otherwise updateCamera centres the
     * view.
     */
    private static boolean canScrollX;
    private static boolean canScrollY;
    /**
     * Top-left corner of the view in world pixels, recomputed by updateCamera.
     */
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Cull rectangle used by isInView. Its left and top lie 32 pixels beyond the view; the width
     * and height are not set in this class.
     */
    static int cullLeft;
    static int cullTop;
    static int cullWidth;
    static int cullHeight;
    /**
     * Window of the tile layer currently held in tileCache, in tiles. Zero sizes force a reload on
     * the next updateTileCache.
     */
    private static byte tileCacheCol;
    private static byte tileCacheRow;
    private static byte tileCacheCols;
    private static byte tileCacheRows;
    /**
     * Window of the height map currently held in bgCache, in cells.
     */
    private static byte bgCol;
    private static byte bgRow;
    private static byte bgCols;
    private static byte bgRows;
    /**
     * Three bytes per cached tile: the base frame, the overlay frame (the high bit of either
     * mirrors it), and a row value used for depth sorting.
     */
    private static byte[] tileCache;
    /**
     * Four bytes per cached height cell: a type byte whose top three bits classify the cell, then
     * four 5-bit heights packed into bytes 1..3.
     */
    private static byte[] bgCache;
    public static Player3 player;
    public static BossActor boss;
    /**
     * Live actors in update order. spawnEntity inserts into it, deferEntity removes, and render
     * indexes into it by position.
     */
    public static Vector entities;
    /**
     * Parked actors, each a short[8] from deferEntity. runFrame restores them by index, walking
     * backwards.
     */
    public static Vector savedEntities;
    /**
     * Cache of SpriteData, at most one per kind. getActorType fills it and saveWorld empties it
     * with each level.
     */
    static Vector actorTypes;
    /**
     * Point the view centres on. It follows the camera in normal play, an open dialog's pan point,
     * or the point set by scene phases 8 and 11.
     */
    private static int focusX;
    private static int focusY;
    public static int cameraX;
    public static int cameraY;
    public static int shakeX;
    public static int shakeY;
    /**
     * Eased offset of the camera from the player. runFrame moves it a few pixels per tick toward
     * playerOffset.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Look-ahead of 16 pixels in the player's facing direction, computed by computePlayerOffset.
     */
    static int playerOffsetX;
    static int playerOffsetY;
    /**
     * 22 status bars. Slots 0..19 show player stats picked through lookupTable[88 + slot], slot 20
     * shows the roll and slot 21 the boss's stamina.
     */
    public static StatusBar[] animators;
    public static EntryScript activeDialog;
    /**
     * Id and owner of the open dialog. closeDialog reads them to apply effects when the dialog
     * ends.
     */
    private static int dialogId;
    private static DialogActor dialogOwner;
    /**
     * Save header: bytes 0..4 hold world, entry, exit offset, previous world and the arrival flag,
     * and the player's extra data follows from offset 5. saveWorld stores it as record 2.
     */
    static ByteStream state;
    /**
     * Per-level save slot. Each level spawn's extra data sits at that actor's extraOffset.
     */
    private static ByteStream tileData;
    /**
     * Ticks since the level loaded, and the deadline tick. The deadline starts near
     * Integer.MAX_VALUE and is lowered only by expireTimer.
     */
    public static int tickCount;
    public static int nextEventTick;
    /**
     * While set, runFrame feeds scripted key presses for the first 23 ticks and the menu key is
     * ignored.
     */
    public static boolean fadingIn;
    /**
     * 0 is normal play. 1..6 and 8..13 are scripted scene steps, 7 returns to play with the
     * scripted input, and 14 ends the run.
     */
    public static byte phase;
    /**
     * 2 waits for every actor to finish, then opens the scene dialog. 1 waits for that dialog to
     * close, then requests the next phase.
     */
    static byte phaseStep;
    /**
     * Scene actors spawned by phases 1, 3, 8, 11 and 13 and driven again by later phases.
     */
    private static Actor sceneActor;
    private static Actor sceneFlyerA;
    private static Actor sceneFlyerB;
    /**
     * Roll state: kind 27 or 28, ticks left, and the value on show. startHealthRoll sets it and
     * runFrame advances it.
     */
    static byte rollKind;
    static byte rollTimer;
    static int rollValue;
    /**
     * A level change to run at the start of the next runFrame. The five bytes are copied into
     * state bytes 0..4, and pendingPhase runs with it.
     */
    public static boolean hasPendingTransition;
    public static byte pendingPhase;
    public static byte pendingEventA;
    public static byte pendingEventB;
    public static byte pendingEventC;
    public static byte pendingEventD;
    public static byte pendingEventE;
    /**
     * Shared table of game constants. Regions used here: bar setup from 0, stat picks at 88, entry
     * remaps at 110, tile sheets at 122, level sounds at 141, scroll thresholds at 160, scripted
     * keys at 166.
     */
    public static byte[] lookupTable;
    public static int targetX;
    public static int targetY;
    /**
     * Results of computeSurfaces: the lowest and highest height under the rectangle and the
     * best-ranked type byte.
     */
    public static int minSurface;
    public static int maxSurface;
    public static byte bestSurface;
    /**
     * Four-byte buffer that computeSurfaces copies each height cell into.
     */
    static byte[] scratchPixel;

    public static void initWorld() {
        if (!initialized) {
            initialized = true;
            // Every StatusBar reads its setup from the same stream over lookupTable, so the 22
            // bars take consecutive records in slot order.
            animators = new StatusBar[22];
            ByteStream lookupStream = new ByteStream(lookupTable);
            for (int idx = 0; idx < 22; ++idx) {
                GameWorld.animators[idx] = new StatusBar(lookupStream);
            }
            // The check nextEventTick + 16 <= tickCount in runFrame then sums to exactly MAX_VALUE
            // without overflowing, so no deadline fires until expireTimer lowers the value.
            nextEventTick = Integer.MAX_VALUE - 16;
            rollKind = 0;
            rollTimer = 0;
            byte[] bytes;
            // An empty record 2 means there is no save. The slots are cleared and a fresh 5-byte
            // header starts in world 18 with the other four bytes zero.
            if ((bytes = SaveStore.readRecord(2)).length == 0) {
                SaveStore.clearSlots();
                (bytes = new byte[5])[0] = 18;
            }
            state = new ByteStream(bytes);
            // Remap saved positions listed in the lookup table
            for (int idx = 0; idx < 3; ++idx) {
                // lookupTable 110..121 holds three 4-byte remaps of the form (world, entry, new
                // world, new entry). A saved pair equal to the first two bytes is replaced by the
                // last two; idx 1, for example, uses bytes 114..117.
                int base = (idx << 2) + 110;
                if (state.buffer[0] == lookupTable[base] && state.buffer[1] == lookupTable[base + 1]) {
                    state.buffer[0] = lookupTable[base + 2];
                    state.buffer[1] = lookupTable[base + 3];
                }
            }
            // Clearing byte 4 stops a resumed game from spawning the arrival actor in loadLevel.
            state.buffer[4] = 0;
            loadLevel();
            try {
                // Reads three unlock flags from the newest record of the GameData store. The store
                // is opened without creating it, so a missing store throws and the flags keep
                // their values; a short record leaves the unread flags unchanged.
                RecordStore store = RecordStore.openRecordStore("GameData", false);
                if (store.getNumRecords() != 0) {
                    byte[] record = store.getRecord(store.getNextRecordID() - 1);
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    DataInputStream stream1 = new DataInputStream(stream);
                    try {
                        StateController.world8Unlocked = stream1.readBoolean();
                        StateController.world11Unlocked = stream1.readBoolean();
                        StateController.world14Unlocked = stream1.readBoolean();
                    } catch (Exception e1) {
                    }
                }
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            // A game that starts in world 18 begins the scene at phase 1. With no transition
            // pending, requestPhase calls changePhase directly.
            if (state.buffer[0] == 18) {
                requestPhase((byte) 1);
            }
        }
    }

    /**
     * Acts only while initialized is false, as after resetToTitle or phase 14. It saves, drops the
     * bars and the dialog, and clears the save slots when the run was in the ending phases 8..14.
     */
    public static void releaseWorld() {
        if (!initialized) {
            saveWorld();
            GameWorld.animators = null;
            activeDialog = null;
            if (phase >= 8 && phase <= 14) {
                SaveStore.clearSlots();
            }
        }
    }

    /**
     * Rebuilds a fresh world 18 header and loads it. Flag 2 on the player keeps render from
     * drawing it, and the deadline goes back to its unarmed value.
     */
    public static void resetWorld() {
        (state = new ByteStream(5)).buffer[0] = 18;
        loadLevel();
        player.flags |= 2;
        nextEventTick = Integer.MAX_VALUE - 16;
    }

    public static void playMusic(int musicId) {
        // Ids of zero or below play nothing.
        if (musicId > 0) {
            SoundPlayer.playSound(musicId);
        }
    }

    public static SpriteData getActorType(byte kind) {
        // Linear search of the cache. When the enumeration runs out without a match, the type is
        // loaded from resource 48 + kind, cached and returned, so each kind is loaded at most once
        // per level.
        final Enumeration enumeration = GameWorld.actorTypes.elements();
        SpriteData type;
        do {
            if (!enumeration.hasMoreElements()) {
                final SpriteData newType = new SpriteData(new ByteStream(ResourceCache.load(48 + kind)));
                GameWorld.actorTypes.addElement(newType);
                return newType;
            }
        } while ((type = (SpriteData) enumeration.nextElement()).kind != kind);
        return type;
    }

    public static void loadLevel() {
        worldType = state.buffer[0];
        ByteStream stream;
        // Level header from resource 107 + 4 * world: five size bytes, the exit records, then
        // 6-byte entry points, of which state byte 1 picks one.
        GameWorld.widthTiles = (stream = new ByteStream(ResourceCache.load(107 + 4 * GameWorld.worldType))).readByte();
        GameWorld.heightTiles = stream.readByte();
        GameWorld.chunkCols = stream.readByte();
        GameWorld.chunkRows = stream.readByte();
        GameWorld.baseRow = stream.readByte();
        GameWorld.exitRecords = ExitRecords.read(stream);
        // Skips to the chosen entry; entry 2, for example, skips 12 bytes.
        stream.position += GameWorld.state.buffer[1] * 6;
        final byte[] bytes = new byte[6];
        stream.readBytes(bytes);
        // Zero-sized cache windows make the first updateTileCache and updateBgCache below always
        // reload, because any visible span is at least one tile wide.
        GameWorld.tileCacheRows = 0;
        GameWorld.tileCacheCols = 0;
        GameWorld.tileCacheRow = 0;
        GameWorld.tileCacheCol = 0;
        GameWorld.bgRows = 0;
        GameWorld.bgCols = 0;
        GameWorld.bgRow = 0;
        GameWorld.bgCol = 0;
        if (GameWorld.worldType == 18) {
            GameWorld.canScrollX = false;
            GameWorld.canScrollY = false;
        } else {
            PartRegistry.addId(10);
            // Each chunk is 32 pixels, so with 10 columns the map is 320 pixels wide and scrolls
            // horizontally only when viewWidth is under 320.
            GameWorld.canScrollX = (GameWorld.viewWidth < GameWorld.chunkCols << 5);
            GameWorld.canScrollY = (GameWorld.viewHeight < GameWorld.chunkRows << 5);
        }
        // The level's save slot is read before any spawn, so the spawns below can seed it and read
        // their extra data from it.
        GameWorld.tileData = SaveStore.readSlot(GameWorld.worldType);
        // The player's extra data is read from state offset 5, just after the five header bytes.
        GameWorld.state.position = 5;
        ByteStream packet;
        (packet = new ByteStream(8)).writeByte(0);
        // Builds the player's spawn packet: type 0, then x, y and z as shorts and entry byte 5.
        // Entry bytes 3 and 4 say whether the exit offset in state byte 2 shifts x or y, and +16
        // centres the player in its cell. For example, entry x 3 with the flag set and offset 2
        // gives 96 + 64 + 16 = 176.
        packet.writeShort((bytes[0] << 5) + ((bytes[3] != 0) ? (GameWorld.state.buffer[2] << 5) : 0) + 16);
        packet.writeShort((bytes[1] << 5) + ((bytes[4] != 0) ? (GameWorld.state.buffer[2] << 5) : 0) + 16);
        packet.writeShort(bytes[2] * 40);
        // z is counted 40 units per height step, so entry byte 2 of 3 gives 120.
        packet.writeByte(bytes[5]);
        packet.position = 0;
        spawnEntity(packet, GameWorld.state, null);
        // The player keeps spawnIndex 0, while level spawns get 1..count.
        GameWorld.player.spawnIndex = 0;
        // Worlds 15 and 16 add flag bit 22 (4194304) to the player.
        if (GameWorld.worldType == 15 || GameWorld.worldType == 16) {
            GameWorld.player.flags |= 4194304;
        }
        // The same packet, retyped as 48, spawns an actor at the arrival point with no save slot.
        if (GameWorld.state.buffer[4] != 0) {
            packet.buffer[0] = 48;
            packet.position = 0;
            spawnEntity(packet, null, null);
            GameWorld.player.setAnimation((byte) 21);
        }
        PartRegistry.collectPartIds(GameWorld.player.type);
        computePlayerOffset();
        // Starting scroll at the target offset means the camera does not ease on arrival.
        scrollX = playerOffsetX;
        scrollY = playerOffsetY;
        GameWorld.shakeX = 0;
        GameWorld.shakeY = 0;
        // The view is computed before the caches, because both cache windows are derived from it.
        updateCamera();
        updateTileCache();
        // At this point only the player and any arrival actor exist, so the first height window is
        // placed around them.
        updateBgCache();
        ByteStream spawnStream;
        // Spawn list from resource 110 + 4 * world: a count byte followed by packets, each read
        // from where the previous one ended.
        final byte count = (spawnStream = new ByteStream(ResourceCache.load(110 + 4 * GameWorld.worldType))).readByte();
        for (byte idx = 0; idx < count; ++idx) {
            Actor created;
            if ((created = spawnEntity(spawnStream, GameWorld.tileData, null)) != null) {
                created.spawnIndex = idx;
                ++created.spawnIndex;
                PartRegistry.collectPartIds(created.type);
                // A spawn outside the cull rectangle is parked at once. With no parent it was
                // appended, so it sits at the last index.
                if (!isInView(created.anchorX, created.anchorY, created.cellSize, created.cellHeight)) {
                    deferEntity(created, GameWorld.entities.size() - 1);
                }
            }
        }
        // Seeds every bar with its current value and requirement so they do not count up on
        // arrival. This is skipped while animators is null, as after releaseWorld.
        if (GameWorld.animators != null) {
            for (byte idx = 0; idx < GameWorld.animators.length; ++idx) {
                GameWorld.animators[idx].setValues(getSlotValue(idx), getSlotRequired(idx));
            }
        }
        GameWorld.tickCount = 0;
        final byte slot;
        // A negative byte at lookupTable[141 + world] means the level has no sound; otherwise
        // sound byte + 184 plays.
        if ((slot = GameWorld.lookupTable[141 + GameWorld.worldType]) >= 0) {
            SoundPlayer.playSound(slot + 184);
        }
    }

    static void saveWorld() {
        // Clears the collected part ids before the level's actors are dropped.
        PartRegistry.registeredIds.removeAllElements();
        // Only normal play outside world 18 is persisted. Changes made during scene phases or in
        // world 18 are discarded.
        if (GameWorld.phase == 0 && GameWorld.worldType != 18) {
            GameWorld.state.position = 5;
            // The player's extra data is rewritten into state from offset 5.
            GameWorld.player.writeExtra(GameWorld.state);
            for (int idx = GameWorld.entities.size() - 1; idx >= 0; --idx) {
                final Actor entity;
                // Actors without a slot (extraOffset -1) are skipped. Parked actors already wrote
                // theirs in deferEntity.
                if (!(entity = (Actor) GameWorld.entities.elementAt(idx)).equals(GameWorld.player) && entity.extraOffset >= 0) {
                    GameWorld.tileData.position = entity.extraOffset;
                    entity.writeExtra(GameWorld.tileData);
                }
            }
            // The header goes to record 2 and the level slot to record 3 + world.
            SaveStore.writeRecord(2, GameWorld.state.buffer);
            SaveStore.writeRecord(3 + GameWorld.worldType, GameWorld.tileData.buffer);
        }
        // After this no level is loaded, so loadLevel or setWorldState must run before the next
        // runFrame or render.
        GameWorld.tileData = null;
        GameWorld.entities.removeAllElements();
        GameWorld.savedEntities.removeAllElements();
        GameWorld.actorTypes.removeAllElements();
        GameWorld.exitRecords = null;
        GameWorld.tileCache = null;
        GameWorld.bgCache = null;
        GameWorld.player = null;
        boss = null;
    }

    public static Actor spawnEntity(final ByteStream data, final ByteStream extra, final Actor parent) {
        // The offsets are taken before the type byte is read, so packetOffset points at the packet
        // start and restoreEntity can rebuild the same entity from it. An entity spawned without a
        // save slot (a drop, an effect, a shot) gets extraOffset -1.
        final int dataPos = (data == null) ? 0 : data.position;
        final int extraPos = (extra == null) ? -1 : extra.position;
        Actor created = null;
        byte typeId;
        // The type byte picks the actor class. Type ids not listed leave created as null, and null
        // is returned.
        switch (typeId = data.readByte()) {
            case 0: {
                // Type 0 also replaces GameWorld.player, and types 19..21 replace GameWorld.boss.
                // Spawning one of these drops the previous reference.
                created = (GameWorld.player = new Player3(typeId));
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 43:
            case 57:
            case 58: {
                created = new Actor(typeId);
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                created = new PatrolBehavior(typeId);
                break;
            }
            case 10: {
                created = new ActiveWalker(typeId);
                break;
            }
            case 11: {
                created = new PulseTrap(typeId);
                break;
            }
            case 12: {
                created = new Player2(typeId);
                break;
            }
            case 13:
            case 14:
            case 15: {
                created = new Actor(typeId);
                break;
            }
            case 16: {
                created = new Actor(typeId);
                break;
            }
            case 17: {
                created = new ChaserEnemy(typeId);
                break;
            }
            case 18: {
                created = new TriggerBehavior(typeId);
                break;
            }
            case 19:
            case 20:
            case 21: {
                created = (GameWorld.boss = new BossActor(typeId));
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37: {
                created = new Mobile(typeId);
                break;
            }
            case 38:
            case 39:
            case 40:
            case 41:
            case 42: {
                created = new DialogActor(typeId);
                break;
            }
            case 44:
            case 45: {
                created = new Enemy(typeId);
                break;
            }
            case 46: {
                created = new ExitMarker(typeId);
                break;
            }
            case 47: {
                created = new PartSprite(typeId);
                break;
            }
            case 48: {
                created = new TrailEffect(typeId);
                break;
            }
            case 49:
            case 50:
            case 51:
            case 52: {
                created = new Mover(typeId);
                break;
            }
            case 53: {
                created = new TrapSprite(typeId);
                break;
            }
            case 54:
            case 55:
            case 56: {
                created = new Pickup(typeId);
                break;
            }
        }
        if (created != null) {
            // The two offsets are kept so deferEntity can park the actor and restoreEntity can
            // rebuild it.
            created.packetOffset = dataPos;
            created.extraOffset = extraPos;
            if (data != null) {
                // loadState consumes the rest of the packet, so in a spawn list the next packet
                // starts where this one ends.
                created.loadState(data);
            }
            if (extra != null) {
                // First visit: seed the save slot with the type's default data
                if (extraPos == extra.buffer.length && created.type.defaultData != null) {
                    extra.writeBytes(created.type.defaultData);
                    // Rewinding to the slot start lets readExtra read back the defaults just
                    // written.
                    extra.position = extraPos;
                }
                created.readExtra(extra);
            }
        }
        // With a parent that is in the list, the new actor goes right after it and is advanced
        // next in the same tick. Otherwise it is appended.
        int size = GameWorld.entities.size();
        int index;
        if (parent != null && (index = GameWorld.entities.indexOf(parent)) != -1) {
            size = index + 1;
        }
        GameWorld.entities.insertElementAt(created, size);
        return created;
    }

    /**
     * Same steps as the level change in runFrame: it closes the dialog, saves, writes the five
     * header bytes, resets input and rebuilds the level. Unlike loadLevel, it does not play the
     * level sound at the end.
     */
    public static void setWorldState(final byte stateA, final byte stateB, final byte stateC, final byte stateD, final byte stateE) {
        closeDialog();
        // saveWorld must run before the header bytes change, so the old level is saved under its
        // own world number.
        saveWorld();
        GameWorld.state.buffer[0] = stateA;
        GameWorld.state.buffer[1] = stateB;
        GameWorld.state.buffer[2] = stateC;
        GameWorld.state.buffer[3] = stateD;
        GameWorld.state.buffer[4] = stateE;
        KeyInput.init();
        GameWorld.worldType = GameWorld.state.buffer[0];
        ByteStream stream;
        GameWorld.widthTiles = (stream = new ByteStream(ResourceCache.load(107 + 4 * GameWorld.worldType))).readByte();
        GameWorld.heightTiles = stream.readByte();
        GameWorld.chunkCols = stream.readByte();
        GameWorld.chunkRows = stream.readByte();
        GameWorld.baseRow = stream.readByte();
        GameWorld.exitRecords = ExitRecords.read(stream);
        stream.position += GameWorld.state.buffer[1] * 6;
        final byte[] bytes = new byte[6];
        stream.readBytes(bytes);
        GameWorld.tileCacheRows = 0;
        GameWorld.tileCacheCols = 0;
        GameWorld.tileCacheRow = 0;
        GameWorld.tileCacheCol = 0;
        GameWorld.bgRows = 0;
        GameWorld.bgCols = 0;
        GameWorld.bgRow = 0;
        GameWorld.bgCol = 0;
        if (GameWorld.worldType == 18) {
            GameWorld.canScrollX = false;
            GameWorld.canScrollY = false;
        } else {
            PartRegistry.addId(10);
            GameWorld.canScrollX = (GameWorld.viewWidth < GameWorld.chunkCols << 5);
            GameWorld.canScrollY = (GameWorld.viewHeight < GameWorld.chunkRows << 5);
        }
        GameWorld.tileData = SaveStore.readSlot(GameWorld.worldType);
        GameWorld.state.position = 5;
        ByteStream packet;
        (packet = new ByteStream(8)).writeByte(0);
        packet.writeShort((bytes[0] << 5) + ((bytes[3] != 0) ? (GameWorld.state.buffer[2] << 5) : 0) + 16);
        packet.writeShort((bytes[1] << 5) + ((bytes[4] != 0) ? (GameWorld.state.buffer[2] << 5) : 0) + 16);
        packet.writeShort(bytes[2] * 40);
        packet.writeByte(bytes[5]);
        packet.position = 0;
        // The player reads its extra data from state offset 5, set just above.
        spawnEntity(packet, GameWorld.state, null);
        GameWorld.player.spawnIndex = 0;
        if (GameWorld.worldType == 15 || GameWorld.worldType == 16) {
            GameWorld.player.flags |= 4194304;
        }
        if (GameWorld.state.buffer[4] != 0) {
            packet.buffer[0] = 48;
            packet.position = 0;
            spawnEntity(packet, null, null);
            GameWorld.player.setAnimation((byte) 21);
        }
        PartRegistry.collectPartIds(GameWorld.player.type);
        // The scroll starts at the player's look-ahead so the camera does not ease after the
        // change.
        computePlayerOffset();
        scrollX = playerOffsetX;
        scrollY = playerOffsetY;
        GameWorld.shakeX = 0;
        GameWorld.shakeY = 0;
        updateCamera();
        updateTileCache();
        updateBgCache();
        ByteStream spawnStream;
        final byte count = (spawnStream = new ByteStream(ResourceCache.load(110 + 4 * GameWorld.worldType))).readByte();
        // Each spawn's extra data comes from the new level's slot, and spawns outside the view are
        // parked at once, as in loadLevel.
        for (byte idx = 0; idx < count; ++idx) {
            Actor created;
            if ((created = spawnEntity(spawnStream, GameWorld.tileData, null)) != null) {
                created.spawnIndex = idx;
                ++created.spawnIndex;
                PartRegistry.collectPartIds(created.type);
                if (!isInView(created.anchorX, created.anchorY, created.cellSize, created.cellHeight)) {
                    deferEntity(created, GameWorld.entities.size() - 1);
                }
            }
        }
        if (GameWorld.animators != null) {
            for (byte idx = 0; idx < GameWorld.animators.length; ++idx) {
                GameWorld.animators[idx].setValues(getSlotValue(idx), getSlotRequired(idx));
            }
        }
        GameWorld.tickCount = 0;
    }

    public static void setCameraTarget(final int posX, final int posY, final int posZ) {
        GameWorld.targetX = posX;
        // Converts a world point to screen pixels. y moves down by baseRow rows and up by z scaled
        // 32/40, because a 32-pixel row spans 40 z units. For example, y 100, baseRow 2 and z 80
        // give 100 + 64 - 64 = 100.
        GameWorld.targetY = posY + GameWorld.baseRow * 32 - posZ * 32 / 40;
    }

    static void computePlayerOffset() {
        GameWorld.playerOffsetX = 0;
        GameWorld.playerOffsetY = 0;
        final byte facing;
        // Facing 0..3 maps to up, right, down and left on screen; any other facing leaves no
        // look-ahead.
        if ((facing = GameWorld.player.facing) == 0) {
            GameWorld.playerOffsetY = -16;
        }
        if (facing == 1) {
            GameWorld.playerOffsetX = 16;
        }
        if (facing == 2) {
            GameWorld.playerOffsetY = 16;
        }
        if (facing == 3) {
            GameWorld.playerOffsetX = -16;
        }
    }

    static void updateCamera() {
        setCameraTarget(GameWorld.player.posX, GameWorld.player.posY, GameWorld.player.posZ);
        // The camera point is the player's screen position plus the eased scroll, raised by 10
        // pixels.
        GameWorld.cameraX = GameWorld.targetX + GameWorld.scrollX;
        GameWorld.cameraY = GameWorld.targetY + GameWorld.scrollY - 10;
        // A dialog with a pan point (left not -1) steers the view. In scene phases without one,
        // focus keeps its last value, which phases 8 and 11 set.
        if (GameWorld.activeDialog != null && GameWorld.activeDialog.left != -1) {
            focusX = GameWorld.activeDialog.left;
            focusY = GameWorld.activeDialog.top;
        } else if (GameWorld.phase == 0) {
            focusX = GameWorld.cameraX;
            focusY = GameWorld.cameraY;
        }
        if (GameWorld.canScrollX) {
            // Centres on focus and clamps to the map. For a 640-pixel map and a 240-pixel view,
            // focus 600 gives 480, clamped to 400.
            if ((GameWorld.viewX = focusX - GameWorld.viewWidth / 2) < 0) {
                GameWorld.viewX = 0;
            }
            if (GameWorld.viewX > (GameWorld.chunkCols << 5) - GameWorld.viewWidth) {
                GameWorld.viewX = (GameWorld.chunkCols << 5) - GameWorld.viewWidth;
            }
        } else {
            // A non-scrolling axis is centred. The value is negative when the map is smaller than
            // the view, and render then clears the border to black.
            GameWorld.viewX = ((GameWorld.chunkCols << 5) - GameWorld.viewWidth) / 2;
        }
        if (GameWorld.canScrollY) {
            if ((GameWorld.viewY = focusY - GameWorld.viewHeight / 2) < 0) {
                GameWorld.viewY = 0;
            }
            if (GameWorld.viewY > (GameWorld.chunkRows << 5) - GameWorld.viewHeight) {
                GameWorld.viewY = (GameWorld.chunkRows << 5) - GameWorld.viewHeight;
            }
        } else {
            GameWorld.viewY = ((GameWorld.chunkRows << 5) - GameWorld.viewHeight) / 2;
        }
        // Shake is added after clamping, so it can push the view past the map edge.
        GameWorld.viewX += GameWorld.shakeX;
        GameWorld.viewY += GameWorld.shakeY;
        GameWorld.cullLeft = GameWorld.viewX - 32;
        GameWorld.cullTop = GameWorld.viewY - 32;
    }

    static void updateTileCache() {
        // Visible tile range, extended 16 pixels above and below so tiles half a row outside the
        // view are included. For example, viewX 100 with width 240 gives tileX 3; the last column
        // is 339 / 32 = 10, so spanX is 8.
        final byte tileX = (byte) Math.max(0, GameWorld.viewX / 32);
        final byte tileY = (byte) Math.max(0, (GameWorld.viewY - 16) / 32);
        final byte spanX = (byte) (Math.min((GameWorld.viewX + GameWorld.viewWidth - 1) / 32, GameWorld.chunkCols - 1) - (tileX - 1));
        final byte spanY = (byte) (Math.min((GameWorld.viewY + GameWorld.viewHeight - 1 + 16) / 32, GameWorld.chunkRows - 1) - (tileY - 1));
        // Reload a 20x20 window around the view once the visible area leaves the cached one
        if (GameWorld.tileCacheCol > tileX || GameWorld.tileCacheCol + GameWorld.tileCacheCols < tileX + spanX || GameWorld.tileCacheRow > tileY || GameWorld.tileCacheRow + GameWorld.tileCacheRows < tileY + spanY) {
            // Centres a 20x20 window on the visible range and clamps it to the map. A map narrower
            // than 20 shrinks the window: 15 columns give a start of -5, so cacheW becomes 15 and
            // the start 0.
            byte startX = (byte) (tileX - (20 - spanX) / 2);
            byte startY = (byte) (tileY - (20 - spanY) / 2);
            byte cacheW = 20;
            byte cacheH = 20;
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            if (startX + 20 > GameWorld.chunkCols) {
                startX = (byte) (GameWorld.chunkCols - 20);
            }
            if (startY + 20 > GameWorld.chunkRows) {
                startY = (byte) (GameWorld.chunkRows - 20);
            }
            if (startX < 0) {
                cacheW = (byte) (20 + startX);
                startX = 0;
            }
            if (startY < 0) {
                cacheH = (byte) (20 + startY);
                startY = 0;
            }
            GameWorld.tileCacheCol = startX;
            GameWorld.tileCacheRow = startY;
            GameWorld.tileCacheCols = cacheW;
            GameWorld.tileCacheRows = cacheH;
            // Copies full window rows from the tile resource 108 + 4 * world, where each map row
            // is chunkCols * 3 bytes long.
            GameWorld.tileCache = new byte[GameWorld.tileCacheCols * GameWorld.tileCacheRows * 3];
            final byte[] bytes = ResourceCache.load(108 + (GameWorld.worldType << 2));
            for (int idx = 0; idx < GameWorld.tileCacheRows; ++idx) {
                System.arraycopy(bytes, 3 * (GameWorld.tileCacheCol + (GameWorld.tileCacheRow + idx) * GameWorld.chunkCols), GameWorld.tileCache, 3 * GameWorld.tileCacheCols * idx, 3 * GameWorld.tileCacheCols);
            }
        }
    }

    static void updateBgCache() {
        byte minX = 0;
        byte minY = 0;
        byte spanX = 0;
        byte spanY = 0;
        // Bounding box around all entities that use the height map
        for (int idx = GameWorld.entities.size() - 1; idx >= 0; --idx) {
            final Actor entity;
            if (((entity = (Actor) GameWorld.entities.elementAt(idx)).flags & 0x8) == 0x0) {
                byte ex;
                // Each qualifying actor covers a 3x3 block of cells starting one cell up and left
                // of its own, clipped to the map. For example, posX 100 is cell 3, so the block
                // spans columns 2..4.
                if ((ex = (byte) (entity.posX / 32)) > 0) {
                    --ex;
                }
                byte ey;
                if ((ey = (byte) (entity.posY / 32)) > 0) {
                    --ey;
                }
                byte ew = 3;
                if (ex + 3 > GameWorld.widthTiles) {
                    ew = (byte) (GameWorld.widthTiles - ex);
                }
                byte eh = 3;
                if (ey + 3 > GameWorld.heightTiles) {
                    eh = (byte) (GameWorld.heightTiles - ey);
                }
                // spanX and spanY both zero mark an empty box, so the first actor seeds it. If no
                // actor qualifies, the box stays at 0,0 with size 0.
                if (spanX == 0 && spanY == 0) {
                    minX = ex;
                    minY = ey;
                    spanX = ew;
                    spanY = eh;
                } else {
                    final byte maxX = (byte) (spanX + minX);
                    final byte maxY = (byte) (spanY + minY);
                    minX = ((minX > ex) ? ex : minX);
                    minY = ((minY > ey) ? ey : minY);
                    spanX = (byte) (((maxX > ex + ew) ? maxX : (ex + ew)) - minX);
                    spanY = (byte) (((maxY > ey + eh) ? maxY : (ey + eh)) - minY);
                }
            }
        }
        // The same reload rule as the tile cache, bounded by the height map size. It keeps four
        // bytes per cell from resource 109 + 4 * world.
        if (GameWorld.bgCol > minX || GameWorld.bgCol + GameWorld.bgCols < minX + spanX || GameWorld.bgRow > minY || GameWorld.bgRow + GameWorld.bgRows < minY + spanY) {
            byte startX = (byte) (minX - (20 - spanX) / 2);
            byte startY = (byte) (minY - (20 - spanY) / 2);
            byte cacheW = 20;
            byte cacheH = 20;
            if (startX < 0) {
                startX = 0;
            }
            if (startY < 0) {
                startY = 0;
            }
            if (startX + 20 > GameWorld.widthTiles) {
                startX = (byte) (GameWorld.widthTiles - 20);
            }
            if (startY + 20 > GameWorld.heightTiles) {
                startY = (byte) (GameWorld.heightTiles - 20);
            }
            if (startX < 0) {
                cacheW = (byte) (20 + startX);
                startX = 0;
            }
            if (startY < 0) {
                cacheH = (byte) (20 + startY);
                startY = 0;
            }
            GameWorld.bgCol = startX;
            GameWorld.bgRow = startY;
            GameWorld.bgCols = cacheW;
            GameWorld.bgRows = cacheH;
            GameWorld.bgCache = new byte[GameWorld.bgCols * GameWorld.bgRows << 2];
            final byte[] bytes = ResourceCache.load(109 + (GameWorld.worldType << 2));
            for (int idx = 0; idx < GameWorld.bgRows; ++idx) {
                System.arraycopy(bytes, 4 * (GameWorld.bgCol + (GameWorld.bgRow + idx) * GameWorld.widthTiles), GameWorld.bgCache, 4 * GameWorld.bgCols * idx, 4 * GameWorld.bgCols);
            }
        }
    }

    private static byte surfaceType(final byte typeByte) {
        final byte masked;
        // Ranks a cell type by its top three bits: 96 ranks 1, 32 ranks 2, 0 ranks 3 and 64 ranks
        // 4. Other values, including negative bytes, rank 0. computeSurfaces keeps the highest
        // rank it sees.
        if ((masked = (byte) (typeByte & 0xFFFFFFE0)) == 96) {
            return 1;
        }
        if (masked == 32) {
            return 2;
        }
        if (masked == 0) {
            return 3;
        }
        if (masked == 64) {
            return 4;
        }
        return 0;
    }

    public static void computeSurfaces(final int[] values) {
        // values holds a pixel rectangle: x at 0, y at 1, width at 3 and height at 4. Negative
        // origins become 0, zero sizes become 1, and the box is clipped to the map.
        if (values[0] < 0) {
            values[0] = 0;
        }
        if (values[1] < 0) {
            values[1] = 0;
        }
        if (values[2] < 0) {
            values[2] = 0;
        }
        if (values[3] == 0) {
            values[3] = 1;
        }
        if (values[4] == 0) {
            values[4] = 1;
        }
        if (values[0] + values[3] > GameWorld.widthTiles << 5) {
            values[3] = (GameWorld.widthTiles << 5) - values[0];
        }
        if (values[1] + values[4] > GameWorld.heightTiles << 5) {
            values[4] = (GameWorld.heightTiles << 5) - values[1];
        }
        // Clipping leaves a zero size when the origin sits on the far edge. The origin then steps
        // back one pixel so one pixel is still scanned.
        if (values[3] == 0) {
            values[0]--;
            values[3] = 1;
        }
        if (values[4] == 0) {
            values[1]--;
            values[4] = 1;
        }
        // Starting values make any real height replace them. A rectangle that reads no entry
        // leaves minSurface at Integer.MAX_VALUE.
        GameWorld.minSurface = Integer.MAX_VALUE;
        GameWorld.maxSurface = 0;
        GameWorld.bestSurface = -32;
        // Works in 16-pixel quarter units, two per 32-pixel cell. For example, x 40 and width 30
        // give quarters 2..4, cells 1..2, so cx0 is 1, cw 2 and sw 3.
        final int x0 = values[0] / 16;
        final int y0 = values[1] / 16;
        final int x1 = (values[0] + values[3] - 1) / 16;
        final int y1 = (values[1] + values[4] - 1) / 16;
        final int cx0 = x0 / 2;
        final int my0 = y0 / 2;
        final int cw = x1 / 2 - cx0 + 1;
        final int ch = y1 / 2 - my0 + 1;
        final int sw = x1 - (x0 - 1);
        final int sh = y1 - (y0 - 1);
        // Four quarter-marks per covered cell: 2 = fully inside, 1 = edge, 3 = edge triangle
        final byte[] marks = new byte[cw * ch << 2];
        // Interior quarters, those on neither the first nor the last row or column, set two of
        // their cell's four entries to 2. The x parity picks entry 1 or 2 and the y parity picks
        // entry 3 or 0.
        for (int mx = 0; mx < sw; ++mx) {
            for (int my2 = 0; my2 < sh; ++my2) {
                if (mx != 0) {
                    if (mx != sw - 1) {
                        if (my2 != 0) {
                            if (my2 != sh - 1) {
                                final int ax = x0 + mx;
                                final int ay = y0 + my2;
                                final int base;
                                final int i18 = (base = ax / 2 - cx0 + (ay / 2 - my0) * cw << 2) + (((ax & 0x1) > 0) ? 1 : 2);
                                final int i19 = base + (((ay & 0x1) > 0) ? 3 : 0);
                                marks[i18] = 2;
                                marks[i19] = 2;
                            }
                        }
                    }
                }
            }
        }
        // Each of the four corner quarters marks its two entries 1 if still unmarked. When the
        // parity XOR says the corner cuts diagonally, the pixel's place inside its quarter picks
        // one entry, and if that entry is still 1 it becomes 3, which the height pass skips.
        for (int mx = 0; mx < 2; ++mx) {
            for (int my2 = 0; my2 < 2; ++my2) {
                final int tx2 = x0 + ((mx > 0) ? (sw - 1) : 0);
                final int ty2 = y0 + ((my2 > 0) ? (sh - 1) : 0);
                final int base2;
                final int i16 = (base2 = tx2 / 2 - cx0 + (ty2 / 2 - my0) * cw << 2) + (((tx2 & 0x1) > 0) ? 1 : 2);
                final int i17 = base2 + (((ty2 & 0x1) > 0) ? 3 : 0);
                if (marks[i16] < 2 || marks[i17] < 2) {
                    if (marks[i16] == 0) {
                        marks[i16] = 1;
                    }
                    if (marks[i17] == 0) {
                        marks[i17] = 1;
                    }
                    if (((tx2 & 0x1) ^ (ty2 & 0x1) ^ ((mx > 0) ? 1 : 0) ^ ((my2 > 0) ? 1 : 0)) > 0) {
                        int px = values[0];
                        int py = values[1];
                        if (mx > 0) {
                            px += values[3] - 1;
                        }
                        if (my2 > 0) {
                            py += values[4] - 1;
                        }
                        final int lx = px % 16;
                        final int ly = py % 16;
                        int dirA = 0;
                        int dirB = 0;
                        // For example, a top-left corner at lx 10 and ly 8 gives 320 + 256 = 576,
                        // which is at least 512, so the entry is picked from dirA 0 or dirB 2 by
                        // the x parity.
                        if (mx == 0 && my2 == 0 && (lx << 5) + (ly << 5) >= 512) {
                            dirA = 0;
                            dirB = 2;
                        }
                        if (mx != 0 && my2 == 0 && (lx << 5) - (ly << 5) <= 0) {
                            dirA = 1;
                            dirB = 0;
                        }
                        if (mx == 0 && my2 != 0 && (lx << 5) - (ly << 5) > 0) {
                            dirA = 3;
                            dirB = 2;
                        }
                        if (mx != 0 && my2 != 0 && (lx << 5) + (ly << 5) < 512) {
                            dirA = 1;
                            dirB = 3;
                        }
                        if (dirA > 0 || dirB > 0) {
                            final int i24 = base2 + (((tx2 & 0x1) > 0) ? dirA : dirB);
                            if (marks[i24] == 1) {
                                marks[i24] = 3;
                            }
                        }
                    }
                }
            }
        }
        // Walks the marks four entries per cell in row order. sx advances after every fourth entry
        // and wraps to the next row at cx0 + cw. Only entries marked 1 or 2 read a height.
        int sx = cx0;
        int sy = my0;
        for (int idx = 0; idx < marks.length; ++idx) {
            if (marks[idx] == 1 || marks[idx] == 2) {
                byte typeByte;
                int surf;
                // Cells inside the height window come from the cache; any other cell is read
                // straight from resource 109 + 4 * world.
                if (sx >= GameWorld.bgCol && sy >= GameWorld.bgRow && sx < GameWorld.bgCol + GameWorld.bgCols && sy < GameWorld.bgRow + GameWorld.bgRows) {
                    System.arraycopy(GameWorld.bgCache, 4 * (sx - GameWorld.bgCol + (sy - GameWorld.bgRow) * GameWorld.bgCols), GameWorld.scratchPixel, 0, 4);
                } else {
                    System.arraycopy(ResourceCache.load(109 + (GameWorld.worldType << 2)), 4 * (sx + sy * GameWorld.widthTiles), GameWorld.scratchPixel, 0, 4);
                }
                // Type 64 cells count as infinitely high, which pushes maxSurface to
                // Integer.MAX_VALUE.
                if (((typeByte = GameWorld.scratchPixel[0]) & 0xFFFFFFE0) == 64) {
                    surf = Integer.MAX_VALUE;
                } else {
                    final byte sub;
                    int raw;
                    // Each quarter stores a 5-bit height packed across bytes 1..3
                    if ((sub = (byte) (idx & 0x3)) == 0) {
                        raw = (GameWorld.scratchPixel[3] & 0x1F);
                    } else if (sub == 1) {
                        // For example, byte 2 = 0x02 and byte 3 = 0xA0 give (2 << 3) + 5 = 21,
                        // which becomes a height of 840.
                        raw = ((GameWorld.scratchPixel[2] & 0x3) << 3) + (GameWorld.scratchPixel[3] >> 5 & 0x7);
                    } else if (sub == 2) {
                        raw = (GameWorld.scratchPixel[2] >> 2 & 0x1F);
                    } else {
                        raw = ((GameWorld.scratchPixel[1] & 0xF) << 1) + (GameWorld.scratchPixel[2] >> 7 & 0x1);
                    }
                    // For a type 96 cell the low five bits choose which entries keep that type; a
                    // clear bit ranks that entry as type 0, while its height still counts.
                    if ((typeByte & 0xFFFFFFE0) == 96 && ((typeByte & 0x1F) >> sub & 0x1) == 0x0) {
                        typeByte = 0;
                    }
                    surf = raw * 40;
                }
                if (surf < GameWorld.minSurface) {
                    GameWorld.minSurface = surf;
                }
                if (surf > GameWorld.maxSurface) {
                    GameWorld.maxSurface = surf;
                }
                if (surfaceType(typeByte) > surfaceType(GameWorld.bestSurface)) {
                    GameWorld.bestSurface = typeByte;
                }
            }
            if ((idx & 0x3) == 0x3) {
                ++sx;
            }
            if (sx == cx0 + cw) {
                sx = cx0;
                ++sy;
            }
        }
    }

    /**
     * Half-open overlap test against the cull rectangle. A box whose right edge equals cullLeft
     * counts as outside.
     */
    static boolean isInView(final int x, final int y, final int w, final int h) {
        // While boss is set, every rectangle counts as in view, so no actor is deferred or
        // culled during that time.
        if (GameWorld.boss == null && (x >= GameWorld.cullLeft + GameWorld.cullWidth || y >= GameWorld.cullTop + GameWorld.cullHeight || x + w <= GameWorld.cullLeft || y + h <= GameWorld.cullTop)) {
            return false;
        }
        return true;
    }

    /**
     * saved is the short[8] built by deferEntity: anchor box, spawn packet offset, extra offset,
     * spawnIndex and the seen-outside mark. The spawn packet and the persisted extra are read again
     * from those offsets. Removing the element first is safe because the caller walks the list
     * backwards.
     */
    static void restoreEntity(final short[] saved, final int index) {
        GameWorld.savedEntities.removeElementAt(index);
        // The level's spawn list is reopened and positioned at the saved packet offset; the extra
        // data is read back from the saved slot offset.
        final ByteStream stream;
        (stream = new ByteStream(ResourceCache.load(110 + 4 * GameWorld.worldType))).position = saved[4];
        GameWorld.tileData.position = saved[5];
        // spawnIndex is put back from the record, because spawnEntity does not set it. The
        // restored actor is appended to entities.
        spawnEntity(stream, GameWorld.tileData, null).spawnIndex = (byte) saved[6];
    }

    /**
     * The entity's extra is written back into its save slot in tileData, so a later restore or
     * saveWorld sees its current state; an entity without a slot writes nothing. Entities with flag
     * 0x80 are not kept in savedEntities and so never come back this visit. Positions and offsets
     * are truncated to short.
     */
    static void deferEntity(final Actor entity, int index) {
        // The actor leaves the list before its data is written, so callers must not advance their
        // index past it.
        GameWorld.entities.removeElementAt(index);
        if ((entity.flags & 0x80) == 0x0) {
            final short[] saved = new short[8];
            // saved[7] starts at 0. runFrame sets it to 1 once the box is outside the view and
            // restores only after that, so an actor parked while its box is still in view waits
            // until the box has left and come back.
            saved[0] = (short) entity.anchorX;
            saved[1] = (short) entity.anchorY;
            saved[2] = (short) entity.cellSize;
            saved[3] = (short) entity.cellHeight;
            saved[4] = (short) entity.packetOffset;
            saved[5] = (short) entity.extraOffset;
            saved[6] = (short) entity.spawnIndex;
            GameWorld.savedEntities.addElement(saved);
        }
        if (entity.extraOffset >= 0) {
            GameWorld.tileData.position = entity.extraOffset;
            entity.writeExtra(GameWorld.tileData);
        }
    }

    public static int getSlotValue(final int slot) {
        // Slots 0..19 read a player stat picked by lookupTable[88 + slot]. Slot 21 is the boss's
        // stamina, or 0 with no boss. Slot 20 and any other slot give 0.
        if (slot >= 0 && slot < 20) {
            return Player3.getStat(GameWorld.lookupTable[88 + slot]);
        }
        if (slot == 21) {
            if (GameWorld.boss == null) {
                return 0;
            }
            return GameWorld.boss.stamina;
        } else {
            return 0;
        }
    }

    public static int getSlotRequired(final int slot) {
        // Only slots 12..19 show a requirement, and only while the NPC in reach needs the stat
        // that slot's lookup byte names.
        if (slot >= 12 && slot <= 19 && GameWorld.player.npc != null && GameWorld.player.npcNeed == GameWorld.lookupTable[88 + slot]) {
            return GameWorld.player.npcAmount;
        }
        return 0;
    }

    public static void startHealthRoll(final byte kind) {
        // The roll runs for 36 ticks, starting from stat 2. runFrame changes the shown value on
        // odd timer values 35 down to 1, which is 18 changes, and commits on the tick the timer
        // reaches 0, or earlier when key 8 is pressed.
        GameWorld.rollKind = kind;
        GameWorld.rollTimer = 36;
        GameWorld.rollValue = Player3.getStat(2);
        GameWorld.player.freeze();
        // Bar 20 is selected and opened to its label width for the length of the roll.
        GameWorld.animators[20].selected = true;
        GameWorld.animators[20].targetWidth = GameWorld.animators[20].labelWidth;
    }

    public static void openDialog(final int id, final DialogActor owner) {
        // Closing first runs the previous dialog's close effects under the previous dialog id.
        closeDialog();
        GameWorld.dialogId = id;
        GameWorld.dialogOwner = owner;
        GameWorld.activeDialog = new EntryScript(id);
        // The player is frozen only in normal play; closeDialog unfreezes it under the same
        // condition.
        if (GameWorld.phase == 0) {
            GameWorld.player.freeze();
        }
    }

    static void closeDialog() {
        if (GameWorld.activeDialog != null) {
            // Releasing first and then nulling lets the effects below run with no dialog active.
            GameWorld.activeDialog.release();
            GameWorld.activeDialog = null;
            if (GameWorld.phase == 0) {
                GameWorld.player.unfreeze();
            }
            DialogActor owner;
            // An owner still in animation 2 whose condition check fails moves to animation 3. An
            // owner of kind 41 also copies stat 2 into stat 1.
            if (GameWorld.dialogOwner != null && (owner = GameWorld.dialogOwner).animIndex == 2 && !owner.checkCondition(false)) {
                if (owner.type.kind == 41) {
                    Player3.setStat(1, Player3.getStat(2));
                }
                owner.setAnimation((byte) 3);
            }
            if (GameWorld.boss != null) {
                final BossActor boss = GameWorld.boss;
                final int id = GameWorld.dialogId;
                // Dialogs 290..292 and 293..295 act on the boss when they close. They read
                // dialogId, which openDialog only sets after this call.
                if (id >= 290 && id <= 292) {
                    boss.flags |= 33554432;
                    boss.timer = 0;
                }
                if (id >= 293 && id <= 295) {
                    GameWorld.player.freeze();
                    boss.setAnimation((byte) 12);
                    boss.setMotion(0, 0, 20);
                }
            }
        }
    }

    public static void expireTimer() {
        // Pulls the deadline to the current tick and increments stat 24, at most once while the
        // deadline has not passed. The fade starts at once, and 16 ticks later runFrame ends the
        // run.
        if (GameWorld.nextEventTick > GameWorld.tickCount) {
            GameWorld.nextEventTick = GameWorld.tickCount;
            Player3.incStat(24);
        }
    }

    public static void resetToTitle() {
        // Clearing initialized makes the next initWorld rebuild the world.
        Player3.setStat(1, 0);
        GameWorld.initialized = false;
        gameState = 15;
    }

    static void requestPhase(final byte newPhase) {
        // Phases 7, 11 and 13 need a level change, so they arm a pending transition. Phase 7 loads
        // world 0 entry 0 with byte 3 = 18 and the arrival flag set; 11 and 13 also record 18 in
        // byte 3, and 13 loads world 18 itself.
        if (newPhase == 7) {
            GameWorld.hasPendingTransition = true;
            GameWorld.pendingEventA = 0;
            GameWorld.pendingEventB = 0;
            GameWorld.pendingEventC = 0;
            GameWorld.pendingEventD = 18;
            GameWorld.pendingEventE = 1;
        }
        if (newPhase == 11) {
            GameWorld.hasPendingTransition = true;
            GameWorld.pendingEventA = 0;
            GameWorld.pendingEventB = 0;
            GameWorld.pendingEventC = 0;
            GameWorld.pendingEventD = 18;
            GameWorld.pendingEventE = 0;
        }
        if (newPhase == 13) {
            GameWorld.hasPendingTransition = true;
            GameWorld.pendingEventA = 18;
            GameWorld.pendingEventB = 0;
            GameWorld.pendingEventC = 0;
            GameWorld.pendingEventD = 18;
            GameWorld.pendingEventE = 0;
        }
        // While a transition is pending, the phase is only remembered, replacing any earlier one,
        // and runFrame applies it with the level change.
        if (GameWorld.hasPendingTransition) {
            GameWorld.pendingPhase = newPhase;
            return;
        }
        changePhase(newPhase);
    }

    static void changePhase(final byte newPhase) {
        GameWorld.phase = newPhase;
        if (newPhase == 1) {
            // Phases 1 and 13 place the player at the same fixed spot, facing up, and spawn a type
            // 58 actor 16 pixels left of and 64 above the player.
            GameWorld.player.setPosition(144, 168, 0);
            GameWorld.player.setFacing((byte) 0);
            (GameWorld.sceneActor = spawnEntity(GameWorld.player.newPacket((byte) 58, -16, -64, 0, true), null, null)).setFacing((byte) 1);
            GameWorld.sceneActor.setAnimation((byte) 1);
        }
        if (newPhase == 2) {
            spawnEntity(GameWorld.player.newPacket((byte) 58, 32, 8, 0, true), null, null).setAnimation((byte) 7);
        }
        // One packet spawns both flyers: its position is rewound so the second spawn reads it
        // again, giving two actors at the same point with different animations.
        if (newPhase == 3) {
            ByteStream stream;
            (GameWorld.sceneFlyerA = spawnEntity(stream = GameWorld.player.newPacket((byte) 58, 32, -56, 120, true), null, null)).setAnimation((byte) 9);
            GameWorld.sceneFlyerA.resetMotion(0, -10);
            stream.position = 0;
            (GameWorld.sceneFlyerB = spawnEntity(stream, null, null)).setAnimation((byte) 8);
            GameWorld.sceneFlyerB.resetMotion(0, -10);
        }
        if (newPhase == 4) {
            // Phase 4 and phases 10 and 12 use sceneActor and the flyers left by phases 1, 3, 8
            // or 11, so they must come after them.
            GameWorld.sceneActor.flags |= 2;
            GameWorld.sceneFlyerA.animFrame = 0;
            GameWorld.sceneFlyerA.frameTime = 0;
            GameWorld.sceneFlyerA.resetMotion(0, 10);
            GameWorld.sceneFlyerB.resetMotion(0, 10);
        }
        // The helper's packet is reused as type 48, so an extra actor appears at the same point.
        if (newPhase == 5) {
            ByteStream stream;
            spawnEntity(stream = GameWorld.player.newPacket((byte) 58, 16, -40, 0, true), null, null).setAnimation((byte) 3);
            stream.buffer[0] = 48;
            stream.position = 0;
            spawnEntity(stream, null, null);
        }
        if (newPhase == 6) {
            spawnEntity(GameWorld.player.newPacket((byte) 48, 0, 0, 0, true), null, null);
            GameWorld.player.setAnimation((byte) 23);
        }
        // Phase 7 returns to normal play at once, and fadingIn replays the scripted keys for 23
        // ticks.
        if (newPhase == 7) {
            GameWorld.phase = 0;
            GameWorld.fadingIn = true;
        }
        if (newPhase == 8) {
            // The score is taken as the ending starts, while the stats are live: the ending's world
            // changes bring back those saved at the last change in phase 0. Phase 14 shows it.
            StatsPanel.title = StatsPanel.buildLabel(29, GameData.keepScore(StatsPanel.computeTotal()));
            // The scene actor goes on the side with room. If the player is 48 or more pixels from
            // the right edge it stands 32 pixels right and faces left, otherwise 32 pixels left
            // facing right, and the view is fixed on the pair's midpoint.
            final int sceneX = (GameWorld.player.posX < (GameWorld.widthTiles << 5) - 32 - 16) ? 32 : -32;
            (GameWorld.sceneActor = spawnEntity(GameWorld.player.newPacket((byte) 58, sceneX, 0, 0, true), null, null)).setAnimation((byte) 1);
            GameWorld.sceneActor.setFacing((sceneX > 0) ? (byte) 3 : (byte) 1);
            setCameraTarget((GameWorld.player.posX + GameWorld.sceneActor.posX) / 2, (GameWorld.player.posY + GameWorld.sceneActor.posY) / 2, (GameWorld.player.posZ + GameWorld.sceneActor.posZ) / 2);
            GameWorld.focusX = GameWorld.targetX;
            GameWorld.focusY = GameWorld.targetY;
        }
        if (newPhase == 9) {
            // Chooses offsets that keep the new actor inside the map, moving it toward the centre
            // when the player is within 48 pixels of the right or bottom edge.
            final int sceneX = (GameWorld.player.posX < (GameWorld.widthTiles << 5) - 32 - 16) ? 16 : -16;
            final int sceneY = (GameWorld.player.posY < (GameWorld.heightTiles << 5) - 32 - 16) ? 32 : -32;
            ByteStream stream;
            spawnEntity(stream = GameWorld.player.newPacket((byte) 58, sceneX, sceneY, 0, true), null, null).setAnimation((byte) 3);
            stream.buffer[0] = 48;
            stream.position = 0;
            spawnEntity(stream, null, null);
        }
        if (newPhase == 10 || newPhase == 12) {
            spawnEntity(GameWorld.player.newPacket((byte) 48, 0, 0, 0, true), null, null);
            GameWorld.player.setAnimation((byte) 23);
            spawnEntity(GameWorld.sceneActor.newPacket((byte) 48, 0, 0, 0, true), null, null);
            GameWorld.sceneActor.setAnimation((byte) 2);
        }
        if (newPhase == 11) {
            // Phase 11 runs after its level change, so it places the player in the new level and
            // spawns the surrounding scene actors around it.
            GameWorld.player.setPosition(768, 112, 120);
            GameWorld.player.setFacing((byte) 3);
            GameWorld.player.setAnimation((byte) 21);
            spawnEntity(GameWorld.player.newPacket((byte) 48, 0, 0, 0, true), null, null);
            ByteStream stream1;
            (GameWorld.sceneActor = spawnEntity(stream1 = GameWorld.player.newPacket((byte) 58, -32, 0, 0, true), null, null)).setFacing((byte) 1);
            GameWorld.sceneActor.setAnimation((byte) 0);
            stream1.buffer[0] = 48;
            stream1.position = 0;
            spawnEntity(stream1, null, null);
            spawnEntity(GameWorld.player.newPacket((byte) 58, -16, -32, 0, true), null, null).setAnimation((byte) 5);
            spawnEntity(GameWorld.player.newPacket((byte) 58, 16, -32, 0, true), null, null).setAnimation((byte) 4);
            spawnEntity(GameWorld.player.newPacket((byte) 58, 32, 0, 0, true), null, null).setAnimation((byte) 6);
            setCameraTarget((GameWorld.player.posX + GameWorld.sceneActor.posX) / 2, (GameWorld.player.posY + GameWorld.sceneActor.posY) / 2, (GameWorld.player.posZ + GameWorld.sceneActor.posZ) / 2);
            GameWorld.focusX = GameWorld.targetX;
            GameWorld.focusY = GameWorld.targetY;
        }
        if (newPhase == 13) {
            GameWorld.player.setPosition(144, 168, 0);
            GameWorld.player.setFacing((byte) 0);
            (GameWorld.sceneActor = spawnEntity(GameWorld.player.newPacket((byte) 58, -16, -64, 0, true), null, null)).setFacing((byte) 1);
            GameWorld.sceneActor.setAnimation((byte) 1);
        }
        if (newPhase == 14) {
            // Phase 14 ends the run: initialized is cleared and gameState becomes 16.
            System.gc();
            gameState = 16;
            GameWorld.initialized = false;
        }
        // Part ids of type 58 are collected each phase. phaseStep 2 then waits for every actor to
        // finish before the phase's dialog opens.
        PartRegistry.collectPartIds(getActorType((byte) 58));
        GameWorld.phaseStep = 2;
    }

    public static int runFrame(final int input) {
        // This input skips everything else, sets pauseCursor to 0 and returns 13.
        if (input == -70003) {
            GameSettings.pauseCursor = 0;
            return 13;
        }
        // Each tick starts from gameState 0. The steps below can return early with 13, 18 or 19.
        gameState = 0;
        if (GameWorld.hasPendingTransition) {
            final boolean wasSeven;
            // Phase 7 is applied before the level change, so saveWorld already sees phase 0. Other
            // phases are applied after loadLevel, so they spawn into the new level.
            if (wasSeven = (GameWorld.pendingPhase == 7)) {
                changePhase(GameWorld.pendingPhase);
            }
            // Entering world 8, 11 or 14 while it is locked returns 19 with a request raised. The
            // transition stays pending, so the next tick tries again.
            if (!StateController.world8Unlocked && GameWorld.pendingEventA == 8) {
                System.out.println("1111");
                RequestTask.kind = 5;
                ScreenState.variant = 6;
                StateController.pendingChoice = 1;
                RequestTask.pending = true;
                return 19;
            }
            if (!StateController.world11Unlocked && GameWorld.pendingEventA == 11) {
                System.out.println("2222");
                RequestTask.kind = 5;
                ScreenState.variant = 6;
                StateController.pendingChoice = 2;
                RequestTask.pending = true;
                return 19;
            }
            if (!StateController.world14Unlocked && GameWorld.pendingEventA == 14) {
                System.out.println("3333");
                RequestTask.kind = 5;
                ScreenState.variant = 6;
                StateController.pendingChoice = 3;
                RequestTask.pending = true;
                return 19;
            }
            System.out.println("4444");
            System.out.println("gc1");
            System.gc();
            // The same steps as setWorldState, except that loadLevel also plays the level sound.
            final byte stateA = GameWorld.pendingEventA;
            final byte stateB = GameWorld.pendingEventB;
            final byte stateC = GameWorld.pendingEventC;
            final byte stateD = GameWorld.pendingEventD;
            final byte stateE = GameWorld.pendingEventE;
            closeDialog();
            saveWorld();
            GameWorld.state.buffer[0] = stateA;
            GameWorld.state.buffer[1] = stateB;
            GameWorld.state.buffer[2] = stateC;
            GameWorld.state.buffer[3] = stateD;
            GameWorld.state.buffer[4] = stateE;
            KeyInput.init();
            loadLevel();
            if (!wasSeven) {
                changePhase(GameWorld.pendingPhase);
            }
            GameWorld.hasPendingTransition = false;
            GameWorld.pendingPhase = 0;
        }
        // The menu key returns 18 only in free play: no dialog, phase 0, and no scripted input
        // running.
        if (KeyInput.isPressed(-70000) && GameWorld.activeDialog == null && GameWorld.phase == 0 && !GameWorld.fadingIn) {
            ScreenState.cursor = 0;
            return 18;
        }
        if (GameWorld.fadingIn) {
            // Replay the scripted key presses from the lookup table
            if (GameWorld.tickCount < 23) {
                KeyInput.setKeyState(0, false);
                KeyInput.clearHeld(0, false);
                if (GameWorld.lookupTable[GameWorld.tickCount + 166] > 0) {
                    KeyInput.setKeyState(GameWorld.lookupTable[GameWorld.tickCount + 166], true);
                }
            } else {
                GameWorld.fadingIn = false;
            }
        }
        if (GameWorld.activeDialog != null) {
            final EntryScript dialog;
            // A dialog with runCount set runs without input: key 8 is cleared each tick and the
            // dialog finishes when the count reaches 0.
            if ((dialog = GameWorld.activeDialog).runCount > 0) {
                KeyInput.setKeyState(8, false);
                if (--dialog.runCount == 0) {
                    dialog.finished = true;
                }
            } else if (!KeyInput.isPressed(-70000)) {
                if (dialog.count > 0) {
                    final boolean confirm = KeyInput.isPressed(8);
                    if ((dialog.flags[dialog.index] & 0x1) != 0x0) {
                        // Text shows one more character per tick. Confirm shows both lines at once
                        // and sets state to -1, which holds the page until a further confirm; a
                        // positive state counts down to an automatic advance.
                        if (dialog.charPos < dialog.lineLength + dialog.nextLineLength) {
                            if (confirm) {
                                dialog.charPos = dialog.lineLength + dialog.nextLineLength;
                                dialog.state = -1;
                            } else {
                                ++dialog.charPos;
                            }
                        } else if (confirm) {
                            dialog.state = 0;
                        } else if (dialog.state > 0) {
                            --dialog.state;
                        }
                    }
                    if ((dialog.flags[dialog.index] & 0x2) != 0x0) {
                        // Once the pan point is reached, stage counts down or confirm zeroes it.
                        // Before that, confirm jumps straight to the target.
                        if (dialog.left == dialog.right && dialog.top == dialog.bottom) {
                            if (confirm) {
                                dialog.stage = 0;
                            } else if (dialog.stage > 0) {
                                --dialog.stage;
                            }
                        } else if (confirm) {
                            dialog.left = dialog.right;
                            dialog.top = dialog.bottom;
                        } else {
                            // Pan toward the target by at most 10 pixels per frame
                            int dx = Math.abs(dialog.right - dialog.left);
                            int dy = Math.abs(dialog.bottom - dialog.top);
                            int maxDelta;
                            if ((maxDelta = Math.max(dx, dy)) > 10) {
                                // For example, dx 30 and dy 15 have a maximum of 30, so the step
                                // is 10 and 5.
                                dx = dx * 10 / maxDelta;
                                dy = dy * 10 / maxDelta;
                            }
                            if (dialog.right - dialog.left < 0) {
                                dx = -dx;
                            }
                            if (dialog.bottom - dialog.top < 0) {
                                dy = -dy;
                            }
                            dialog.left += dx;
                            dialog.top += dy;
                        }
                    }
                    // When both text and pan are done, the next two lines are shown, then the next
                    // entry, and after the last entry runOnce runs.
                    if (dialog.state == 0 && dialog.stage == 0) {
                        if ((dialog.flags[dialog.index] & 0x1) != 0x0 && dialog.lineIndex + 2 < dialog.lines.length) {
                            dialog.lineIndex += 2;
                            dialog.layoutText();
                        } else if (++dialog.index < dialog.count) {
                            dialog.applyEntry();
                        } else {
                            dialog.runOnce();
                        }
                    }
                }
            } else {
                // The menu key during a dialog calls runOnce straight away.
                dialog.runOnce();
            }
            if (GameWorld.activeDialog.finished) {
                closeDialog();
            }
        }
        // The menu key skips scenes: phases 1..6 jump to 7 and phases 8..13 jump to 14.
        if (KeyInput.isPressed(-70000)) {
            if (GameWorld.phase >= 1 && GameWorld.phase < 7) {
                requestPhase((byte) 7);
            }
            if (GameWorld.phase >= 8 && GameWorld.phase < 14) {
                requestPhase((byte) 14);
            }
        } else if (GameWorld.phaseStep == 2) {
            // Once every actor reports finished, the phase's dialog opens: 296..301 for phases
            // 1..6 and 302..307 for phases 8..13. When that dialog closes, the next phase is
            // requested.
            boolean allDone = true;
            final Enumeration enumeration = GameWorld.entities.elements();
            while (enumeration.hasMoreElements()) {
                if (!((Actor) enumeration.nextElement()).isFinished()) {
                    allDone = false;
                }
            }
            if (allDone) {
                if (GameWorld.phase >= 1 && GameWorld.phase < 7) {
                    openDialog(296 + GameWorld.phase - 1, null);
                    GameWorld.phaseStep = 1;
                }
                if (GameWorld.phase >= 8 && GameWorld.phase < 14) {
                    openDialog(302 + GameWorld.phase - 8, null);
                    GameWorld.phaseStep = 1;
                }
            }
        } else if (GameWorld.phaseStep == 1 && GameWorld.activeDialog == null) {
            requestPhase((byte) (GameWorld.phase + 1));
        }
        // During scenes the key state is cleared every tick, so the player gets no input.
        if (GameWorld.phase != 0) {
            KeyInput.setKeyState(0, false);
            KeyInput.clearHeld(0, false);
            TextUtil.postMessage(7, 14);
        } else if (GameWorld.activeDialog != null) {
            TextUtil.postMessage(7, 14);
        } else if (GameWorld.fadingIn) {
            TextUtil.postMessage(0, 0);
        } else {
            TextUtil.postMessage(0, 12);
        }
        // Record count means no exit was entered this tick.
        GameWorld.exitIndex = GameWorld.exitRecords.length / 12;
        int idx = 0;
        // Each actor advances once. One that sets the top flag bit is parked at once; the index
        // stays put because the list has shrunk.
        while (idx < GameWorld.entities.size()) {
            final Actor entity;
            (entity = (Actor) GameWorld.entities.elementAt(idx)).advance();
            if ((entity.flags & Integer.MIN_VALUE) != 0x0) {
                deferEntity(entity, idx);
            } else {
                ++idx;
            }
        }
        // A second pass, walking backwards, parks actors flagged by another actor's advance after
        // their own turn had passed.
        for (int ri = GameWorld.entities.size() - 1; ri >= 0; --ri) {
            final Actor entity;
            if (((entity = (Actor) GameWorld.entities.elementAt(ri)).flags & Integer.MIN_VALUE) != 0x0) {
                deferEntity(entity, ri);
            }
        }
        // Look for an exit record whose area contains the player's next bounds
        final int recordCount = GameWorld.exitRecords.length / 12;
        int recordOffset = 0;
        final byte[] records = GameWorld.exitRecords;
        int recordIndex = 0;
        while (recordIndex < recordCount) {
            final int px = GameWorld.player.nextBounds[0];
            final int py = GameWorld.player.nextBounds[1];
            final int pz = GameWorld.player.nextBounds[2];
            // An exit needs stat 6 at least byte 8 and byte 11 zero. On each axis a zero extent
            // makes the exit a plane that must lie within the player's next bounds, and a nonzero
            // extent must contain them. For example, x 5 with width 0 puts the plane at 160,
            // matching when px <= 160 < px + width.
            if (records[recordOffset + 8] <= Player3.getStat(6) && records[recordOffset + 11] == 0x0 && (records[recordOffset + 3] == 0 && records[recordOffset] << 5 >= px && records[recordOffset] << 5 < px + GameWorld.player.nextBounds[3] || (records[recordOffset + 3] != 0 && records[recordOffset] << 5 <= px && records[recordOffset] + records[recordOffset + 3] << 5 >= px + GameWorld.player.nextBounds[3])) && (records[recordOffset + 4] == 0 && records[recordOffset + 1] << 5 >= py && records[recordOffset + 1] << 5 < py + GameWorld.player.nextBounds[4] || (records[recordOffset + 4] != 0 && records[recordOffset + 1] << 5 <= py && records[recordOffset + 1] + records[recordOffset + 4] << 5 >= py + GameWorld.player.nextBounds[4])) && (records[recordOffset + 5] == 0 && records[recordOffset + 2] * 40 >= pz && (records[recordOffset + 2] - 1) * 40 < pz + GameWorld.player.nextBounds[5] || (records[recordOffset + 5] != 0 && records[recordOffset + 2] * 40 <= pz && (records[recordOffset + 2] + records[recordOffset + 5]) * 40 >= pz + GameWorld.player.nextBounds[5]))) {
                GameWorld.exitIndex = recordIndex;
                GameWorld.arriveByPad = 0;
                if (records[recordOffset + 3] != 0) {
                    // Offset of the player's cell from the start of a wide exit. For example, posX
                    // 200 is cell 6, so an exit starting at x 4 gives 2.
                    GameWorld.exitOffset = (byte) (GameWorld.player.posX / 32 - records[recordOffset]);
                } else if (records[recordOffset + 4] != 0) {
                    GameWorld.exitOffset = (byte) (GameWorld.player.posY / 32 - records[recordOffset + 1]);
                }
                // A match leading back to the world in state byte 3 ends the search. Otherwise the
                // scan continues and a later match replaces this one.
                if (records[recordOffset + 6] == GameWorld.state.buffer[3]) {
                    break;
                }
            }
            ++recordIndex;
            recordOffset += 12;
        }
        // After the deadline, an exit ends the run instead of changing level.
        if (GameWorld.exitIndex < recordCount) {
            if (GameWorld.nextEventTick <= GameWorld.tickCount) {
                resetToTitle();
            } else {
                GameWorld.hasPendingTransition = true;
                // Target world and entry come from bytes 6 and 7, the exit offset becomes byte 2
                // and the current world byte 3. The change runs at the start of the next tick.
                GameWorld.pendingEventA = records[GameWorld.exitIndex * 12 + 6];
                GameWorld.pendingEventB = records[GameWorld.exitIndex * 12 + 7];
                GameWorld.pendingEventC = GameWorld.exitOffset;
                GameWorld.pendingEventD = GameWorld.worldType;
                GameWorld.pendingEventE = GameWorld.arriveByPad;
            }
        }
        updateCamera();
        updateTileCache();
        // Culling runs only while no dialog is open. An actor is parked when both its anchor box
        // and its screen point are outside, and a parked record is restored per saved[7].
        if (GameWorld.activeDialog == null) {
            for (int ri = GameWorld.entities.size() - 1; ri >= 0; --ri) {
                final Actor entity;
                setCameraTarget((entity = (Actor) GameWorld.entities.elementAt(ri)).posX, entity.posY, entity.posZ);
                if (!isInView(entity.anchorX, entity.anchorY, entity.cellSize, entity.cellHeight) && (GameWorld.targetX < GameWorld.cullLeft || GameWorld.targetY < GameWorld.cullTop || GameWorld.targetX >= GameWorld.cullLeft + GameWorld.cullWidth || GameWorld.targetY >= GameWorld.cullTop + GameWorld.cullHeight)) {
                    deferEntity(entity, ri);
                }
            }
            for (int ri = GameWorld.savedEntities.size() - 1; ri >= 0; --ri) {
                final short[] saved;
                if (!isInView((saved = (short[]) GameWorld.savedEntities.elementAt(ri))[0], saved[1], saved[2], saved[3])) {
                    saved[7] = 1;
                } else if (saved[7] != 0) {
                    restoreEntity(saved, ri);
                }
            }
        }
        updateBgCache();
        computePlayerOffset();
        final int absX = Math.abs(GameWorld.playerOffsetX - GameWorld.scrollX);
        final int absY = Math.abs(GameWorld.playerOffsetY - GameWorld.scrollY);
        final int maxAbs = Math.max(absX, absY);
        int steps;
        // steps counts how many thresholds in lookupTable[160..165] the remaining distance
        // exceeds, giving the scroll speed. The step is split across the axes in proportion: absX
        // 20 and absY 10 with 3 steps move 3 and 1 pixels.
        for (steps = 0; steps < 6 && maxAbs > GameWorld.lookupTable[160 + steps]; ++steps) {
        }
        if (steps > 0) {
            int stepX = absX * steps / maxAbs;
            int stepY = absY * steps / maxAbs;
            if (GameWorld.playerOffsetX - GameWorld.scrollX < 0) {
                stepX = -stepX;
            }
            if (GameWorld.playerOffsetY - GameWorld.scrollY < 0) {
                stepY = -stepY;
            }
            GameWorld.scrollX += stepX;
            GameWorld.scrollY += stepY;
        }
        // Damped shake: flip sign and shrink by one each frame
        if (GameWorld.shakeX > 0) {
            // For example, shakeX 4 runs 4, -3, 2, -1, 0.
            GameWorld.shakeX = -GameWorld.shakeX + 1;
        } else if (GameWorld.shakeX < 0) {
            GameWorld.shakeX = -GameWorld.shakeX - 1;
        }
        if (GameWorld.shakeY > 0) {
            GameWorld.shakeY = -GameWorld.shakeY + 1;
        } else if (GameWorld.shakeY < 0) {
            GameWorld.shakeY = -GameWorld.shakeY - 1;
        }
        if (GameWorld.rollTimer > 0) {
            // The roll ends when the timer reaches zero or key 8 is pressed. Until then the shown
            // value changes only on odd timer values.
            if (--GameWorld.rollTimer != 0 && !KeyInput.isPressed(8)) {
                if ((GameWorld.rollTimer & 0x1) > 0) {
                    final int slotValue = Player3.getStat(2);
                    // Roll 27 cycles 1..stat 2 and wraps to 1; roll 28 draws a random value in
                    // the same range.
                    if (GameWorld.rollKind == 27 && ++GameWorld.rollValue > slotValue) {
                        GameWorld.rollValue = 1;
                    }
                    if (GameWorld.rollKind == 28) {
                        GameWorld.rollValue = MathUtil.nextRandom(slotValue) + 1;
                    }
                    // The bar packs the rolled value in the low byte and stat 2 in the high byte.
                    GameWorld.animators[20].curValue = GameWorld.rollValue + (slotValue << 8);
                    GameWorld.animators[20].baseValue = GameWorld.rollValue + (slotValue << 8);
                }
            } else {
                Player3.setStat(1, GameWorld.rollValue);
                // Bar 0 keeps only the high byte of stat 0, so its low byte counts up to the new
                // value.
                GameWorld.animators[0].curValue = (Player3.getStat(0) & 0xFF00);
                GameWorld.rollKind = 0;
                GameWorld.rollTimer = 0;
                GameWorld.player.unfreeze();
                GameWorld.animators[20].selected = false;
                GameWorld.animators[20].targetWidth = 0;
            }
        }
        // Sixteen ticks after the deadline the run ends. With pendingFlag 1 a request is raised
        // and gameState becomes 19; otherwise resetToTitle runs.
        if (GameWorld.nextEventTick + 16 <= GameWorld.tickCount) {
            if (StateController.pendingFlag == 1) {
                RequestTask.kind = 7;
                ScreenState.variant = 8;
                RequestTask.pending = true;
                GameWorld.gameState = 19;
            } else {
                resetToTitle();
            }
        }
        if (GameWorld.animators != null) {
            for (int slot = 0; slot < GameWorld.animators.length; ++slot) {
                if (slot != 20) {
                    // A bar is selected when it is the boss bar with boss flags 2 and 4 clear, a
                    // requirement bar matching the NPC's need, or slot 9..11 matching selectedSlot
                    // - 13 while the player's animation is 12..17; selectedSlot 14, for example,
                    // selects slot 10.
                    final StatusBar anim;
                    (anim = GameWorld.animators[slot]).selected = ((slot == 21 && GameWorld.boss != null && (GameWorld.boss.flags & 0x6) == 0x0) || (slot >= 12 && slot <= 19 && GameWorld.player.npc != null && GameWorld.player.npcNeed == GameWorld.lookupTable[88 + slot]) || (slot >= 9 && slot <= 11 && Player3.selectedSlot != 29 && Player3.selectedSlot - 13 == slot - 9 && GameWorld.player.animIndex >= 12 && GameWorld.player.animIndex <= 17));
                    final int slotValue = getSlotValue(slot);
                    final int slotRequired = getSlotRequired(slot);
                    // measureLabel runs only when the target value or requirement has changed.
                    if (anim.baseValue != slotValue || anim.baseMax != slotRequired) {
                        anim.baseValue = slotValue;
                        anim.baseMax = slotRequired;
                        anim.measureLabel(false);
                    }
                }
            }
            for (int slot = 0; slot < GameWorld.animators.length; ++slot) {
                final StatusBar anim;
                // A closed kind 4 bar takes its new value and label at once, without counting.
                if ((anim = GameWorld.animators[slot]).kind == 4 && anim.barWidth == 0) {
                    anim.curValue = anim.baseValue;
                    anim.maxValue = anim.baseMax;
                    anim.label = anim.valueLabel;
                    anim.labelWidthA = anim.labelWidthB;
                    anim.labelWidth = anim.labelWidthB;
                    anim.curValue = anim.baseValue;
                    anim.maxValue = anim.baseMax;
                }
                // An unselected, unchanged bar closes once minX reaches extraPad.
                if (anim.selected || anim.visible || (anim.kind != 4 && (anim.curValue != anim.baseValue || anim.maxValue != anim.baseMax))) {
                    anim.targetWidth = anim.labelWidth;
                } else if (anim.minX >= anim.extraPad) {
                    anim.targetWidth = 0;
                }
                // Kinds 0 and 1, and bars with align 2, snap to the target width. Other bars open
                // or close 8 pixels per tick, and minX restarts when the width is reached.
                if (anim.barWidth != anim.targetWidth && (anim.kind == 0 || anim.kind == 1 || anim.align == 2)) {
                    anim.barWidth = anim.targetWidth;
                    anim.minX = 0;
                }
                if (anim.barWidth < anim.targetWidth && (anim.barWidth += 8) >= anim.targetWidth) {
                    anim.barWidth = anim.targetWidth;
                    anim.minX = 0;
                    anim.extraPad = 0;
                }
                if (anim.barWidth > anim.targetWidth && (anim.barWidth -= 8) <= anim.targetWidth) {
                    anim.barWidth = anim.targetWidth;
                    anim.minX = 0;
                    anim.extraPad = 0;
                }
                // Only a bar fully open at a nonzero width goes on to count its value; minX counts
                // its ticks since opening.
                if (anim.barWidth != anim.targetWidth || anim.targetWidth <= 0) {
                    continue;
                }
                anim.visible = false;
                // An unselected bar that has just opened gets extraPad 9, so it closes 9 ticks
                // after it stops changing.
                if (anim.minX == 0 && !anim.selected) {
                    anim.extraPad = 9;
                }
                // Kind 0 bars wait two ticks before counting. They move the high byte 256 at a
                // time, then the low byte by one: 0x0100 toward 0x0302 goes 0x0200, 0x0300,
                // 0x0301, 0x0302.
                if (anim.kind != 0 || anim.minX > 1) {
                    boolean changed = false;
                    if (anim.kind == 0 && (anim.curValue & 0xFF00) < (anim.baseValue & 0xFF00)) {
                        anim.curValue += 256;
                        changed = true;
                    } else if (anim.curValue < anim.baseValue) {
                        ++anim.curValue;
                        changed = true;
                    }
                    if (anim.kind == 0 && (anim.curValue & 0xFF00) > (anim.baseValue & 0xFF00)) {
                        anim.curValue -= 256;
                        changed = true;
                    } else if (anim.curValue > anim.baseValue) {
                        --anim.curValue;
                        changed = true;
                    }
                    if (anim.maxValue != anim.baseMax) {
                        anim.maxValue = anim.baseMax;
                        changed = true;
                    }
                    if (changed) {
                        anim.measureLabel(true);
                        if (!anim.selected) {
                            // Each change moves the closing point 9 ticks past the current minX.
                            anim.extraPad = anim.minX + 9;
                        }
                    }
                }
                ++anim.minX;
            }
        }
        ++GameWorld.tickCount;
        // A transition raised this tick makes the tick return 17.
        if (GameWorld.hasPendingTransition) {
            gameState = 17;
        }
        return gameState;
    }

    // Inserts a (depth, ref, kind) triple into the list, keeping it sorted by depth; list[0] holds the count.
    private static void insertSorted(final int[] list, final byte type, final int a, final int b) {
        // Layout: list[0] is the count, and each entry takes three ints starting at 1: depth, then
        // ref, then kind. An entry goes after existing ones of equal depth. For example, inserting
        // depth 7 into depths 5 and 9 puts it at index 4 and moves the 9 entry to index 7.
        final int count = list[0];
        int i = 0;
        int pos = 1;
        while (i < count && b >= list[pos]) {
            ++i;
            pos += 3;
        }
        System.arraycopy(list, pos, list, pos + 3, (count - i) * 3);
        list[pos++] = b;
        list[pos++] = a;
        list[pos] = type;
        ++list[0];
    }

    public static void render(final SpriteSheet sheet) {
        // A non-scrolling axis leaves borders outside the map, so the frame is cleared to black
        // first.
        if (!GameWorld.canScrollX || !GameWorld.canScrollY) {
            sheet.clearBlack();
        }
        // Same visible range as updateTileCache, so every visible tile lies inside the cached
        // window.
        final int startCol = Math.max(0, GameWorld.viewX / 32);
        final int startRow = Math.max(0, (GameWorld.viewY - 16) / 32);
        final int spanCols = Math.min((GameWorld.viewX + GameWorld.viewWidth - 1) / 32, GameWorld.chunkCols - 1) - (startCol - 1);
        final int spanRows = Math.min((GameWorld.viewY + GameWorld.viewHeight - 1 + 16) / 32, GameWorld.chunkRows - 1) - (startRow - 1);
        int entTotal;
        // Sized for every actor, every visible tile and the world 18 backdrop, plus 21 spare ints,
        // which is room for 7 exit labels added while drawing.
        final int[] order = new int[((entTotal = GameWorld.entities.size()) + spanCols * spanRows + ((GameWorld.worldType == 18) ? 1 : 0)) * 3 + 1 + 21];
        for (int idx = 0; idx < entTotal; ++idx) {
            final Actor entity;
            if (((entity = (Actor) GameWorld.entities.elementAt(idx)).flags & 0x2) == 0x0) {
                // An actor sorts by its bottom edge (its top edge when flag 0x800 is set) plus z
                // scaled by 32/40. Actors with flag 2 are not drawn.
                insertSorted(order, (byte) 0, idx, entity.bounds[1] + (((entity.flags & 0x800) != 0x0) ? 0 : (entity.bounds[4] - 1)) + (entity.bounds[2] << 5) / 40);
            }
        }
        for (int ty = startRow; ty < startRow + spanRows; ++ty) {
            for (int tx = startCol; tx < startCol + spanCols; ++tx) {
                final int ti = tx - GameWorld.tileCacheCol + (ty - GameWorld.tileCacheRow) * GameWorld.tileCacheCols;
                // A tile sorts by its third byte times 32, so it interleaves with actors whose
                // depth reaches that pixel row.
                insertSorted(order, (byte) 1, ti, GameWorld.tileCache[3 * ti + 2] << 5);
            }
        }
        if (GameWorld.worldType == 18) {
            insertSorted(order, (byte) 2, 0, 0);
        }
        int sheetId;
        // lookupTable[122 + world] picks the tile sheet, shifted by 34; -1 is passed on unchanged.
        if ((sheetId = GameWorld.lookupTable[122 + GameWorld.worldType]) != -1) {
            sheetId += 34;
        }
        final SpriteSheet sheet2 = SpriteCache.getSprite(sheetId, 0);
        final SpriteSheet sheet3 = SpriteCache.getSprite(47, 0);
        // order[0] is read on every pass, so labels inserted during the loop at depth
        // Integer.MAX_VALUE land at the end and are drawn later in this same loop.
        for (int ord = 0; ord < order[0]; ++ord) {
            final int ref = order[ord * 3 + 2];
            final int kind;
            if ((kind = order[ord * 3 + 3]) == 0) {
                ((Actor) GameWorld.entities.elementAt(ref)).render(sheet);
            } else {
                if (kind == 1) {
                    // ref indexes the cached window, so it is mapped back to map coordinates
                    // before the tile is placed on screen.
                    final int tx = GameWorld.tileCacheCol + ref % GameWorld.tileCacheCols;
                    final int ty = GameWorld.tileCacheRow + ref / GameWorld.tileCacheCols;
                    final int sx = (tx << 5) - GameWorld.viewX;
                    final int sy = (ty << 5) - GameWorld.viewY;
                    // High bit of the frame byte mirrors the tile
                    sheet.drawFrame(sheet2, sx + (((GameWorld.tileCache[ref * 3] & 0x80) != 0x0) ? 31 : 0), sy, GameWorld.tileCache[ref * 3] & Byte.MAX_VALUE, ((GameWorld.tileCache[ref * 3] & 0x80) != 0x0) ? 2 : 0);
                    // The overlay frame comes from sheet 47. A mirrored frame is shifted 31 pixels
                    // so it still fills the same 32-pixel tile.
                    sheet.drawFrame(sheet3, sx + (((GameWorld.tileCache[ref * 3 + 1] & 0x80) != 0x0) ? 31 : 0), sy, GameWorld.tileCache[ref * 3 + 1] & Byte.MAX_VALUE, ((GameWorld.tileCache[ref * 3 + 1] & 0x80) != 0x0) ? 2 : 0);
                    final int recordCount = GameWorld.exitRecords.length / 12;
                    int off = 0;
                    int rn = 0;
                    while (rn < recordCount) {
                        // Exit records whose label tile (bytes 9 and 10) is this tile add a label,
                        // except on row or column 0. A locked exit, whose byte 8 is above stat 6,
                        // also gets bars and specks drawn over the tile.
                        if (tx != 0 && ty != 0 && GameWorld.exitRecords[off + 9] == tx && GameWorld.exitRecords[off + 10] == ty) {
                            if (GameWorld.exitRecords[off + 8] > Player3.getStat(6)) {
                                // Four 1-pixel lines at sy + 8, 14, 20 and 26, because by moves 6
                                // pixels before each line.
                                final int bx = sx + 3;
                                int by = sy + 2;
                                sheet.graphics.setColor(16739373);
                                for (int i = 0; i < 4; ++i) {
                                    by += 6;
                                    sheet.graphics.fillRect(bx, by, 26, 1);
                                }
                                sheet.graphics.setColor(11193599);
                                // Forty random points, of which only those inside the tile's inner
                                // box are drawn, so the speck count changes from frame to frame.
                                for (int i = 0; i < 40; ++i) {
                                    final int px = sx + MathUtil.nextRandom(32);
                                    final int py = sy + MathUtil.nextRandom(32);
                                    if (px > sx + 2 && px < sx + 29 && py > sy + 5) {
                                        sheet.graphics.fillRect(px, py, 1, 1);
                                    }
                                }
                            }
                            // ref packs the label's message index (byte 6) in the low 8 bits, x
                            // from bit 8 and y from bit 20. For example, world 5 at sx 100 and sy
                            // 40 gives 5 + (116 << 8) + (39 << 20).
                            insertSorted(order, (byte) 3, GameWorld.exitRecords[off + 6] + (sx + 16 << 8) + (sy - 1 << 20), Integer.MAX_VALUE);
                        }
                        ++rn;
                        off += 12;
                    }
                    continue;
                }
                if (kind == 2) {
                    sheet.drawSheet(SpriteCache.getSprite(8, 0), 64 - GameWorld.viewX, 32 - GameWorld.viewY, Graphics.TOP | Graphics.LEFT);
                } else if (kind == 3 && MainGameCanvas.state == 6) {
                    // Unpacks the label. The 0x3FF mask keeps x to 0..1023.
                    sheet.drawLabelBox(Strings.messages[31 + (ref & 0xFF)], ref >> 8 & 0x3FF, ref >> 20, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
        // Bars, dialog box and level name are drawn only when MainGameCanvas.state is 6.
        if (MainGameCanvas.state == 6) {
            if (GameWorld.animators != null) {
                for (int idx = 0; idx < GameWorld.animators.length; ++idx) {
                    GameWorld.animators[idx].drawBar(sheet);
                }
            }
            if (GameWorld.activeDialog != null) {
                final EntryScript dialog = GameWorld.activeDialog;
                // The box is shown only for a running, input-driven entry whose flag bit 1 marks
                // it as text.
                if (!dialog.finished && dialog.runCount == 0 && dialog.count > 0 && (dialog.flags[dialog.index] & 0x1) != 0x0) {
                    sheet.drawFrameBorder(0, dialog.boxY, dialog.maxWidth, dialog.boxHeight);
                    sheet.graphics.setColor(22911);
                    sheet.graphics.fillRect(2, dialog.boxY + 2, dialog.maxWidth - 4, dialog.boxHeight - 4);
                    if (dialog.lineIndex < dialog.lines.length) {
                        // The first line shows min(charPos, lineLength) characters and the second
                        // line the rest. For example, lineLength 10 and charPos 14 show 10 and 4.
                        sheet.drawTextShadow(dialog.lines[dialog.lineIndex], 0, Math.min(dialog.charPos, dialog.lineLength), dialog.charLimit, dialog.contentY, 12437219);
                    }
                    if (dialog.lineIndex + 1 < dialog.lines.length) {
                        sheet.drawTextShadow(dialog.lines[dialog.lineIndex + 1], 0, Math.max(0, Math.min(dialog.charPos - dialog.lineLength, dialog.nextLineLength)), dialog.lineLimit, dialog.secondLineY, 12437219);
                    }
                    if (dialog.portraits[dialog.index] != -1) {
                        sheet.drawFrame(SpriteCache.getSprite(11, 0), dialog.leftPad, dialog.textY, dialog.portraits[dialog.index], 0);
                    }
                }
            }
            String msg;
            // The level's name, message 31 + world, shows for the first 16 ticks when it is not
            // empty.
            if (GameWorld.tickCount < 16 && (msg = Strings.messages[31 + GameWorld.worldType]).length() != 0) {
                sheet.drawLabelBox(msg, GameWorld.viewWidth / 2, GameWorld.viewHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        // Striped fade-out once the event deadline has passed
        if (GameWorld.tickCount >= GameWorld.nextEventTick) {
            final int width = GameWorld.viewWidth;
            sheet.graphics.setColor(0);
            for (int row = 0; row < GameWorld.viewHeight; ++row) {
                // A row is blacked out when row % 8 is below (elapsed / 2) + 1. One row in eight
                // goes dark at the deadline and all rows by elapsed 14, before runFrame ends the
                // run at 16.
                if (row % 8 < (GameWorld.tickCount - GameWorld.nextEventTick) / 2 + 1) {
                    sheet.graphics.fillRect(0, row, width, 1);
                }
            }
        }
    }
}
