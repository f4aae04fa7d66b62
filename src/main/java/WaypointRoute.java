/**
 * Follows a looping list of route nodes read by loadState, where node 0 is the actor's own
 * position. loadState also fits anchorX, anchorY, cellSize and cellHeight around every node's
 * projected point with a 64-unit margin. evalCondition adds conditions 7 and 8, which test whether
 * the player stands near the current or previous node and near this actor. setFacing, fire and
 * moveAndCollide steer toward the player, spawn a shot and stop against blocked headroom.
 */
public class WaypointRoute extends Actor {
   protected byte nodeCount;
   protected byte currentIndex;
   protected byte previousIndex;
   protected int[] nodeX;
   protected int[] nodeY;
   protected int[] nodeLevel;

   public WaypointRoute(byte type) {
      super(type);
   }

   public final void setPosition(int x, int y, int z) {
      super.setPosition(x, y, z);
   }

   public final void setAnimation(byte animation) {
      super.setAnimation(animation);
   }

   public final void loadState(ByteStream stream) {
      super.loadState(stream);
      // The stored count leaves out node 0, so a byte of 2 gives three nodes.
      this.nodeCount = (byte)(stream.readByte() + 1);
      this.nodeX = new int[this.nodeCount];
      this.nodeY = new int[this.nodeCount];
      this.nodeLevel = new int[this.nodeCount];

      // node 0 is the actor's own position; the rest are read as tile coordinates
      for(int i = 0; i < this.nodeCount; ++i) {
         // Each stored byte b becomes b * 32 + 16, so 3 gives 112 on either axis.
         this.nodeX[i] = i > 0 ? (stream.readByte() << 5) + 16 : this.posX;
         this.nodeY[i] = i > 0 ? (stream.readByte() << 5) + 16 : this.posY;
         // Levels are scaled by 40, so a stored 2 gives height 80.
         this.nodeLevel[i] = i > 0 ? stream.readByte() * 40 : this.posZ;
         // Each node is passed through setCameraTarget, and its targetX and targetY grow a box.
         // The anchor holds the minimum and cellSize/cellHeight hold the extent.
         GameWorld.setCameraTarget(this.nodeX[i], this.nodeY[i], this.nodeLevel[i]);
         if(i == 0) {
            this.anchorX = GameWorld.targetX;
            this.anchorY = GameWorld.targetY;
            this.cellSize = 0;
            this.cellHeight = 0;
         } else {
            // When a point lies before the anchor, the extent grows by the shift so the old far
            // edge stays covered. With anchor 100, size 20 and target 90, the result is anchor 90,
            // size 30.
            if(GameWorld.targetX < this.anchorX) {
               this.cellSize = this.cellSize + (this.anchorX - GameWorld.targetX);
               this.anchorX = GameWorld.targetX;
            }

            if(GameWorld.targetY < this.anchorY) {
               this.cellHeight = this.cellHeight + (this.anchorY - GameWorld.targetY);
               this.anchorY = GameWorld.targetY;
            }

            if(GameWorld.targetX > this.anchorX + this.cellSize) {
               this.cellSize = GameWorld.targetX - this.anchorX;
            }

            if(GameWorld.targetY > this.anchorY + this.cellHeight) {
               this.cellHeight = GameWorld.targetY - this.anchorY;
            }
         }
      }

      // Adds 64 on each side plus one: a box from 90 to 120 (size 30) becomes anchor 26, size 159,
      // spanning 26 to 184.
      this.anchorX = this.anchorX - 64;
      this.anchorY = this.anchorY - 64;
      this.cellSize += 129;
      this.cellHeight += 129;
   }

