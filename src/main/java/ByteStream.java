/*
 * Holds a byte array with one cursor, position, that is shared by reads and writes. Writes grow
 * the array through ensureCapacity. Reads never grow it and throw ArrayIndexOutOfBoundsException
 * past the end. Shorts are stored low byte first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ByteStream {
   public byte[] buffer;
   public int position;

   public ByteStream() {
      this.buffer = new byte[0];
   }

   public ByteStream(int size) {
      this.buffer = new byte[size];
   }

   public ByteStream(byte[] buffer) {
      this.buffer = buffer;
   }

   public final void ensureCapacity(int capacity) {
      // Growth is to exactly the requested capacity, so each byte written past the end reallocates
      // and copies the whole array.
      if(this.buffer.length < capacity) {
         byte[] grown = new byte[capacity];
         System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
         this.buffer = grown;
      }

   }

   public final byte readByte() {
      return this.buffer[this.position++];
   }

   public final short readShort() {
      int low;
      // The low byte comes first: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF give -1 after
      // the short cast.
      return (short)((low = this.buffer[this.position++] & 255) + (this.buffer[this.position++] << 8));
   }

   // skips a length-prefixed string and always returns null
   public final String readString() {
      try {
         // The length prefix is read high byte first, unlike readShort, and the extra 2 skips the
         // prefix itself: prefix bytes 0x00, 0x05 advance position by 7.
         int length = (this.buffer[this.position] << 8 | this.buffer[this.position + 1] & 255) + 2;
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.buffer));
         stream.skip(this.position);
         this.position += length;
         stream.close();
      } catch (Exception e) {
         // If the prefix lies past the end of the buffer, the exception is swallowed before
         // position moves, so the cursor stays put.
         ;
      }

      return null;
   }

   public final void writeByte(int value) {
      this.ensureCapacity(this.position + 1);
      this.buffer[this.position++] = (byte)value;
   }

   public final void writeShort(int value) {
      this.ensureCapacity(this.position + 2);
      this.buffer[this.position++] = (byte)value;
      // Writes low byte first, so readShort reads back the same value.
      this.buffer[this.position++] = (byte)(value >> 8);
   }

   public final void readBytes(byte[] target) {
      // Copies exactly target.length bytes from the cursor and advances by that many.
      System.arraycopy(this.buffer, this.position, target, 0, target.length);
      this.position += target.length;
   }

   public final void writeBytes(byte[] source) {
      this.ensureCapacity(this.position + source.length);
      System.arraycopy(source, 0, this.buffer, this.position, source.length);
      this.position += source.length;
   }
}
