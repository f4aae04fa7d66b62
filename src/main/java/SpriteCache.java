public final class SpriteCache {
   static SpriteSheet[] spriteCache;

   public static void initCache() {
      spriteCache = new SpriteSheet[48];
   }

   /**
    * Each index is loaded once. Later calls ignore frameCount, and index must be below 48.
    */
   public static SpriteSheet getSprite(int index, int frameCount) {
      if(index < 0) {
         return null;
      } else {
         if(spriteCache[index] == null) {
            spriteCache[index] = new SpriteSheet(ResourceCache.load(index), frameCount);
         }

         return spriteCache[index];
      }
   }
}
