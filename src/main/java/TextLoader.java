/**
 * Splits message 15 into lines and appends message 17 to the first line when sound is off, or
 * message 16 otherwise. It then sets dialogWidth to the widest line.
 */
public final class TextLoader {
   public static int optionsCursor;

   public static void buildOptionsMenu() {
      String[] lines = TextUtil.splitMessage(15);
      TextUtil.lines = lines;
      lines[0] = new StringBuffer().append(lines[0]).append(Strings.messages[SoundPlayer.soundOff != 0?17:16]).toString();
      TextUtil.dialogWidth = TextUtil.maxWidth(TextUtil.lines);
   }
}
