public final class SpriteCache {
   static SpriteSheet[] spriteCache;

   public static void initCache() {
      spriteCache = new SpriteSheet[48];
   }

   /**
    * Each index is loaded once. Later calls ignore palette, and index must be below 48.
    */
   public static SpriteSheet getSprite(int index, int palette) {
      if(index < 0) {
         return null;
      } else {
         if(spriteCache[index] == null) {
            spriteCache[index] = new SpriteSheet(ResourceCache.load(index), palette);
         }

         return spriteCache[index];
      }
   }
}
