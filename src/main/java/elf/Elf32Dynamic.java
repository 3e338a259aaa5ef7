package elf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Dynamic extends ElfEntry {
    public Elf32Dynamic(ElfReader reader, ElfHeader header, long offset, int index) throws IOException
    {
      ByteBuffer buffer = ByteBuffer.allocate(4);
      if (header.bigEndian)
      {
        buffer.order(ByteOrder.BIG_ENDIAN);
      }
      else
      {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
      }
      // Each 32-bit entry is 8 bytes, a 4-byte tag then a 4-byte value; for example, index 3
      // starts at offset + 24.
      this.tag = reader.readWord(buffer, offset + index * 8);
      this.value = reader.readWord(buffer, 4L + (offset + index * 8));
    }
}