   protected byte evalCondition(byte condition) {
      byte result;
      // Conditions 7 and 8 are only worked out here when the base class returns 0 for them; any
      // other result is passed through.
      if((result = super.evalCondition(condition)) == 0 && (condition == 7 || condition == 8)) {
         int match = 0;
         // If there are no nodes, or the player has any flag in mask 524292, match stays 0.
         if(this.nodeCount != 0 && (GameWorld.player.flags & 524292) == 0) {
            int playerHeadroom = GameWorld.player.headroomCache;
            int playerX = GameWorld.player.posX;
            int playerY = GameWorld.player.posY;
            int playerZ = GameWorld.player.posZ;
            // While the player is in animation 10 with headroomCache above this actor's bounds[5],
            // the height offset is dropped.
            if(GameWorld.player.animIndex == 10 && playerHeadroom > this.bounds[5]) {
               playerHeadroom = 0;
            }

            // the player must be near the current or previous node and near this actor
            match = (playerX >= this.nodeX[this.currentIndex] - 64 && playerX < this.nodeX[this.currentIndex] + 64 && playerY >= this.nodeY[this.currentIndex] - 64 && playerY < this.nodeY[this.currentIndex] + 64 && (playerZ - playerHeadroom == this.nodeLevel[this.currentIndex] || this.headroomCache != 0) || playerX >= this.nodeX[this.previousIndex] - 64 && playerX < this.nodeX[this.previousIndex] + 64 && playerY >= this.nodeY[this.previousIndex] - 64 && playerY < this.nodeY[this.previousIndex] + 64 && (playerZ - playerHeadroom == this.nodeLevel[this.previousIndex] || this.headroomCache != 0)) && playerX >= this.posX - 96 && playerX < this.posX + 96 && playerY >= this.posY - 96 && playerY < this.posY + 96 && (playerZ - playerHeadroom == this.posZ || this.headroomCache != 0) ? 1 : 0;

            // The node windows above span -64 to +63 around a node, and the actor window spans -96
            // to +95. Heights must match exactly unless this actor's headroomCache is nonzero. A
            // match then also needs computeClearance to find no headroom or footroom in the merged
            // box.
            if(match != 0) {
               // The box covers both actors in x and y. With the player at x 10, width 8, and the
               // actor at x 30, width 8, it starts at 10 with width 28. Its z starts at bounds[2]
               // minus headroomCache, with zero height.
               this.scratchBounds[0] = Math.min(GameWorld.player.bounds[0], this.bounds[0]);
               this.scratchBounds[1] = Math.min(GameWorld.player.bounds[1], this.bounds[1]);
               this.scratchBounds[2] = this.bounds[2] - this.headroomCache;
               this.scratchBounds[3] = Math.max(GameWorld.player.bounds[0] + GameWorld.player.bounds[3], this.bounds[0] + this.bounds[3]) - this.scratchBounds[0];
               this.scratchBounds[4] = Math.max(GameWorld.player.bounds[1] + GameWorld.player.bounds[4], this.bounds[1] + this.bounds[4]) - this.scratchBounds[1];
               this.scratchBounds[5] = 0;
               this.computeClearance(this.scratchBounds);
               if(this.headroom != 0 || this.footroom != 0) {
                  match = 0;
               }
            }
         }

         // Condition 8 inverts the test: the result is 2 when the player test passes for 7 or
         // fails for 8, and 1 otherwise. For example, match 1 with condition 8 gives 1.
         if((match ^ (condition == 8?1:0)) != 0) {
            result = 2;
         } else {
            result = 1;
         }
      }

      return result;
   }

   protected final void setFacing(byte facing, int speed) {
      // The requested facing is replaced by the direction to the player in two cases. The first is
      // facing 4. The second is facing 0 to 3 when the player's box edge passes this actor's own:
      // 0 when the player's y start is at or past it, 1 when the player's x end is at or before
      // it, 2 when the player's y end is at or before it, and 3 when the player's x start is at or
      // past it.
      if(facing == 4 || facing == 0 && GameWorld.player.bounds[1] >= this.bounds[1] || facing == 1 && GameWorld.player.bounds[0] + GameWorld.player.bounds[3] <= this.bounds[0] + this.bounds[3] || facing == 2 && GameWorld.player.bounds[1] + GameWorld.player.bounds[4] <= this.bounds[1] + this.bounds[4] || facing == 3 && GameWorld.player.bounds[0] >= this.bounds[0]) {
         this.computeDirection(GameWorld.player.posX, GameWorld.player.posY, 0, 0, false);
         facing = this.dirIndex;
      }

      this.computeMotion(speed, 0, facing);
      // The pending motion is copied from prevU, prevV and prevW, which computeMotion has just
      // set.
      this.pendingU = this.prevU;
      this.pendingV = this.prevV;
      this.pendingW = this.prevW;
      this.pendingFacing = facing;
   }

   protected final void fire() {
      this.computeDirection(GameWorld.player.posX, GameWorld.player.posY, 8, 0, false);
      // The packet is built with type 52, twice dirX and dirY, and 23. It then carries dirX, dirY
      // and dirSpeed as little-endian shorts.
      ByteStream packet = this.newPacket((byte)52, this.dirX + this.dirX, this.dirY + this.dirY, 23, false);
      packet.writeShort(this.dirX);
      packet.writeShort(this.dirY);
      packet.writeShort(this.dirSpeed);
      // Rewinding the cursor lets spawnEntity read the packet from its first byte.
      packet.position = 0;
      GameWorld.spawnEntity(packet, null, this);
   }

   protected void moveAndCollide() {
      // Only when there is no vertical motion, headroomCache is 0 and the type's kind is not 12
      // does it check clearance at nextBounds. Positive headroom then zeroes the motion before the
      // base move.
      if(this.moveZ == 0 && this.headroomCache == 0 && type.kind != 12) {
         this.computeClearance(this.nextBounds);
         if(this.headroom > 0) {
            this.setMotion(0, 0, 0);
         }
      }

      super.moveAndCollide();
   }
}
