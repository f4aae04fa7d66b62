/**
 * Drives a route-following actor. In animation 0 it walks toward the current route node and moves
 * on to the next node once it arrives. When evalCondition(7) returns 2, it may switch to animation
 * 1, where it turns to face the player without moving and fires at the animation's last frame.
 * isIdle chooses the pending animation and motion. moveAndCollide runs the inherited movement and
 * then triggers the shot.
 */
public final class ActiveWalker extends WaypointRoute {
   public ActiveWalker(byte type) {
      super(type);
   }

   protected final boolean isIdle() {
      boolean handled = false;
      // The block is skipped while animation 2 is still playing. Once animation 2 finishes,
      // pendingAnim resets to 0, and the method returns true whenever the block ran.
      if(this.animIndex != 2 || this.isFinished()) {
         boolean playerNear = this.evalCondition((byte)7) == 2;
         if(this.animIndex == 2) {
            this.pendingAnim = 0;
         }

         // Switching to animation 1 needs four things: the actor is in animation 0, the player is
         // near, nextRandom(8) returns 0, and more than three frames have passed.
         if(this.animIndex == 0 && playerNear && MathUtil.nextRandom(8) == 0 && this.frameTime > 3) {
            this.pendingAnim = 1;
         }

         if(this.animIndex == 1 && this.isFinished()) {
            this.pendingAnim = 0;
         }

         if(this.pendingAnim == 0) {
            // advance to the next node once the current one is reached
            if((this.flags & 0x10000) != 0 || this.posX == this.nodeX[this.currentIndex] && this.posY == this.nodeY[this.currentIndex] && this.posZ == this.nodeLevel[this.currentIndex]) {
               // previousIndex keeps the node just left, so evalCondition can test the player
               // against both it and the new current node.
               this.previousIndex = this.currentIndex;
               ++this.currentIndex;
               // The index wraps to the start, so with nodeCount 3 the route runs 0, 1, 2, 0.
               if(this.currentIndex == this.nodeCount) {
                  this.currentIndex = 0;
               }
            }

            this.computeDirection(this.nodeX[this.currentIndex], this.nodeY[this.currentIndex], 3, 0, false);
            this.pendingFacing = this.dirIndex;
            this.pendingU = this.dirX;
            this.pendingV = this.dirY;
            this.pendingW = this.dirSpeed;
         }

         if(this.pendingAnim == 1) {
            this.computeDirection(GameWorld.player.posX, GameWorld.player.posY, 0, 0, false);
            this.pendingFacing = this.dirIndex;
            // Animation 1 only turns the actor toward the player, with all motion components set
            // to zero.
            this.pendingU = 0;
            this.pendingV = 0;
            this.pendingW = 0;
         }

         handled = true;
      }

      return handled;
   }

   public final void moveAndCollide() {
      super.moveAndCollide();
      // The shot fires once per pass of animation 1, on its last frame (frameCount - 1).
      if(this.animIndex == 1 && this.frameTime == this.type.anims[this.animIndex].frameCount - 1) {
         this.fire();
      }

   }
}
